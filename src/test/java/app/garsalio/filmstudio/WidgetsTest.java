/*
 * Robolectric tests that place each home-screen widget the way a launcher does, feed it cached
 * studio data and stored settings, and check its texts, colours, click targets, row counts and
 * queued sync work. place reads the provider's XML for the initial layout and minimum size,
 * creates the widget and records that size in declared. view, redraw and resize re-read the
 * widget's view after the app has updated it. tap clicks a view and reports the activity it
 * started, runs counts queued work by unique name, and assertFits lays a widget out at a given
 * height and walks its tree looking for clipped text.
 */
package app.garsalio.filmstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.WorkManager;

import app.studio.ui.Studio;
import app.studio.ui.StudioStore;
import app.studio.ui.SyncWidgetProvider;
import app.studio.ui.WidgetUtils;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WidgetsTest extends AppTestBase {
    /**
     * Set by place, so every helper that uses it needs at least one widget placed first.
     */
    private AppWidgetManager manager;

    /** Each placed widget's declared minWidth and minHeight, in pixels. */
    private final Map<Integer, int[]> declared = new HashMap<>();

    /** Places the widget as a launcher does: its provider XML's initial layout, then onUpdate. */
    private int place(Class<? extends SyncWidgetProvider> provider) throws Exception {
        manager = AppWidgetManager.getInstance(context);
        // 128 is PackageManager.GET_META_DATA; without it metaData would be null and getInt would
        // fail.
        XmlResourceParser xml = context.getResources().getXml(context.getPackageManager().getReceiverInfo(new ComponentName(
                context, provider), 128).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Skips the prolog to the root element, whose attributes are read next.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        // Values come back in the order of this array: index 0 is minWidth and index 1 is
        // minHeight.
        TypedArray size = context.getResources().obtainAttributes(xml, new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
        int widget = shadowOf(manager).createWidget(provider, xml.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "initialLayout", 0));
        // A missing attribute gives 0 px; assertFits reads this entry by widget id.
        declared.put(widget, new int[] {size.getDimensionPixelSize(0, 0), size.getDimensionPixelSize(1, 0)});
        // The TypedArray is released only after both sizes are copied out.
        size.recycle();
        return widget;
    }

    /**
     * Read again after every change rather than kept, because the app's updates can give the
     * widget a new view.
     */
    private View view(int widget) { return shadowOf(manager).getViewFor(widget); }

    /** The app's own redraw (after a sync, a studio change, a setting). */
    private View redraw(int widget) {
        WidgetUtils.updateAllWidgets(context);
        return view(widget);
    }

    /**
     * The size is in dp, like the launcher's own options; the bundle carries only the one key
     * given.
     */
    private View resize(int widget, String key, int dp) {
        Bundle options = new Bundle();
        options.putInt(key, dp);
        manager.updateAppWidgetOptions(widget, options);
        return view(widget);
    }

    /**
     * Tells the app the widget's height, then lays it out at its declared width and that height as
     * the launcher draws it: every text shown must stand whole inside the widget and its parents.
     */
    private void assertFits(int widget, int heightPx) {
        // Converts pixels back to dp with rounding, e.g. 480 px at density 2 sends 240 dp, so the
        // app picks its layout for the height under test.
        View root = resize(widget, "appWidgetMaxHeight", Math.round(heightPx / context.getResources().getDisplayMetrics().density));
        int width = declared.get(widget)[0];
        // Both dimensions are EXACTLY, so the root takes this size whatever its content asks for;
        // layout then gives each child its top and height, which stay 0 without it.
        root.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY));
        root.layout(0, 0, width, heightPx);
        assertWhole(root, 0, heightPx);
    }

    /**
     * parentTop is the parent's top in root coordinates; clipBottom is the lowest bottom any
     * ancestor leaves visible.
     */
    private static void assertWhole(View view, int parentTop, int clipBottom) {
        // Hidden and gone views are skipped, along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        int top = parentTop + view.getTop(), bottom = top + view.getHeight();
        // Empty texts are not checked; after layout every non-empty TextView has a text layout to
        // measure.
        if (view instanceof TextView text && text.length() > 0) {
            // The height the text needs is its laid-out lines plus top and bottom compound
            // padding, which includes any drawables.
            int needed = text.getLayout().getHeight() + text.getCompoundPaddingTop() + text.getCompoundPaddingBottom();
            // A text fails if its own box is too short or if it reaches below an ancestor's
            // visible bottom.
            assertTrue(text.getText() + " cut", text.getHeight() >= needed && bottom <= clipBottom);
        }
        if (view instanceof ViewGroup group) {
            // The clip narrows as the walk goes down: a child of a group ending at 100 px inside a
            // root clipped at 80 px is checked against 80 px.
            for (int i = 0; i < group.getChildCount(); i++) assertWhole(group.getChildAt(i), top, Math.min(clipBottom, bottom));
        }
    }

    /**
     * Joins the texts of the given ids with single spaces; an id that is not a TextView throws
     * ClassCastException.
     */
    private static String text(View root, int... ids) {
        String text = "";
        // A space goes in only once something has been added, so an empty first text leaves no
        // leading space.
        for (int id : ids) text += (text.isEmpty() ? "" : " ") + ((TextView) root.findViewById(id)).getText();
        return text;
    }

    private String tap(View view) {
        // performClick fires the click action the app set; the started activity is then popped
        // from Robolectric's queue.
        view.performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        // A missing extra prints as "null", as in ".StudioActivity null null".
        return started.getComponent().getShortClassName() + " " + started.getStringExtra("app.example.filmstudio.SLUG")
                + " " + started.getStringExtra("app.example.filmstudio.OPEN");
    }

    private int runs(String name) throws Exception {
        // get() blocks until the query ends; every state counts, so queued, running and finished
        // work all add to the size.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().size();
    }

    /**
     * Single quotes let test JSON be written inline; each one becomes a double quote.
     */
    private void cache(String summary) { Host.cache(context, "demo", summary.replace('\'', '"')); }

    @Test
    public void shootsWidgetListsTheCachedShoots() throws Exception {
        Host.linkStudio(context, "demo", "Demo Films");
        // The first shoot is tomorrow, so its day label reads "Mañana", and its start time carries
        // seconds while the row shows 10:00; s3 has nothing but an id.
        cache("{'shoots':[{'id':'s1','date':'" + LocalDate.now().plusDays(1) + "','time_start':'10:00:00','time_end':'12:00',"
                + "'client':'Bodas Ruiz','title':'Boda','location':'Plató 3','open':'shoot:s1'},"
                + "{'id':'s2','date':'2047-01-02','title':'Anuncio','open':'shoot:s2'},{'id':'s3'}]}");
        int widget = place(ShootsWidget.class);
        View root = view(widget);
        ViewGroup rows = root.findViewById(R.id.w_list);
        assertEquals("Demo Films", text(root, R.id.w_title));
        assertEquals("Mañana Bodas Ruiz 10:00–12:00 · Plató 3", text(rows.getChildAt(0), R.id.r_day, R.id.r_title, R.id.r_sub));
        assertEquals("mié 2 ene Anuncio", text(rows.getChildAt(1), R.id.r_day, R.id.r_title));
        assertEquals(".FilmActivity demo shoot:s1", tap(rows.getChildAt(0)));
        assertEquals(".FilmActivity demo shoot:s2", tap(rows.getChildAt(1)));
        // Fresh data: the periodic sync is scheduled, nothing runs now. Height unknown: 3 rows; 150 dp: 2.
        assertEquals(1, runs("fs-sync"));
        assertEquals(0, runs("fs-sync-now"));
        assertEquals(3, rows.getChildCount());
        // The same list read at 150 dp tall holds one row fewer.
        assertEquals(2, ((ViewGroup) resize(widget, "appWidgetMaxHeight", 150).findViewById(R.id.w_list)).getChildCount());
    }

    @Test
    public void messagesUntilThereIsData() throws Exception {
        int widget = place(DeliveriesWidget.class);
        View root = view(widget);
        // No studio is linked yet.
        assertEquals("Elige tu estudio", text(root, R.id.w_msg_head));
        // The root itself is the click target here, with neither extra set.
        assertEquals(".StudioActivity null null", tap(root));

        // A stored studio without a device token, then a linked one with nothing cached.
        Host.linkStudio(context, "otro", "Otro");
        SharedPreferences prefs = (SharedPreferences) new StudioStore(context).b;
        // commit rather than apply, so the redraw that follows sees the missing token.
        prefs.edit().remove("token:otro").commit();
        root = redraw(widget);
        assertEquals("Otro Activa los widgets", text(root, R.id.w_title, R.id.w_msg_head));
        assertEquals(".FilmActivity otro link", tap(root));
        Host.linkStudio(context, "demo", "Demo Films");
        // A sync is asked for only when the last try is over 60 s old.
        prefs.edit().putLong("try:demo", System.currentTimeMillis() - 30_000).commit();
        assertEquals("Cargando…", text(redraw(widget), R.id.w_msg_head));
        assertEquals(0, runs("fs-sync-now"));
        // 90 s is past the 60 s limit, so this redraw queues exactly one immediate sync.
        prefs.edit().putLong("try:demo", System.currentTimeMillis() - 90_000).commit();
        redraw(widget);
        assertEquals(1, runs("fs-sync-now"));
        // An overdue delivery shows "Vencida" in the day column.
        cache("{'deliveries':[{'deadline':'2030-01-02','overdue':true,'kind':'Vídeo','title':'Teaser','client':'Ana','status':'Lista'}]}");
        root = ((ViewGroup) redraw(widget).findViewById(R.id.w_list)).getChildAt(0);
        assertEquals("Vencida Vídeo · Teaser Ana · Lista", text(root, R.id.r_day, R.id.r_title, R.id.r_sub));
    }

    @Test
    public void moneyOrWorkInTheThemeColours() throws Exception {
        Host.linkStudio(context, "demo", "Demo Films");
        // Amounts come out in Spanish format: 1234.5 becomes "1.234,50 €" and 12 becomes "12,00
        // €".
        cache("{'money':{'month_label':'diciembre','cobrado_mes':1234.5,'vencido':12}}");
        // Papel by day, its dark pair by night; the last good sync 16 minutes ago, the last try failed.
        StudioStore store = new StudioStore(context);
        ((SharedPreferences) store.b).edit().putString("theme_choice", "papel").putString("theme_mode_v2", "system")
                .putLong("synced:demo", System.currentTimeMillis() - 960_000).putString("status:demo", "offline").commit();
        int widget = place(MoneyWidget.class);
        View root = view(widget);
        assertEquals(1, runs("fs-sync-now"));
        assertEquals("Cobrado en diciembre 1.234,50 € Vencido 12,00 €",
                text(root, R.id.m_label1, R.id.m_value1, R.id.m_label3, R.id.m_value3));
        // The overdue amount uses the day theme's warning colour.
        assertEquals(WidgetUtils.THEME_PAPEL.warning, ((TextView) root.findViewById(R.id.m_value3)).getCurrentTextColor());
        // "de las 13:44", or "de ayer, 23:54" just after midnight.
        assertEquals("Sin conexión · datos de ", text(root, R.id.w_updated).substring(0, 24));

        Studio demo = store.find("demo");
        // As editor the widget shows the work figures from the new cache in place of money.
        demo.level = "editor";
        demo.accentLight = "#112233";
        demo.accentDark = "#445566";
        store.save(demo);
        cache("{'work':{'en_curso':4,'esta_semana':2,'vencidas':3,'entregadas_mes':9}}");
        // Night mode with theme_mode_v2 set to "system" is expected to switch the widget to
        // THEME_ESTUDIO.
        RuntimeEnvironment.setQualifiers("+night");
        root = redraw(widget);
        assertEquals("Tus encargos Fuera de plazo 3", text(root, R.id.w_head, R.id.m_label3, R.id.m_value3));
        assertEquals(WidgetUtils.THEME_ESTUDIO.warning, ((TextView) root.findViewById(R.id.m_value3)).getCurrentTextColor());
        // The studio's dark accent arrives as a colour filter, with full alpha added: #445566
        // becomes 0xFF445566.
        assertEquals(0xFF445566, ((PorterDuffColorFilter) ((ImageView) root.findViewById(R.id.w_accent)).getColorFilter()).getColor());
    }

    @Test
    public void shortcutSlotsFollowTheirTargets() throws Exception {
        Host.linkStudio(context, "demo", "Demo Films");
        cache("{'shortcuts':[{'label':'Factura','open':'new-invoice'},{'label':'Mal','open':'javascript:x'},"
                + "{'label':'Rodajes','open':'page:shoots'}]}");
        int widget = place(ShortcutsWidget.class);
        View root = view(widget);
        // Slot 2 is hidden for the "javascript:x" entry, and slot 4 because only three entries are
        // cached.
        int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE, View.GONE};
        for (int slot = 0; slot < 4; slot++) assertEquals(shown[slot], root.findViewById(WidgetUtils.SHORTCUT_IDS[slot]).getVisibility());
        assertEquals("+ Factura Rodajes", text(root, R.id.sc1_label, R.id.sc3_label));
        assertEquals(".FilmActivity demo new-invoice", tap(root.findViewById(R.id.sc1)));
        assertEquals(".FilmActivity demo page:shoots", tap(root.findViewById(R.id.sc3)));
        // Narrower than 220 dp: no "+ ".
        assertEquals("Factura", text(resize(widget, "appWidgetMinWidth", 180), R.id.sc1_label));
    }

    @Test
    public void messagesRowsAndFiguresShowWholeAtTheDeclaredSizeAnd240Dp() throws Exception {
        Host.linkStudio(context, "demo", "Demo Films de Producción Audiovisual");
        // Stored without its token: every widget shows its longest message, "Activa los widgets".
        ((SharedPreferences) new StudioStore(context).b).edit().remove("token:demo").commit();
        List<Class<? extends SyncWidgetProvider>> providers = List.of(ShootsWidget.class, MoneyWidget.class,
                DeliveriesWidget.class, ShortcutsWidget.class);
        int[] widgets = new int[4];
        for (int i = 0; i < 4; i++) widgets[i] = place(providers.get(i));
        // 240 dp in pixels, the second height each widget must fit.
        int tall = Math.round(240 * context.getResources().getDisplayMetrics().density);
        for (int widget : widgets) {
            assertFits(widget, declared.get(widget)[1]);
            assertFits(widget, tall);
        }

        Host.linkStudio(context, "demo", "Demo Films de Producción Audiovisual");
        String shoots = "", deliveries = "", shortcuts = "";
        // Six shoots and deliveries give more items than any tested height shows; four shortcuts
        // fill every slot.
        for (int i = 1; i <= 6; i++) {
            String day = LocalDate.now().plusDays(i).toString(), comma = i > 1 ? "," : "";
            shoots += comma + "{'id':'s" + i + "','date':'" + day + "','time_start':'10:00','time_end':'12:00','client':'Bodas Ruiz',"
                    + "'location':'Plató 3','open':'shoot:s" + i + "'}";
            deliveries += comma + "{'deadline':'" + day + "','kind':'Vídeo','title':'Teaser','client':'Ana','status':'Lista'}";
            if (i <= 4) shortcuts += comma + "{'label':'Presupuesto','key':'budget','open':'new-budget'}";
        }
        // Large money figures make the longest value strings for the fit check.
        cache("{'shoots':[" + shoots + "],'deliveries':[" + deliveries + "],'shortcuts':[" + shortcuts + "],"
                + "'money':{'month_label':'septiembre','cobrado_mes':123456.78,'pendiente':98765.43,'vencido':12}}");
        // One redraw for all four widgets before they are measured again.
        WidgetUtils.updateAllWidgets(context);
        for (int widget : widgets) {
            assertFits(widget, declared.get(widget)[1]);
            assertFits(widget, tall);
        }
        // At 240 dp the list widgets ask for four rows.
        assertEquals(4, ((ViewGroup) view(widgets[2]).findViewById(R.id.w_list)).getChildCount());
    }
}
