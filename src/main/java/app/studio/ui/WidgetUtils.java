/*
 * Shared static helpers behind the app's screens, notifications, reminder alarms and home-screen
 * widgets. Theme resolution runs from the stored theme choice and the current film's theme through
 * pickTheme, themeByKey and themePair, and ends in applyTheme for views or in WidgetTheme for
 * widgets and notifications. Network reads go through request, which turns every failure into code
 * 0 with a null body. updateAllWidgets fans out to updateWidget, which reads the cached workspace
 * summary and picks messageWidget or a full layout filled by fillDeliveries or the shortcut loop.
 * scheduleAlarms rebuilds all shoot reminder alarms from the same cache and cancels alarms whose
 * keys it did not produce again.
 */
package app.studio.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.garsalio.filmstudio.AlarmReceiver;
import app.garsalio.filmstudio.DeliveriesWidget;
import app.garsalio.filmstudio.FilmActivity;
import app.garsalio.filmstudio.MoneyWidget;
import app.garsalio.filmstudio.R;
import app.garsalio.filmstudio.SeenReceiver;
import app.garsalio.filmstudio.ShootsWidget;
import app.garsalio.filmstudio.ShortcutsWidget;
import app.garsalio.filmstudio.StudioActivity;
import app.garsalio.filmstudio.SyncWorker;

import ids.IdHelper;
import tint.ColorHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract and fully static, so it serves only as a namespace and is never instantiated.
 */
public abstract class WidgetUtils {
    /**
     * addWidgetButtons pairs each entry with the widget label at the same index, so the order of
     * this array and that label array must match.
     */
    public static final Class[] WIDGET_CLASSES = {ShootsWidget.class, MoneyWidget.class, DeliveriesWidget.class, ShortcutsWidget.class};
    /**
     * Has to agree with the block mode and padding in the key spec in getOrCreateKey, or cipher
     * init fails and encrypt and decrypt return null.
     */
    private static final String CIPHER_ALG = "AES/GCM/NoPadding";
    /**
     * Format marker at the start of every encrypt result; decrypt returns null for any value that
     * lacks it.
     */
    private static final String CIPHER_PREFIX = "k1:";
    /**
     * Alias of the AndroidKeyStore entry. A different alias creates a new key, and values
     * encrypted under the old one then decrypt to null.
     */
    private static final String KEY_ALIAS = "filmstudio-device-v1";
    /**
     * Preferences file that currentTheme and systemTheme read through the application context for
     * the theme mode and choice.
     */
    private static final String PREFS = "fs_store";
    /**
     * Parallel to THEME_LABELS by index. themeName and isKnownTheme rely on both arrays having the
     * same length and order, and themeByKey needs one switch case per key.
     */
    public static final String[] THEME_KEYS = {"motion", "noche", "estudio", "cristal", "aurora", "papel", "editorial", "w98"};
    public static final String[] THEME_LABELS = {"Northwind Films", "Northwind Films · Noche", "Estudio", "Cristal", "Aurora", "Papel", "Editorial", "Windows 98"};
    public static final ThemePalette THEME_MOTION;
    public static final ThemePalette THEME_NOCHE;
    public static final ThemePalette THEME_ESTUDIO;
    public static final ThemePalette THEME_CRISTAL;
    public static final ThemePalette THEME_AURORA;
    public static final ThemePalette THEME_PAPEL;
    public static final ThemePalette THEME_EDITORIAL;
    public static final ThemePalette THEME_W98;

    static {
        // Each palette is built once here and shared. themeByKey, themePair and fallbackTheme
        // return these same instances and never copies, so no caller may change their fields.
        ThemePalette themePalette = new ThemePalette("motion", false, -1816, -1, -3756882, -12841691, -11058868, -9020057, -12841691, -1816, -4645860, "motion", 22);
        THEME_MOTION = themePalette;
        ThemePalette themePalette2 = new ThemePalette("noche", true, -15201775, -14281186, -12175045, -2844, -1256225, -3296577, -8338, -14020835, -28800, "motion", 22);
        THEME_NOCHE = themePalette2;
        ThemePalette themePalette3 = new ThemePalette("estudio", true, -16119285, -15000802, -13553358, -328966, -6184534, -7105632, -680437, -16119284, -1096636, "sans", 22);
        THEME_ESTUDIO = themePalette3;
        THEME_CRISTAL = new ThemePalette("cristal", true, -16315886, -15460059, -13026495, -854533, -5655609, -6050369, -7686913, -16119284, -1096636, "sans", 22);
        THEME_AURORA = new ThemePalette("aurora", true, -16447989, -15789538, -13619148, -722952, -6050376, -6642770, -10556716, -16119284, -1096636, "sans", 22);
        THEME_PAPEL = new ThemePalette("papel", false, -592398, -1, -2763566, -15198181, -11382181, -9737356, -6076409, -1, -4645860, "sans", 22);
        THEME_EDITORIAL = new ThemePalette("editorial", false, -856863, -263950, -3225928, -14738924, -10792634, -10003377, -6349536, -1, -4645860, "serif", 4);
        THEME_W98 = new ThemePalette("w98", false, -4144960, -1, -8355712, -16777216, -15066598, -12961222, -16777088, -1, -6291456, "w98", 0);
    }

    /**
     * Any value other than the four modes, null included, becomes "theme", so the switches in
     * themeLabel and themePair only ever see these four strings.
     */
    public static String normalizeTheme(String mode) {
        return ("theme".equals(mode) || "light".equals(mode) || "dark".equals(mode) || "system".equals(mode)) ? mode : "theme";
    }

    /**
     * Unknown or null modes normalize to "theme" and get the default label, e.g. "sepia" gives
     * "Como el tema".
     */
    public static String themeLabel(String mode) {
        switch (normalizeTheme(mode)) {
            case "light": return "Claro";
            case "dark": return "Oscuro";
            case "system": return "Como el sistema";
            default: return "Como el tema";
        }
    }

    /**
     * Linear scan over the parallel arrays; an unknown or null key gets the first label instead of
     * failing.
     */
    public static String themeName(String key) {
        for (int index = 0; index < THEME_KEYS.length; index++) {
            if (THEME_KEYS[index].equals(key)) return THEME_LABELS[index];
        }
        return THEME_LABELS[0];
    }

    /**
     * 0 is PackageManager.PERMISSION_GRANTED. Below API 33 there is no runtime notification
     * permission, so only the app-level notification switch decides.
     */
    public static boolean notificationsAllowed(Context context) {
        if (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return false;
    }

    /**
     * Liveness is checked once, before posting. runOnUiThread runs the action at once when called
     * on the UI thread; otherwise it is queued and can still run after the activity starts
     * finishing.
     */
    public static void runIfAlive(Activity activity, Runnable action) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.runOnUiThread(action);
    }

    /**
     * Keeps the set of task ids in "fs-tasks", tied to the package's lastUpdateTime, so that
     * reinstalling or updating the app starts a fresh set.
     */
    public static void rememberTaskId(Activity activity) {
        long update = 0;
        try {
            update = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
        } catch (Exception ignored) {}
        SharedPreferences tasks = activity.getSharedPreferences("fs-tasks", 0);
        long saved = tasks.getLong("install", 0);
        Set<String> ids = tasks.getStringSet("ids", null);
        // The stored set is reused only when the install time is known and unchanged. If
        // lastUpdateTime cannot be read it stays 0, and the set restarts on every call.
        Set<String> next = update != 0 && saved == update && ids != null ? new HashSet<>(ids) : new HashSet<>();
        // Size cap: once the set holds 20 ids it is cleared before the current one is added,
        // leaving a single entry.
        if (next.size() >= 20) next.clear();
        next.add(String.valueOf(activity.getTaskId()));
        tasks.edit().putLong("install", update).putStringSet("ids", next).apply();
    }

    public static void applyActivityTheme(Activity activity) {
        // Only the dark flag of the resolved palette chooses between the two styles; the colors
        // themselves are applied later by applyTheme.
        activity.setTheme(currentTheme(activity).dark ? R.style.FsThemeDark : R.style.FsThemeLight);
    }

    public static void applyPaddingInsets(Activity activity, int rootId) {
        // The root id must exist in the current content view; a null result fails on the next
        // line.
        View root = activity.findViewById(rootId);
        final int l = root.getPaddingLeft();
        final int t = root.getPaddingTop();
        final int r = root.getPaddingRight();
        final int b = root.getPaddingBottom();
        // Passes the padding as it is at this moment to the listener, before any insets have been
        // applied to the view.
        InsetsPaddingListener listener = new InsetsPaddingListener(l, t, r, b);
        ViewCompat.setOnApplyWindowInsetsListener(root, listener);
    }

    /**
     * A dark palette is returned as it is. A light "motion" maps to THEME_NOCHE and every other
     * light palette maps to THEME_ESTUDIO, e.g. "papel" gives estudio.
     */
    public static ThemePalette fallbackTheme(String key) {
        ThemePalette lightened = themeByKey(key);
        if (lightened.dark) return lightened;
        return "motion".equals(lightened.key) ? THEME_NOCHE : THEME_ESTUDIO;
    }

    public static ThemePalette currentTheme(Activity activity) {
        // The theme key comes from "theme_choice" in store.b (default "app") over the current
        // film's theme, resolved by pickTheme.
        StudioStore store = new StudioStore(activity);
        Studio current = currentWorkspace(store);
        String theme = pickTheme(((SharedPreferences) store.b).getString("theme_choice", "app"), current == null ? "" : current.theme);
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(PREFS, 0);
        // The mode is read from "theme_mode_v2". The legacy "theme_mode" is read only when that
        // key is absent, and from it only "light" or "dark" are kept; anything else means "theme".
        String mode = prefs.getString("theme_mode_v2", null);
        if (mode == null) {
            String legacy = prefs.getString("theme_mode", null);
            mode = "light".equals(legacy) || "dark".equals(legacy) ? legacy : "theme";
        }
        mode = normalizeTheme(mode);
        boolean dark = WidgetTheme.isNightMode(activity);
        // Slot 1 is used in night mode and slot 0 otherwise. Example: key "motion", mode "system",
        // night on gives themePair [motion, noche], and noche is returned.
        return themePair(theme, mode)[dark ? 1 : 0];
    }

    /**
     * Returns {palette for light system mode, palette for night mode}. Callers index it with the
     * night-mode flag, as currentTheme does.
     */
    public static ThemePalette[] themePair(String key, String mode) {
        return switch (normalizeTheme(mode)) {
            // Example for system mode: "motion" gives [motion, noche]. "cristal" gives [cristal,
            // cristal], because fallbackTheme returns a dark palette unchanged.
            case "system" -> new ThemePalette[]{themeByKey(key), fallbackTheme(key)};
            case "light" -> {
                ThemePalette selected = themeByKey(key);
                // In light mode a dark selection is swapped for THEME_MOTION in both slots, e.g.
                // "aurora" gives [motion, motion] and "papel" gives [papel, papel].
                yield new ThemePalette[]{selected.dark ? THEME_MOTION : selected, themeByKey(key).dark ? THEME_MOTION : themeByKey(key)};
            }
            // In dark mode both slots get the dark fallback, e.g. "papel" gives [estudio, estudio]
            // and "noche" gives [noche, noche].
            case "dark" -> new ThemePalette[]{fallbackTheme(key), fallbackTheme(key)};
            // "theme" mode ignores night mode and always shows the chosen palette as it is.
            default -> new ThemePalette[]{themeByKey(key), themeByKey(key)};
        };
    }

    public static ThemePalette themeByKey(String key) {
        // Unknown keys, null included, are replaced before the switch, so the switch receives a
        // known key in every case.
        if (!isKnownTheme(key)) {
            key = "motion";
        }
        ThemePalette match = switch (key == null ? "" : key) {
            case "motion" -> THEME_MOTION;
            case "noche" -> THEME_NOCHE;
            case "estudio" -> THEME_ESTUDIO;
            case "cristal" -> THEME_CRISTAL;
            case "aurora" -> THEME_AURORA;
            case "papel" -> THEME_PAPEL;
            case "editorial" -> THEME_EDITORIAL;
            case "w98" -> THEME_W98;
            default -> null;
        };
        // Returns one of the shared static palettes, with THEME_MOTION as the last resort.
        return match == null ? THEME_MOTION : match;
    }

    public static boolean isKnownTheme(String key) {
        for (int index = 0; index < THEME_KEYS.length; index++) if (THEME_KEYS[index].equals(key)) return true;
        return false;
    }

    /**
     * Colors come from currentTheme, which applies mode and night mode, but font and radius come
     * from the chosen key's own palette. Example: "papel" in dark mode shows estudio colors with
     * papel's font and radius.
     */
    public static void applyScreenTheme(Activity activity, View root) {
        StudioStore store = new StudioStore(activity);
        Studio current = currentWorkspace(store);
        String theme = pickTheme(((SharedPreferences) store.b).getString("theme_choice", "app"), current == null ? "" : current.theme);
        ThemePalette screen = currentTheme(activity);
        ThemePalette palette = themeByKey(theme);
        // Paints the decor view too, so any area not covered by root shows the screen background.
        activity.getWindow().getDecorView().setBackgroundColor(screen.background);
        Window window = activity.getWindow();
        activity.getWindow().getDecorView();
        int sdk = Build.VERSION.SDK_INT;
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, window.getDecorView());
        // Light screens get dark bar icons.
        boolean lightBars = !screen.dark;
        bars.setAppearanceLightStatusBars(lightBars);
        bars.setAppearanceLightNavigationBars(lightBars);
        applyTheme(activity, root, screen, palette.fontFamily, palette.radius);
    }

    /**
     * Same palette resolution as applyScreenTheme, applied to a view subtree only, without
     * touching the window background or the system bar icons.
     */
    public static void applyViewTheme(Activity activity, View root) {
        StudioStore store = new StudioStore(activity);
        Studio current = currentWorkspace(store);
        ThemePalette palette = themeByKey(pickTheme(((SharedPreferences) store.b).getString("theme_choice", "app"), current == null ? "" : current.theme));
        applyTheme(activity, root, currentTheme(activity), palette.fontFamily, palette.radius);
    }

    // Styles each view by its string tag, then walks into its children.
    public static void applyTheme(Context context, View view, ThemePalette palette, String font, int radius) {
        // Only String tags are styled. Views with no tag or a tag of another type are left as they
        // are, but their children are still visited below.
        Object tag = view.getTag();
        if (tag instanceof String role) {
            // The "motion" font selects the mono look: 2dp borders, bundled fonts and pill-shaped
            // buttons.
            boolean mono = "motion".equals(font);
            int border = mono ? 2 : 1;
            switch (role) {
                case "root":
                    view.setBackgroundColor(palette.background);
                    break;
                case "h1", "h2":
                    // Each role casts the view. A text role on a non-TextView, "input" on a
                    // non-EditText or "switch" on a non-Switch throws ClassCastException, so tags
                    // must match the widget class.
                    TextView heading = (TextView) view;
                    heading.setTextColor(palette.text);
                    heading.setTypeface(mono ? ResourcesCompat.getFont(context, R.font.anton) : "serif".equals(font) ? Typeface.create("serif", Typeface.BOLD) : Typeface.create("sans-serif", Typeface.BOLD));
                    // Only h1 is set in capitals, and never when the font family is "serif".
                    heading.setAllCaps("h1".equals(role) && !"serif".equals(font));
                    break;
                case "body":
                    TextView body = (TextView) view;
                    body.setTextColor(palette.bodyText);
                    body.setTypeface(themeTypeface(context, font, false));
                    break;
                case "text", "label":
                    TextView text = (TextView) view;
                    text.setTextColor(palette.text);
                    text.setTypeface(themeTypeface(context, font, true));
                    break;
                case "muted":
                    TextView muted = (TextView) view;
                    muted.setTextColor(palette.secondaryText);
                    muted.setTypeface(themeTypeface(context, font, false));
                    break;
                case "card":
                    // Card corners are capped at 20dp. A palette radius of 22 gives 20, 4 gives 4,
                    // and 0 gives square corners.
                    view.setBackground(roundedBackground(palette.surface, palette.border, 1, dpToPx(context, Math.min(radius, 20)), context));
                    break;
                case "field":
                    view.setBackground(roundedBackground(palette.surface, palette.border, border, dpToPx(context, Math.min(radius, 16)), context));
                    break;
                case "input":
                    EditText input = (EditText) view;
                    input.setTextColor(palette.text);
                    input.setHintTextColor(palette.secondaryText);
                    input.setTypeface(themeTypeface(context, font, false));
                    break;
                case "primary", "secondary":
                    int fill = "primary".equals(role) ? palette.accent : palette.surface;
                    int edge = "primary".equals(role) ? palette.accent : palette.border;
                    // Mono buttons use 100dp, which is more than any button height, so the ends
                    // come out fully round. Other button radii are capped at 12dp.
                    float buttonRadius = mono ? dpToPx(context, 100) : dpToPx(context, Math.min(radius, 12));
                    // Masking with 0x33FFFFFF keeps the RGB and limits the alpha, so an opaque
                    // ripple color becomes alpha 0x33. Primary buttons get no outline because
                    // their edge color equals their fill.
                    view.setBackground(new RippleDrawable(ColorStateList.valueOf("primary".equals(role) ? palette.onAccent & 0x33FFFFFF : palette.accent & 0x33FFFFFF), roundedBackground(fill, edge, "primary".equals(role) ? 0 : border, buttonRadius, context), null));
                    Button button = (Button) view;
                    button.setTextColor("primary".equals(role) ? palette.onAccent : palette.text);
                    button.setTypeface(themeTypeface(context, font, true));
                    break;
                case "warn":
                    TextView warning = (TextView) view;
                    warning.setTextColor(palette.warning);
                    warning.setTypeface(themeTypeface(context, font, true));
                    break;
                case "switch":
                    Switch toggle = (Switch) view;
                    toggle.setTextColor(palette.text);
                    toggle.setTypeface(themeTypeface(context, font, false));
                    // The first row matches the checked state and the empty second row matches
                    // every other state. The first match wins, so the order of the rows matters.
                    int[][] states = {{android.R.attr.state_checked}, new int[0]};
                    toggle.setThumbTintList(new ColorStateList(states, new int[]{palette.accent, palette.secondaryText}));
                    // The checked track uses the accent with its alpha masked to at most 0x66, so
                    // it shows lighter than the thumb.
                    toggle.setTrackTintList(new ColorStateList(states, new int[]{palette.accent & 0x66FFFFFF, palette.border}));
                    break;
            }
        }
        // Depth-first recursion that reaches every descendant, whether or not the parent had a
        // tag.
        if (view instanceof ViewGroup group) for (int row = 0; row < group.getChildCount(); row++) applyTheme(context, group.getChildAt(row), palette, font, radius);
    }

    public static Typeface themeTypeface(Context context, String font, boolean bold) {
        // Only "motion" uses the bundled font. Every other family, "serif" included, gets the
        // system sans serif here; only headings use a serif face.
        Typeface base = "motion".equals(font) ? ResourcesCompat.getFont(context, R.font.dm_sans) : Typeface.SANS_SERIF;
        return Typeface.create(base, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public static GradientDrawable roundedBackground(int fill, int border, int border_width, float radius, Context context) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(radius);
        // The border width is given in dp and converted here, while the radius is already in
        // pixels. A width of 0 or less draws no stroke.
        if (border_width > 0) background.setStroke(dpToPx(context, border_width), border);
        return background;
    }

    public static int dpToPx(Context context, float dp) {
        // Example: 12dp at density 2.0 gives 24px; 1dp at density 1.5 gives 1.5, which rounds to
        // 2.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static HttpResponse fetchWorkspace(StudioHosts hosts, String slug) {
        // Plain GET with no token and no body; a failed call comes back with code 0 and a null
        // body.
        HttpResponse response = request(hosts, slug, "GET", "/api/workspace", null, null);
        if (response.code == 200) {
            JSONObject json = (JSONObject) response.body;
            // "ok" is added only on a 200 whose body echoes the requested slug, and it is written
            // into response.body in place. slug must not be null here.
            if (json != null && slug.equals(json.optString("slug"))) {
                try { json.put("ok", true); } catch (Exception ignored) { }
            }
        }
        return response;
    }

    public static HttpResponse request(StudioHosts hosts, String slug, String method, String path, String token, JSONObject body) {
        HttpResponse response = new HttpResponse();
        HttpURLConnection con = null;
        try {
            // A null slug uses the fixed base address, otherwise hosts.toUrl builds the base. path
            // is appended as it is, so it must begin with "/".
            String base = slug == null ? "https://estudios.example" : hosts.toUrl(slug);
            URL url = new URL(base + path);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(method);
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            con.setUseCaches(false);
            // Redirects are not followed, so a 3xx comes back as its own code and its body is read
            // from the input stream.
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "FilmStudio-Android/1.0.4");
            // The bearer header is sent only when a token is given.
            if (token != null) con.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                // The length is the UTF-8 byte count, not the character count, so text with
                // multibyte characters still gets a correct Content-Length.
                con.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = con.getOutputStream()) { out.write(bytes); }
            }
            response.code = con.getResponseCode();
            // Codes of 400 and above read the error stream, which may be null; the body then stays
            // null while the code is kept.
            InputStream stream = response.code >= 400 ? con.getErrorStream() : con.getInputStream();
            if (stream != null) {
                try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int count, all = 0;
                    while ((count = in.read(chunk)) > 0) {
                        all += count;
                        // Limit of 2 MiB (2,097,152 bytes) counted as chunks arrive. Going past it
                        // throws, and the catch below turns that into code 0.
                        if (all > 2 * 1024 * 1024) throw new IOException("respuesta demasiado grande");
                        out.write(chunk, 0, count);
                    }
                    String text = out.toString("UTF-8");
                    // Only text that starts with "{" is parsed. An array, empty or HTML body
                    // leaves body null with the real code, while malformed JSON throws and ends as
                    // code 0.
                    if (text.startsWith("{")) response.body = new JSONObject(text);
                }
            }
        } catch (Exception ignored) {
            // Network errors, timeouts, oversize bodies and bad JSON all collapse to code 0 and a
            // null body, so callers cannot tell them apart.
            response.code = 0;
            response.body = null;
        } finally {
            // Runs on every path, including after an exception.
            if (con != null) con.disconnect();
        }
        return response;
    }

    /**
     * Examples: ("w98", "aurora") gives "w98"; ("app", "aurora") gives "aurora"; ("bogus", "")
     * gives "motion".
     */
    public static String pickTheme(String choice, String workspaceTheme) {
        if (choice != null && !"app".equals(choice) && isKnownTheme(choice)) return choice;
        return isKnownTheme(workspaceTheme) ? workspaceTheme : "motion";
    }

    public static Studio currentWorkspace(StudioStore store) {
        // Slug saved under "current" in store.b; the empty default is then tested with store.find
        // like any other slug.
        String slug = ((SharedPreferences) store.b).getString("current", "");
        // The saved slug is kept only if store.find finds it.
        if (store.find(slug) == null) slug = null;
        Studio current = slug == null ? null : store.find(slug);
        // The saved film is returned when store.isLinked accepts its slug. Otherwise the first of
        // store.linked() is returned, or the saved film (possibly null) when that list is empty.
        if (current != null && store.isLinked(current.slug)) return current;
        ArrayList<Studio> films = store.linked();
        return films.isEmpty() ? current : films.get(0);
    }

    public static WidgetTheme systemTheme(Context context, Studio film) {
        // Reads "theme_choice" from the PREFS file and not through StudioStore, and always uses
        // "system" as the mode. film must not be null.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, 0);
        return WidgetTheme.create(context, pickTheme(prefs.getString("theme_choice", "app"), film.theme), "system");
    }

    public static PendingIntent widgetPendingIntent(Context context, String slug, String open, int widgetId, String part) {
        // The data URI gives each (widget, part, open) combination its own intent identity on top
        // of the request code, so two buttons never share one PendingIntent and its extras.
        Intent intent = FilmActivity.createIntent(context)
                .setData(Uri.parse("filmstudio-internal://widget/" + widgetId + "/" + Uri.encode(part) + "/" + Uri.encode(open)))
                .putExtra("app.example.filmstudio.SLUG", slug)
                .putExtra("app.example.filmstudio.OPEN", StudioHosts.isValidOpenTarget(open) ? open : "page:dash");
        // FLAG_IMMUTABLE stops the launcher from changing the extras. FLAG_UPDATE_CURRENT
        // refreshes the extras whenever the same identity is built again.
        return PendingIntent.getActivity(context, notificationId("w", String.valueOf(widgetId), part, open), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent openPendingIntent(Context context, String slug, String open, long[] seenIds) {
        // seenIds must not be null. Its first id, or 0 when it is empty, goes into both the URI
        // and the request code. slug and open are inserted without encoding here.
        Intent intent = FilmActivity.createIntent(context)
                .setData(Uri.parse("filmstudio-internal://open/" + slug + "/" + open + "/" + (seenIds.length > 0 ? seenIds[0] : 0)))
                .putExtra("app.example.filmstudio.SLUG", slug)
                .putExtra("app.example.filmstudio.OPEN", open)
                .putExtra("app.example.filmstudio.SEEN_IDS", seenIds);
        return PendingIntent.getActivity(context, notificationId(slug, open, String.valueOf(seenIds.length > 0 ? seenIds[0] : 0)), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent seenPendingIntent(Context context, String slug, long[] seenIds, int id, String source) {
        // Uses the notification id as the request code, and the URI also carries slug and id, so
        // each notification's action stays a separate PendingIntent.
        return PendingIntent.getBroadcast(context, id, new Intent(context, SeenReceiver.class)
                .setAction("app.example.filmstudio.SEEN")
                .setData(Uri.parse("filmstudio-internal://seen/" + slug + "/" + id))
                .putExtra("slug", slug)
                .putExtra("ids", seenIds)
                .putExtra("nid", id)
                .putExtra("alarm", source), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static Intent alarmIntent(Context context, String token) {
        // The same token always yields an equal intent, which lets scheduleAlarms cancel an alarm
        // it set in an earlier run by rebuilding it.
        return new Intent(context, AlarmReceiver.class).setData(Uri.parse("filmstudio-internal://alarm/" + Uri.encode(token)));
    }

    /**
     * These channel ids are the values passed as channel to newNotification and
     * newTextNotification. "rodajes" gets high importance, which lets shoot reminders show as
     * heads-up alerts.
     */
    public static void createChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.createNotificationChannel(channel("encargos", "Encargos", "Encargos nuevos: los que te asignan y los que llegan por Tarjetero o Northwind Films.", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(channel("cobros", "Cobros", "Proformas que vencen o ya vencidas (una vez por cada una) y cobros registrados.", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(channel("rodajes", "Rodajes", "El rodaje de mañana: la víspera a las 20:00 y el mismo día a las 08:00.", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(channel("entregas", "Entregas", "Piezas que hay que entregar hoy o mañana.", NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static NotificationChannel channel(String id, String name, String description, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        // Channel default: on a secure lock screen only a redacted version of the notification is
        // shown.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(true);
        return channel;
    }

    // Non-negative hash of the parts, used as request code or notification id.
    public static int notificationId(String... parts) {
        // Objects.hash combines the parts in order, and clearing the sign bit keeps the result
        // between 0 and Integer.MAX_VALUE. Callers must pass the same parts in the same order to
        // hit the same id, and different inputs can still collide.
        return Objects.hash((Object[]) parts) & 0x7fffffff;
    }

    public static NotificationCompat.Builder newTextNotification(Context context, WidgetTheme theme, String channel, String title, String text) {
        boolean dark = WidgetTheme.isNightMode(context);
        // The palette is chosen from night mode at build time; a posted notification does not
        // change when the mode switches later.
        ThemePalette palette = dark ? theme.dark : theme.light;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        builder.setSmallIcon(R.drawable.ic_stat_film);
        builder.setColor(palette.accent);
        // Large icon drawn from the palette at the theme's icon size.
        Bitmap bitmap = WidgetTheme.renderIcon(context, palette, theme.iconSize);
        builder.setLargeIcon(bitmap);
        builder.setContentTitle(title);
        builder.setContentText(text);
        // Unlike newNotification, this sets no auto-cancel, group or visibility.
        builder.setSubText("FilmStudio");
        return builder;
    }

    public static NotificationCompat.Builder newNotification(Context context, Studio film, WidgetTheme theme, String channel, boolean hideDetails) {
        boolean dark = WidgetTheme.isNightMode(context);
        ThemePalette palette = dark ? theme.dark : theme.light;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        builder.setSmallIcon(R.drawable.ic_stat_film);
        builder.setColor(palette.accent);
        Bitmap bitmap = WidgetTheme.renderIcon(context, palette, theme.iconSize);
        builder.setLargeIcon(bitmap);
        // A tap dismisses the notification, and reposting under the same id updates it without
        // alerting again.
        builder.setAutoCancel(true).setOnlyAlertOnce(true);
        builder.setVisibility(hideDetails ? NotificationCompat.VISIBILITY_PRIVATE : NotificationCompat.VISIBILITY_PUBLIC);
        // The group "fs:<slug>:<channel>" is the prefix that cancelNotificationGroup matches.
        builder.setGroup("fs:" + film.slug + ":" + channel);
        return builder;
    }

    public static void postNotification(Context context, NotificationManagerCompat helper, int id, NotificationCompat.Builder builder) {
        // Returns quietly without the permission on API 33 and above, so callers cannot tell
        // whether anything was posted.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) return;
        try {
            // A SecurityException raised by build or notify is swallowed; any other exception
            // still reaches the caller.
            Notification notification = builder.build();
            // NotificationManagerCompat hands the notification to a side channel itself when it
            // asks for one.
            helper.notify(null, id, notification);
        } catch (SecurityException ignored) {
        }
    }

    public static String truncate(int limit, String text) {
        // Control characters such as newlines and tabs become spaces before trimming. limit must
        // be at least 1 for text longer than limit, or substring throws.
        String clean = text == null ? "" : text.replaceAll("[\\p{Cntrl}]", " ").trim();
        // Example: limit 5 with "abcdefgh" gives "abcd…", five characters including the ellipsis;
        // "abc" is returned unchanged.
        return clean.length() <= limit ? clean : clean.substring(0, limit - 1) + "…";
    }

    public static String joinNonEmpty(String left, String right) {
        // Both sides are trimmed, and null counts as empty. ("10:00", "  ") gives "10:00";
        // ("10:00", "Plató") gives "10:00 · Plató".
        String a = left == null ? "" : left.trim(), b = right == null ? "" : right.trim();
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        return a + " · " + b;
    }

    public static String summaryText(int count, String type) {
        // A null type throws NullPointerException. Any type other than "encargos" or "cobros" uses
        // the delivery wording.
        return switch (type) {
            case "encargos" -> count == 1 ? "1 encargo nuevo" : count + " encargos nuevos";
            case "cobros" -> count == 1 ? "1 aviso de cobros" : count + " avisos de cobros";
            default -> count == 1 ? "1 entrega para hoy o mañana" : count + " entregas para hoy y mañana";
        };
    }

    public static String encrypt(String value) {
        try {
            if (value == null) return null;
            // A new Cipher on every call, since Cipher instances keep state and must not be shared
            // between threads.
            Cipher cipher = Cipher.getInstance(CIPHER_ALG);
            // No IV is passed: the key requires randomized encryption, so the cipher creates a
            // fresh IV on each call, and getIV reads it back.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Result is "k1:" + base64 IV + ":" + base64 ciphertext, with the GCM tag appended to
            // the ciphertext. NO_WRAP keeps it on one line, and base64 never contains ":", so
            // decrypt's split works.
            return CIPHER_PREFIX + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception ignored) {
            // A failure gives null, the same as a null input, so callers cannot tell the two
            // apart.
            return null;
        }
    }

    // Expects "k1:<base64 iv>:<base64 ciphertext>" as written by encrypt.
    public static String decrypt(String value) {
        try {
            if (value == null || !value.startsWith(CIPHER_PREFIX)) return null;
            // A limit of 2 splits at the first colon only. With no second part, parts[1] throws
            // and the method returns null.
            String[] parts = value.substring(CIPHER_PREFIX.length()).split(":", 2);
            Cipher cipher = Cipher.getInstance(CIPHER_ALG);
            // A 128-bit tag matches what the encrypting cipher appended. Data that was changed or
            // encrypted under another key fails the tag check and decrypts to null.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Synchronized so that two threads cannot both miss the entry and generate separate keys under
     * the same alias.
     */
    public static synchronized SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        // load(null) has to run before the AndroidKeyStore can be read.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry existing = keyStore.getEntry(KEY_ALIAS, null);
        // An existing secret key is reused, so values written in earlier runs stay readable.
        if (existing instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The spec must agree with CIPHER_ALG: GCM block mode, no padding, 256-bit AES.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    public static void scheduleAlarms(Context context) {
        // Rebuilds the whole reminder alarm set on each call; any earlier alarm whose key is not
        // produced again is cancelled at the end.
        StudioStore store = new StudioStore(context);
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        if (manager == null) return;
        Instant now = Instant.now();
        ZoneId zone = ZoneId.systemDefault();
        HashSet<String> pending = new HashSet<>();
        ArrayList<Studio> films = store.linked();
        for (int index = 0; index < films.size(); index++) {
            Studio film = films.get(index);
            // Shoots come from the cached workspace summary; with no cache the list is empty and
            // no reminders are made for that film.
            ArrayList<ShootEntry> shoots = parseShoots(store.cache(film.slug));
            String slug = film.slug;
            String timezone = film.timezone;
            ZoneId filmZone;
            try {
                // The film's own zone is used, with the fixed default zone when it is empty or
                // cannot be parsed.
                filmZone = ZoneId.of(timezone == null || timezone.isEmpty() ? "Europe/Madrid" : timezone);
            } catch (Exception ignored) {
                filmZone = ZoneId.of("Europe/Madrid");
            }
            ArrayList<ReminderEntry> reminders = new ArrayList<>();
            for (int shootRow = 0; shootRow < shoots.size(); shootRow++) {
                ShootEntry shoot = shoots.get(shootRow);
                // Cancelled and done shoots are skipped. Their keys are then missing from pending,
                // so any alarm set earlier for them is cancelled below.
                if ("cancelled".equals(shoot.status) || "done".equals(shoot.status)) continue;
                LocalDate date = FormatUtils.parseDate(shoot.date);
                // Shoots whose date cannot be parsed get no reminders.
                if (date == null) continue;
                LocalDate shootDate = FormatUtils.parseDate(shoot.date);
                Instant start = null;
                if (shootDate != null) {
                    String time = FormatUtils.formatTime(shoot.timeStart);
                    // An empty formatted start time means the start is unknown, so the day
                    // reminder keeps MORNING_TIME and the default end bound.
                    LocalTime startTime = time.isEmpty() ? null : LocalTime.parse(time);
                    if (startTime != null) start = ZonedDateTime.of(shootDate, startTime, filmZone).toInstant();
                }
                // The shoot's start in the studio's zone decides the local day of the reminders.
                if (start != null) date = start.atZone(zone).toLocalDate();
                // The eve reminder is at EVENING_TIME on the day before the local shoot day, in the
                // device zone.
                Instant eveAt = ZonedDateTime.of(date.minusDays(1), ReminderPlanner.EVENING_TIME, zone).toInstant();
                // Day reminder at MORNING_TIME on the local shoot day, in the device zone.
                Instant dayAt = ZonedDateTime.of(date, ReminderPlanner.MORNING_TIME, zone).toInstant();
                if (start != null) {
                    // Example: a start 30 minutes after MORNING_TIME gives start minus the lead as
                    // 30 minutes before MORNING_TIME, so dayAt moves to that point.
                    Duration lead = ReminderPlanner.ONE_HOUR;
                    // The day reminder moves up to ONE_HOUR before the start whenever MORNING_TIME
                    // would fall at or after that point.
                    if (!dayAt.isBefore(start.minus(lead))) dayAt = start.minus(lead);
                }
                // When the lead pulls dayAt back to or before eveAt, dayAt becomes one minute
                // after eveAt, so the two alarms keep their order and stay distinct.
                if (!dayAt.isAfter(eveAt)) dayAt = eveAt.plusSeconds(60);
                // With no known start, the end bound passed with the day reminder becomes midnight
                // after the local shoot day.
                if (start == null) start = ZonedDateTime.of(date.plusDays(1), LocalTime.MIDNIGHT, zone).toInstant();
                // The key holds slug, id, date and start time, so moving a shoot gives new keys,
                // and the alarms under the old keys are cancelled below.
                String key = slug + ":" + shoot.id + ":" + shoot.date + ":" + FormatUtils.formatTime(shoot.timeStart);
                ReminderPlanner.addReminder(reminders, key + ":eve", shoot.id, true, eveAt, now, dayAt);
                ReminderPlanner.addReminder(reminders, key + ":day", shoot.id, false, dayAt, now, start);
            }
            for (int row = 0; row < reminders.size(); row++) {
                ReminderEntry reminder = reminders.get(row);
                // Reminders flagged now are shown at once instead of scheduled. Their keys are not
                // added to pending, so any earlier alarm under them is cancelled.
                if (reminder.now) {
                    AlarmReceiver.showShootReminder(context, film.slug, reminder.shoot, reminder.key, reminder.eve);
                } else {
                    pending.add(reminder.key);
                    Intent intent = alarmIntent(context, reminder.key)
                            .putExtra("slug", film.slug).putExtra("shoot", reminder.shoot)
                            .putExtra("key", reminder.key).putExtra("eve", reminder.eve);
                    // The request code is the key's hash and the data URI comes from alarmIntent;
                    // the cancel loop rebuilds both to find this same PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId(reminder.key), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // Exact alarms are used where the system allows them; otherwise an inexact
                    // idle alarm is set, which may fire late.
                    if (Build.VERSION.SDK_INT < 31 || manager.canScheduleExactAlarms()) {
                        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.at.toEpochMilli(), pendingIntent);
                    } else {
                        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.at.toEpochMilli(), pendingIntent);
                    }
                }
            }
        }
        Set<String> previousAlarms;
        synchronized (store) {
            // Keys saved by the previous run, to compare with this run's pending set.
            previousAlarms = store.stringSet("alarms");
        }
        for (String previous : previousAlarms) {
            if (pending.contains(previous)) continue;
            // The rebuilt PendingIntent matches the scheduled one by request code and intent data;
            // extras play no part in the match.
            manager.cancel(PendingIntent.getBroadcast(context, notificationId(previous), alarmIntent(context, previous), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        synchronized (store) {
            ((SharedPreferences) store.b).edit().putString("alarms", new JSONArray(pending).toString()).apply();
        }
    }

    public static ArrayList<ShootEntry> parseShoots(JSONObject workspace) {
        ArrayList<ShootEntry> shoots = new ArrayList<>();
        // A null workspace or a missing "summary" or "shoots" gives an empty list.
        JSONObject summary = workspace == null ? null : workspace.optJSONObject("summary");
        JSONArray array = summary == null ? null : summary.optJSONArray("shoots");
        if (array == null) return shoots;
        for (int row = 0; row < array.length(); row++) {
            JSONObject object = array.optJSONObject(row);
            if (object == null) continue;
            ShootEntry shoot = new ShootEntry();
            shoot.id = object.optString("id", "");
            shoot.date = object.optString("date", "");
            shoot.timeStart = object.optString("time_start", "");
            shoot.title = object.optString("title", "");
            shoot.client = object.optString("client", "");
            shoot.location = object.optString("location", "");
            shoot.status = object.optString("status", "");
            // Only ids of 1 to 40 letters, digits, "_" or "-" are kept; others are dropped. These
            // ids end up in alarm keys and notification intents.
            if (shoot.id.matches("^[A-Za-z0-9_-]{1,40}$")) shoots.add(shoot);
        }
        return shoots;
    }

    // Rows that fit the widget's height, between 1 and 6 (3 when the height is unknown).
    public static int rowsForHeight(AppWidgetManager manager, int widgetId) {
        // Heights are in dp. The max height is preferred, then the min height.
        BaseBundle options = manager.getAppWidgetOptions(widgetId);
        int height = options == null ? 0 : options.getInt("appWidgetMaxHeight", 0);
        if (height <= 0) height = options == null ? 0 : options.getInt("appWidgetMinHeight", 0);
        // With no height reported, a middle value of 3 rows is used.
        if (height <= 0) return 3;
        int available = height - 46;
        // 46dp is taken off for the header, then one row per 48dp. Example: 200 gives 154/48 = 3;
        // 60 gives 0, raised to 1; 400 gives 7, capped at 6.
        return Math.max(1, Math.min(6, available / 48));
    }

    public static void updateWidget(Context context, AppWidgetManager manager, int widgetId, int kind) {
        StudioStore store = new StudioStore(context);
        Studio film = currentWorkspace(store);
        // Widget theme: the stored choice over the film's theme, in the store's own theme mode.
        WidgetTheme theme = WidgetTheme.create(context, pickTheme(((SharedPreferences) store.b).getString("theme_choice", "app"), film == null ? "" : film.theme), store.themeMode());
        RemoteViews views;
        // Three message states come before the real layout: no film at all, a film whose slug
        // store.isLinked rejects, and no cached summary yet.
        if (film == null) {
            // The setup intent's request code is widgetId + 7000, which differs for each widget.
            views = messageWidget(context, theme, kind, "FilmStudio", "Elige tu estudio", "Abre FilmStudio y escribe la dirección de tu estudio.",
                    PendingIntent.getActivity(context, widgetId + 7000, new Intent(context, StudioActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else if (!store.isLinked(film.slug)) {
            views = messageWidget(context, theme, kind, film.displayName(), "Activa los widgets", "Toca para activarlos en FilmStudio → Ajustes → Móviles vinculados.",
                    widgetPendingIntent(context, film.slug, "link", widgetId, "link"));
        } else {
            JSONObject workspace = store.cache(film.slug);
            JSONObject summary = workspace == null ? null : workspace.optJSONObject("summary");
            if (summary == null) {
                views = messageWidget(context, theme, kind, film.displayName(), "Cargando…", "Se actualiza en cuanto haya conexión.",
                        widgetPendingIntent(context, film.slug, "page:dash", widgetId, "load"));
                // A sync is requested only when more than 60 s have passed since the "try:<slug>"
                // timestamp. This method never writes that timestamp, so repeated updates keep
                // asking for a sync until something else records one.
                if (System.currentTimeMillis() - ((SharedPreferences) store.b).getLong("try:" + film.slug, 0) > 60_000) SyncWorker.enqueueNow(context);
            } else {
                // kind 4 uses the shortcuts layout, kind 2 the money layout, and kinds 1 and 3
                // share the list layout.
                views = new RemoteViews(context.getPackageName(), kind == 4 ? R.layout.widget_shortcuts : kind == 2 ? R.layout.widget_money : R.layout.widget_list);
                theme.bindCard(views, R.id.w_border, R.id.w_fill, false);
                theme.bindColor(views, R.id.w_accent, "setColorFilter", new StudioIntExtractor(18));
                theme.bindColor(views, R.id.w_title, "setTextColor", new StudioIntExtractor(19));
                // Non-empty status text counts as fresh, which formatStatus uses to word the
                // "updated" line.
                boolean fresh = !store.status(film.slug).isEmpty();
                theme.bindText(views, R.id.w_title, film.displayName(), false);
                // Header per kind; the money widget is titled "Tus encargos" for films at the
                // "editor" level.
                if (kind != 4) theme.bindHeader(context, views, kind == 2 ? ("editor".equals(film.level) ? "Tus encargos" : "Dinero") : kind == 1 ? "Próximos rodajes" : kind == 3 ? "Entregas próximas" : "Accesos");
                theme.bindText(views, R.id.w_updated, FormatUtils.formatStatus(store.lastSync(film.slug), fresh, System.currentTimeMillis(), ZoneId.systemDefault()), false);
                theme.bindColor(views, R.id.w_updated, "setTextColor", new StudioIntExtractor(22));
                int accent = 0, secondary = 0;
                // A color that fails to parse stays 0, which skips the tint below.
                try { if (film.accentLight != null && !film.accentLight.isEmpty()) accent = Color.parseColor(film.accentLight); } catch (Exception ignored) { }
                try { if (film.accentDark != null && !film.accentDark.isEmpty()) secondary = Color.parseColor(film.accentDark); } catch (Exception ignored) { }
                // Tints only when both colors parse to non-zero values and the light accent is not
                // the one excluded color.
                if (accent != 0 && secondary != 0 && !film.accentLight.equalsIgnoreCase("#3c0d25")) {
                    // A slot whose palette is dark gets the film's dark accent; a light slot gets
                    // the light accent.
                    int light = theme.light.dark ? secondary : accent;
                    int dark = theme.dark.dark ? secondary : accent;
                    // API 31 and above receive both colors; older versions only get the light one
                    // as the accent's color filter.
                    if (Build.VERSION.SDK_INT >= 31) ColorHelper.applyTint(views, light, dark);
                    else views.setInt(R.id.w_accent, "setColorFilter", light);
                }
                // Today's date in the device zone, the reference for relative day labels.
                LocalDate today = LocalDate.now();
                if (kind == 1) {
                    views.setOnClickPendingIntent(R.id.w_head, widgetPendingIntent(context, film.slug, "page:shoots", widgetId, "head"));
                    JSONArray shoots = summary.optJSONArray("shoots");
                    // Row count follows the current widget height. The returned total, not the
                    // number of rows shown, decides the empty message.
                    int maxRows = rowsForHeight(manager, widgetId);
                    int total = fillDeliveries(context, views, theme, shoots, maxRows, new DeliveryRowArgs(theme, today, context, film, widgetId));
                    views.setViewVisibility(R.id.w_empty, total == 0 ? View.VISIBLE : View.GONE);
                    theme.bindText(views, R.id.w_empty, "Sin rodajes en los próximos 30 días.", false);
                    theme.bindColor(views, R.id.w_empty, "setTextColor", new StudioIntExtractor(17));
                } else if (kind == 2) {
                    JSONObject money = summary.optJSONObject("money");
                    JSONObject work = summary.optJSONObject("work");
                    theme.bindCard(views, R.id.m_border, R.id.m_fill, true);
                    int[] mLabels = {R.id.m_label1, R.id.m_label2, R.id.m_label3};
                    for (int label : mLabels) theme.bindColor(views, label, "setTextColor", new StudioIntExtractor(8));
                    theme.bindColor(views, R.id.m_value1, "setTextColor", new StudioIntExtractor(9));
                    theme.bindColor(views, R.id.m_value2, "setTextColor", new StudioIntExtractor(10));
                    theme.bindColor(views, R.id.m_note, "setTextColor", new StudioIntExtractor(11));
                    // Money data wins over work data. When neither is present, labels and values
                    // stay as the layout defines them and only their colors are bound.
                    if (money != null) {
                        theme.bindText(views, R.id.m_label1, "Cobrado en " + money.optString("month_label", "este mes"), false);
                        theme.bindText(views, R.id.m_value1, FormatUtils.formatPrice(money.optDouble("cobrado_mes", 0)), false);
                        theme.bindText(views, R.id.m_label2, "Pendiente", false);
                        theme.bindText(views, R.id.m_value2, FormatUtils.formatPrice(money.optDouble("pendiente", 0)), false);
                        double overdue = money.optDouble("vencido", 0);
                        theme.bindText(views, R.id.m_label3, "Vencido", false);
                        theme.bindText(views, R.id.m_value3, FormatUtils.formatPrice(overdue), false);
                        // A positive overdue amount switches the value to the warning color.
                        theme.bindColor(views, R.id.m_value3, "setTextColor", overdue > 0 ? new StudioIntExtractor(12) : new StudioIntExtractor(13));
                        theme.bindText(views, R.id.m_note, "Base, sin IVA ni IRPF", false);
                        // Admin films open invoices; every other level opens retainers.
                        views.setOnClickPendingIntent(R.id.w_root, widgetPendingIntent(context, film.slug, "admin".equals(film.level) ? "page:inv" : "page:retainers", widgetId, "money"));
                    } else if (work != null) {
                        theme.bindText(views, R.id.m_label1, "En curso", false);
                        theme.bindText(views, R.id.m_value1, String.valueOf(work.optInt("en_curso")), false);
                        theme.bindText(views, R.id.m_label2, "Para esta semana", false);
                        theme.bindText(views, R.id.m_value2, String.valueOf(work.optInt("esta_semana")), false);
                        int overdue = work.optInt("vencidas");
                        theme.bindText(views, R.id.m_label3, overdue > 0 ? "Fuera de plazo" : "Entregadas este mes", false);
                        // With nothing overdue, the third slot shows deliveries finished this
                        // month instead.
                        theme.bindText(views, R.id.m_value3, String.valueOf(overdue > 0 ? overdue : work.optInt("entregadas_mes")), false);
                        theme.bindColor(views, R.id.m_value3, "setTextColor", overdue > 0 ? new StudioIntExtractor(14) : new StudioIntExtractor(16));
                        theme.bindText(views, R.id.m_note, "Toca para ver tus encargos", false);
                        views.setOnClickPendingIntent(R.id.w_root, widgetPendingIntent(context, film.slug, "page:pipeline", widgetId, "work"));
                    }
                } else if (kind == 3) {
                    views.setOnClickPendingIntent(R.id.w_head, widgetPendingIntent(context, film.slug, "page:pipeline", widgetId, "head"));
                    JSONArray deliveries = summary.optJSONArray("deliveries");
                    int maxRows = rowsForHeight(manager, widgetId);
                    int total = fillDeliveries(context, views, theme, deliveries, maxRows, new DeliveryRowArgs(today, theme, context, film, widgetId));
                    views.setViewVisibility(R.id.w_empty, total == 0 ? View.VISIBLE : View.GONE);
                    theme.bindText(views, R.id.w_empty, "Nada pendiente con fecha. 🎬", false);
                    theme.bindColor(views, R.id.w_empty, "setTextColor", new StudioIntExtractor(17));
                } else {
                    BaseBundle widgetOptions = manager.getAppWidgetOptions(widgetId);
                    int minWidth = widgetOptions == null ? 0 : widgetOptions.getInt("appWidgetMinWidth", 0);
                    // Narrow widgets drop the "+ " prefix on create shortcuts.
                    boolean wide = minWidth == 0 || minWidth >= 220;
                    JSONArray shortcuts = summary.optJSONArray("shortcuts");
                    // Four slots, indexed into the SHORTCUT_* arrays. Missing entries hide their
                    // slot.
                    for (int row = 0; row < 4; row++) {
                        JSONObject item = shortcuts == null ? null : shortcuts.optJSONObject(row);
                        int container = WidgetUtils.SHORTCUT_IDS[row];
                        // A slot whose open target is rejected is hidden, so every visible
                        // shortcut opens an accepted target.
                        if (item == null || !StudioHosts.isValidOpenTarget(item.optString("open"))) {
                            views.setViewVisibility(container, View.GONE);
                            continue;
                        }
                        String label = item.optString("label", "");
                        // An open target starting with "new-" marks a create shortcut, which gets
                        // the "+ " prefix and the "Nuevo: " description.
                        boolean create = item.optString("open").startsWith("new-");
                        views.setViewVisibility(container, View.VISIBLE);
                        theme.bindCard(views, WidgetUtils.SHORTCUT_BORDERS[row], WidgetUtils.SHORTCUT_FILLS[row], true);
                        theme.bindText(views, WidgetUtils.SHORTCUT_LABELS[row], create && wide ? "+ " + label : label, false);
                        theme.bindColor(views, WidgetUtils.SHORTCUT_LABELS[row], "setTextColor", new StudioIntExtractor(6));
                        int icon;
                        // Unknown keys fall back to the generic piece icon.
                        switch (item.optString("key")) {
                            case "clients", "client" -> icon = R.drawable.ic_w_client;
                            case "expense" -> icon = R.drawable.ic_w_expense;
                            case "invoice" -> icon = R.drawable.ic_w_invoice;
                            case "shoots" -> icon = R.drawable.ic_w_shoot;
                            case "retainers" -> icon = R.drawable.ic_w_calendar;
                            case "budget" -> icon = R.drawable.ic_w_budget;
                            case "dash" -> icon = R.drawable.ic_w_home;
                            case "help" -> icon = R.drawable.ic_w_help;
                            default -> icon = R.drawable.ic_w_piece;
                        }
                        views.setImageViewResource(WidgetUtils.SHORTCUT_ICONS[row], icon);
                        theme.bindColor(views, WidgetUtils.SHORTCUT_ICONS[row], "setColorFilter", new StudioIntExtractor(7));
                        views.setContentDescription(container, (create ? "Nuevo: " : "Abrir ") + label);
                        // The part comes from IdHelper.requestCode with the row, so each slot gets
                        // its own PendingIntent.
                        views.setOnClickPendingIntent(container, widgetPendingIntent(context, film.slug, item.optString("open"), widgetId, IdHelper.requestCode(row, "sc")));
                    }
                }
            }
        }
        // Pushed once, whichever branch built the views.
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * One layout serves all three message states; kind only picks the header text.
     */
    public static RemoteViews messageWidget(Context context, WidgetTheme theme, int kind, String title, String tag, String body, PendingIntent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_message);
        theme.bindCard(views, R.id.w_border, R.id.w_fill, false);
        theme.bindColor(views, R.id.w_title, "setTextColor", new StudioIntExtractor(15));
        theme.bindColor(views, R.id.w_msg_head, "setTextColor", new StudioIntExtractor(20));
        theme.bindColor(views, R.id.w_msg_text, "setTextColor", new StudioIntExtractor(21));
        theme.bindHeader(context, views, kind == 1 ? "Próximos rodajes" : kind == 2 ? "Dinero" : kind == 3 ? "Entregas próximas" : "Accesos");
        theme.bindText(views, R.id.w_title, title, false);
        theme.bindText(views, R.id.w_msg_head, tag, false);
        theme.bindText(views, R.id.w_msg_text, body, false);
        views.setOnClickPendingIntent(R.id.w_root, intent);
        return views;
    }

    public static int fillDeliveries(Context context, RemoteViews views, WidgetTheme theme, JSONArray rows, int maxRows, DeliveryRowArgs args) {
        // Clears the list first, since each update adds the rows again.
        views.removeAllViews(R.id.w_list);
        int shown = 0;
        // Null entries are skipped without using up one of the maxRows slots.
        for (int row = 0; rows != null && row < rows.length() && shown < maxRows; row++) {
            JSONObject object = rows.optJSONObject(row);
            if (object == null) continue;
            RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.widget_row);
            theme.bindCard(item, R.id.r_border, R.id.r_fill, true);
            theme.bindColor(item, R.id.r_title, "setTextColor", new StudioIntExtractor(23));
            theme.bindColor(item, R.id.r_sub, "setTextColor", new StudioIntExtractor(24));
            boolean overdue = false;
            // kind 0 renders shoot rows; any other value renders delivery rows.
            switch (args.kind) {
                case 0 -> {
                    LocalDate date = FormatUtils.parseDate(object.optString("date"));
                    theme.bindText(item, R.id.r_day, date == null ? "" : FormatUtils.formatRelativeDay(date, args.date), false);
                    String client = object.optString("client", "");
                    // The client name is preferred as the row title, then the title, then
                    // "Rodaje".
                    theme.bindText(item, R.id.r_title, client.isEmpty() ? object.optString("title", "Rodaje") : client, false);
                    String hours = FormatUtils.formatTimeRange(object.optString("time_start"), object.optString("time_end"));
                    String place = object.optString("location", "");
                    theme.bindText(item, R.id.r_sub, joinNonEmpty(hours, place.isEmpty() && !client.isEmpty() ? "" : place), false);
                    item.setOnClickPendingIntent(R.id.r_root, widgetPendingIntent(args.context, args.film.slug, object.optString("open"), args.index, object.optString("id")));
                }
                default -> {
                    LocalDate date = FormatUtils.parseDate(object.optString("deadline"));
                    overdue = object.optBoolean("overdue", false);
                    String day;
                    // The server's overdue flag wins over the date. Otherwise, with today the
                    // 10th, a deadline on the 11th (or any earlier date) gets a relative label,
                    // and the 15th gets "15" plus the month abbreviation.
                    if (date == null) day = "";
                    else if (overdue) day = "Vencida";
                    else if (ChronoUnit.DAYS.between(args.date, date) <= 1) day = FormatUtils.formatRelativeDay(date, args.date);
                    else day = date.getDayOfMonth() + " " + FormatUtils.MONTH_ABBREVIATIONS[date.getMonthValue() - 1];
                    theme.bindText(item, R.id.r_day, day, false);
                    String type = object.optString("kind", "");
                    theme.bindText(item, R.id.r_title, (type.isEmpty() ? "" : type + " · ") + object.optString("title", ""), false);
                    theme.bindText(item, R.id.r_sub, joinNonEmpty(object.optString("client"), object.optString("status")), false);
                    item.setOnClickPendingIntent(R.id.r_root, widgetPendingIntent(args.context, args.film.slug, object.optString("open"), args.index, object.optString("id")));
                }
            }
            // Overdue rows get their own day color; all other rows share the normal one.
            theme.bindColor(item, R.id.r_day, "setTextColor", overdue ? new StudioIntExtractor(25) : new StudioIntExtractor(5));
            views.addView(R.id.w_list, item);
            shown++;
        }
        // Returns the array length, not the number of rows shown, and null entries are counted
        // too, so the empty message appears only when the array is missing or empty.
        return rows == null ? 0 : rows.length();
    }

    public static void cancelNotificationGroup(Context context, String slug) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Only this app's active notifications are returned.
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            String group = active.getNotification().getGroup();
            // The trailing colon in the prefix keeps slug "ab" from matching groups of slug "abc".
            // cancel(id) has a null tag, matching the tag postNotification uses.
            if (group != null && group.startsWith("fs:" + slug + ":")) manager.cancel(active.getId());
        }
    }

    public static void cancelNotifications(Context context, String slug, long[] ids) {
        NotificationManagerCompat helper = NotificationManagerCompat.from(context);
        // Rebuilds each id as notificationId(slug, id), so only notifications posted under that
        // same formula are cancelled.
        for (long id : ids) helper.cancel(null, notificationId(slug, String.valueOf(id)));
    }

    public static void addWidgetButtons(Activity activity, View container) {
        // Does nothing unless the container is a LinearLayout.
        if (!(container instanceof LinearLayout list)) return;
        AppWidgetManager manager = activity.getSystemService(AppWidgetManager.class);
        // Hides the whole section when the launcher cannot pin widgets.
        if (manager == null || !manager.isRequestPinAppWidgetSupported()) {
            list.setVisibility(View.GONE);
            return;
        }
        // Parallel to WIDGET_CLASSES by index; both hold four entries.
        int[] labels = {R.string.widget_shoots, R.string.widget_money, R.string.widget_deliveries, R.string.widget_shortcuts};
        for (int index = 0; index < WIDGET_CLASSES.length; index++) {
            Class widgetClass = WIDGET_CLASSES[index];
            // Inflated without attaching so the layout params come from list, then added
            // explicitly below.
            Button button = (Button) activity.getLayoutInflater().inflate(R.layout.item_widget_button, list, false);
            button.setText(activity.getString(R.string.add_widget, activity.getString(labels[index])));
            button.setOnClickListener(new ActionClickListener(activity, widgetClass, 1));
            list.addView(button);
        }
    }

    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        // These kind numbers match updateWidget's branches: 1 shoots, 2 money, 3 deliveries, 4
        // shortcuts.
        updateWidgetsOf(context, manager, ShootsWidget.class, 1);
        updateWidgetsOf(context, manager, MoneyWidget.class, 2);
        updateWidgetsOf(context, manager, DeliveriesWidget.class, 3);
        updateWidgetsOf(context, manager, ShortcutsWidget.class, 4);
    }

    public static void updateWidgetsOf(Context context, AppWidgetManager manager, Class widgetClass, int kind) {
        // Every placed instance of this provider is rebuilt in full.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, widgetClass));
        for (int id : ids) updateWidget(context, manager, id, kind);
    }

    /**
     * Parallel arrays indexed by the shortcut row 0 to 3; each must hold at least four ids for the
     * loop in updateWidget.
     */
    public static final int[] SHORTCUT_IDS = {R.id.sc1, R.id.sc2, R.id.sc3, R.id.sc4};
    public static final int[] SHORTCUT_BORDERS = {R.id.sc1_border, R.id.sc2_border, R.id.sc3_border, R.id.sc4_border};
    public static final int[] SHORTCUT_FILLS = {R.id.sc1_fill, R.id.sc2_fill, R.id.sc3_fill, R.id.sc4_fill};
    public static final int[] SHORTCUT_ICONS = {R.id.sc1_icon, R.id.sc2_icon, R.id.sc3_icon, R.id.sc4_icon};
    public static final int[] SHORTCUT_LABELS = {R.id.sc1_label, R.id.sc2_label, R.id.sc3_label, R.id.sc4_label};
}
