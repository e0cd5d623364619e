/*
 * Lets the user choose a studio by typing the first part of its host name or tapping a saved
 * entry. onResume rebuilds the saved list each time the screen returns, marking the current studio
 * and the linked ones. tryOpen validates the typed text and hands the slug to a LinkTask on a
 * background thread. open records the slug as current, refreshes widgets, starts FilmActivity and
 * closes this screen.
 */
package app.garsalio.filmstudio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import tasks.LinkTask;

import app.studio.ui.Studio;
import app.studio.ui.StudioHosts;
import app.studio.ui.StudioStore;
import app.studio.ui.WidgetUtils;

import java.util.ArrayList;

public final class StudioActivity extends Activity {
    public static final int NO_FLAGS = 0;
    public final StudioHosts hosts = new StudioHosts();
    public EditText input;
    public TextView error;
    public Button openButton;

    @Override
    public final void onCreate(Bundle saved) {
        // The theme is applied before super.onCreate and setContentView so it is already in effect
        // when the layout inflates.
        WidgetUtils.applyActivityTheme(this);
        super.onCreate(saved);
        setContentView(R.layout.activity_studio);
        WidgetUtils.applyPaddingInsets(this, R.id.studio_root);
        WidgetUtils.applyScreenTheme(this, findViewById(R.id.studio_root));
        input = findViewById(R.id.studio_input);
        error = findViewById(R.id.studio_error);
        openButton = findViewById(R.id.studio_open);
        ((TextView) findViewById(R.id.studio_suffix)).setText(".estudios.example");
        openButton.setOnClickListener(v -> tryOpen());
        // Returns true for every editor action, so the keyboard's action key is consumed; it
        // attempts an open unless a check is already running (the open button is disabled then).
        input.setOnEditorActionListener((textView, action, event) -> {
            if (openButton.isEnabled()) tryOpen();
            return true;
        });
        findViewById(R.id.studio_motion).setOnClickListener(v -> startActivity(new Intent(this, MotionActivity.class)));
        findViewById(R.id.studio_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    @Override
    public final void onResume() {
        super.onResume();
        StudioStore store = new StudioStore(this);
        ArrayList<Studio> studios = store.all();
        LinearLayout list = findViewById(R.id.studio_list);
        // onResume runs on every return to this screen, so old rows are cleared first; without
        // this each resume would append a duplicate set.
        list.removeAllViews();
        findViewById(R.id.studio_saved_head).setVisibility(studios.isEmpty() ? View.GONE : View.VISIBLE);
        String current = ((SharedPreferences) store.b).getString("current", "");
        // A stored slug with no matching saved studio becomes null, so the equals check below is
        // false for every row and none is labelled as current.
        if (store.find(current) == null) {
            current = null;
        }
        for (Studio studio : studios) {
            // Inflated with attachToRoot false so the row gets the list's layout params but is
            // added only by the explicit addView below.
            View row = LayoutInflater.from(this).inflate(R.layout.item_studio, list, false);
            ((TextView) row.findViewById(R.id.item_name)).setText(
                    studio.displayName() + (studio.slug.equals(current) ? " \u00b7 actual" : ""));
            ((TextView) row.findViewById(R.id.item_sub)).setText(hosts.toHost(studio.slug)
                    + (store.isLinked(studio.slug) ? " \u00b7 widgets y avisos activados" : ""));
            row.findViewById(R.id.item_open).setOnClickListener(v -> open(studio.slug));
            row.setContentDescription("Abrir " + studio.displayName());
            row.setOnClickListener(v -> open(studio.slug));
            list.addView(row);
            WidgetUtils.applyViewTheme(this, row);
        }
    }

    public final void open(String slug) {
        // Saved with apply, which writes asynchronously; updateAllWidgets then refreshes the
        // widgets.
        getApplicationContext().getSharedPreferences("fs_store", MODE_PRIVATE).edit().putString("current", slug).apply();
        WidgetUtils.updateAllWidgets(this);
        Intent intent = FilmActivity.createIntent(this).putExtra("app.example.filmstudio.SLUG", slug);
        startActivity(intent);
        // finish removes the picker from the back stack, so Back from the film screen does not
        // return here.
        finish();
    }

    public final void showError(String message) {
        error.setText(message);
        // An empty message hides the error view, and only non-empty messages are announced;
        // tryOpen relies on this by passing "" to clear an earlier error.
        error.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        if (!message.isEmpty()) {
            error.announceForAccessibility(message);
        }
    }

    public final void tryOpen() {
        String raw = input.getText().toString();
        String slug = hosts.parseSlug(raw);
        if (slug == null) {
            showError("Escribe solo la primera parte de la dirección, por ejemplo «miestudio» si entras en miestudio.estudios.example.");
            return;
        }
        openButton.setEnabled(false);
        openButton.setText(R.string.checking);
        showError("");
        // The check runs off the UI thread, and the button stays disabled with the checking label
        // until that work changes it.
        new Thread(new LinkTask(5, this, slug), "filmstudio-ui").start();
    }
}
