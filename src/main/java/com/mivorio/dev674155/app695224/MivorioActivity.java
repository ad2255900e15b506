/*
 * Drives the shared screen lifecycle. onCreate sets the content through the subclass hook, then
 * either shows the up arrow or hides the action bar. onPostCreate asks for the theme colours, and
 * onResume logs the screen's name and title. Subclasses change this through the boolean and naming
 * hooks, which default to a visible toolbar, no up navigation and the class's simple name. Up
 * navigation, when enabled, finishes the screen rather than starting the parent.
 */
package com.mivorio.dev674155.app695224;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it sets the content through the setContentView() hook, owns the toolbar
 * (title, up navigation to the screen that lists this one, the swatch colour callback) and names
 * the screen for analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";

    /**
     * Tells whether a screen is listed in its parent's R.array.activity_000_classes, so that up
     * navigation has somewhere to go.
     */
    public static class ParentChecker {
        /**
         * Builds full names from the package name: with package "a.b" and entry "C", it matches
         * only a class named "a.b.C"; any other activity type always gives false.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (activity instanceof MivorioActivity) {
                String packagePrefix = activity.getPackageName() + ".";
                for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    if (activity.getClass().getName().equals(packagePrefix + className)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Calls setContentView(int) with the screen's layout; runs before the subclass's onCreate body.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs after super.onCreate and before the action bar is read, so the layout is
        // in place when the toolbar is configured.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Decided once here; isParentReachable is asked again only when an item is
                // selected.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No header image gives a palette swatch here, so -1 asks for the theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Verbose log; the title reads "null" when the screen has none.
        Log.v(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screens inflate their own menu first; the common part has no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean detail) {
        // Activity's default returns true, so the menu is shown with whatever the screen inflated.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as up only when isParentReachable is true; otherwise the item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Finishing returns to the screen below in the back stack, which is not necessarily
            // the listed parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * False by default, which hides the up arrow and leaves the home item unhandled here.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Entries are class names without the package prefix, as ParentChecker expects.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        // Example: a screen class AudioActivity logs "AudioActivity".
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * @param color         the swatch colour, or -1 for none
     * @param toolbarTheme  the toolbar's text colour, or -1 to take it from R.attr.toolbar_theme
     */
    protected void onToolbarSwatchReady(int color, int toolbarTheme) {
    }
}
