/*
 * Handles filmstudio links whose host names the action. "settings" opens SettingsActivity, and
 * "open" with a parsable slug runs LinkTask on a background thread. "link" with a slug and a
 * TOKEN_PATTERN code shows a confirmation screen whose cancel and go buttons use
 * LinkActivityClickListener; anything else finishes at once. openFilm passes the kept slug, an
 * open target and the handoff token to FilmActivity, and onNewIntent reruns the whole flow for a
 * new link.
 */
package app.garsalio.filmstudio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import tasks.LinkTask;

import app.studio.ui.LinkActivityClickListener;
import app.studio.ui.StudioHosts;
import app.studio.ui.WidgetUtils;

public final class LinkActivity extends Activity {
    public static final int NO_FLAGS = 0;
    public final StudioHosts linkParser = new StudioHosts();
    public String slug;
    public String code;
    public String handoffToken;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); Intent intent = getIntent();
        // Only the filmstudio scheme yields an action; other or missing data gives "", which fails
        // every check below and finishes.
        Uri data = intent.getData(); String action = data != null && "filmstudio".equals(data.getScheme()) ? String.valueOf(data.getHost()) : "";
        // The slug comes from the "slug" extra, not from the URI, and is null when parseSlug
        // rejects it.
        String requestedSlug = intent.getStringExtra("slug"); slug = linkParser.parseSlug(requestedSlug);
        if("settings".equals(action)) { startActivity(new Intent(this, SettingsActivity.class)); finish(); return; }
        if("open".equals(action) && slug != null) {
            String requestedHandoff = intent.getStringExtra("handoff");
            // A handoff that does not match TOKEN_PATTERN is dropped, so openFilm then sends no
            // HANDOFF extra.
            handoffToken = requestedHandoff != null && StudioHosts.TOKEN_PATTERN.matcher(requestedHandoff).matches() ? requestedHandoff : null;
            new Thread(new LinkTask(2, this, slug), "filmstudio-ui").start(); return; }
        code = intent.getStringExtra("code");
        if(!"link".equals(action) || slug == null || code == null || !StudioHosts.TOKEN_PATTERN.matcher(code).matches()) { finish(); return; }
        setContentView(R.layout.activity_link); WidgetUtils.applyPaddingInsets(this, R.id.link_root); WidgetUtils.applyScreenTheme(this, findViewById(R.id.link_root));
        ((TextView) findViewById(R.id.link_where)).setText(linkParser.toHost(slug));
        findViewById(R.id.link_cancel).setOnClickListener(new LinkActivityClickListener(this, 0));
        findViewById(R.id.link_go).setOnClickListener(new LinkActivityClickListener(this, 1));
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode != 41) return;
        // An empty result, as when the request is cancelled, counts as denied.
        boolean allowed = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        findViewById(R.id.link_notif_box).setVisibility(View.GONE); TextView state = findViewById(R.id.link_notif_state); state.setVisibility(View.VISIBLE);
        state.setText(allowed ? "✓ Avisos activados." : "Sin avisos por ahora: puedes activarlos en Ajustes del móvil de FilmStudio.");
        if(allowed) SyncWorker.schedulePeriodic(this);
    }

    /**
     * setIntent comes first so the recreated instance reads the new link in onCreate.
     */
    @Override public final void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); recreate(); }

    public final void openFilm(String seenShootId) {
        Intent intent = FilmActivity.createIntent(this);
        // Null values are left out rather than sent as empty extras.
        if(slug != null) intent.putExtra("app.example.filmstudio.SLUG", slug);
        if(seenShootId != null) intent.putExtra("app.example.filmstudio.OPEN", seenShootId);
        if(handoffToken != null) intent.putExtra("app.example.filmstudio.HANDOFF", handoffToken);
        startActivity(intent); finish();
    }
}
