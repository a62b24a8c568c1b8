package com.renromex.buyuangstudio;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content, titles the action bar, offers the Up button
 * when a parent screen is reachable and hands the toolbar's colours to the screen.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Decides the Up button from the screen's parent list: the first entry of the list is the app's
     * home screen, and every other screen of the list can go up to it.
     */
    public static class ParentResolver {
        /**
         * @param activity the screen asking
         * @param navigationStyle the app's navigation style; every style uses the same parent list
         * @return true when the activity is listed and is not the home screen itself
         */
        public boolean canReachParent(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] classes = ((AndromoActivity) activity).getParentClassNamesArray();
            String name = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            for (int i = 1; classes != null && i < classes.length; i++) {
                if (name.equals(prefix + classes[i])) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The content exists once the subclass's onCreate has run, so the toolbar's colours are handed
     * over here: its background, and -1 to let the screen derive the control colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(toolbarThemeId != 0 ? ThemeUtils.getBackgroundColor(this, toolbarThemeId) : -1, -1);
    }

    /** Up returns to the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu that the screen inflated; the base adds no items of its own.
     *
     * @param addBaseItems whether the screen wants the base's items (there are none)
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract void onToolbarSwatchReady(int backgroundColor, int controlColor);
}
