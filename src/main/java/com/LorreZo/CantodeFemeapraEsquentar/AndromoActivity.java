/*
 * Shared base for the app's screens. In onCreate each subclass first sets its own layout, and the
 * action bar is then read and configured: it is hidden when the subclass disables the toolbar, and
 * it shows the up arrow only when a parent is reachable and at least one parent class name is
 * listed. Subclasses answer several abstract questions about detail screens, parents, analytics
 * titles and window colour, and this base reads only some of them. Pressing the up arrow finishes
 * the screen instead of starting a parent. ThemeHelper checks the application theme's resource
 * name.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: content view, toolbar with its title and up button, options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // getSupportActionBar returns null when the theme provides no action bar, so nothing is
        // configured in that case.
        if (toolbar != null) {
            if (!isToolbarEnabled()) {
                toolbar.hide();
            }
            // The up button shows only where a parent screen can be reached.
            toolbar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the screen's options menu after it has inflated its own items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShareAction) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow. The screen just finishes, which returns to whatever
        // is below it on the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when ads may be loaded after the screen has shown.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar colours once a colour swatch for the toolbar is known.
     */
    protected void onToolbarSwatchReady(int colorPrimary, int colorPrimaryDark) {
    }

    static class ThemeHelper {
        /**
         * True when the name of the app's theme contains the given name, in any case.
         */
        boolean usesTheme(Activity activity, String themeName) {
            int theme = activity.getApplicationInfo().theme;
            // A zero theme id means the manifest sets no application theme, so the result is false
            // before any lookup. Otherwise both names are lower-cased with Locale.US, so the match
            // ignores case on any device locale: "Dark" matches an entry named AppThemeDark.
            return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase(Locale.US)
                    .contains(themeName.toLowerCase(Locale.US));
        }
    }
}
