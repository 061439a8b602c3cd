/*
 * onCreate calls the subclass's setContentView() hook before it looks up R.id.toolbar, so the
 * toolbar has to be in that layout. When the toolbar is found it becomes the support action bar,
 * and isParentReachable() decides whether Up is shown. Once every onCreate has run, onPostCreate
 * reports the toolbar's colours to onToolbarSwatchReady, which a subclass may override.
 * ParentChecker gives one way to answer isParentReachable from getParentClassNamesArray().
 */
package com.norbelix.WAMA;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. A subclass supplies its layout through setContentView() and answers
 * the hooks below; this class sets up the layout's toolbar as the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Stays null when isToolbarEnabled() is false or the layout has no R.id.toolbar, and then
     * onPostCreate reports no colours.
     */
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, because the toolbar is looked up in the layout this call
        // sets.
        setContentView();

        if (isToolbarEnabled()) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);

            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
                // getSupportActionBar() is not null here, because setSupportActionBar was just
                // called with a toolbar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The toolbar's colours are handed over only after the subclass's onCreate, because the
     * subclass colours views that its onCreate inflates. A toolbar without a plain colour
     * background passes -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mToolbar != null) {
            Drawable background = mToolbar.getBackground();

            onToolbarSwatchReady(
                    background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
                    ThemeAttrs.getPrimaryColor(mToolbar.getContext()));
        }
    }

    /**
     * Does nothing by default; textColor is whatever ThemeAttrs.getPrimaryColor gives for the
     * toolbar's own context.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Falls back to the activity's own title when no support action bar was set, as when the
     * toolbar is disabled or missing.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * This base adds no menu items of its own, whatever the flag says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addParentItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The ad service is not part of this build, so a delayed ad load has nothing to do here.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * Up navigation is offered only when the activity lists a parent other than itself. Entries
     * are class names relative to the package, as in the activity class list.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String themeName) {
            String self = activity.getClass().getName();

            for (String name : activity.getParentClassNamesArray()) {
                // Each entry is prefixed with the package before the comparison. For an activity
                // com.norbelix.WAMA.Detail, the parents ["Detail"] give false and ["Main"] give
                // true. An empty array also gives false.
                if (!self.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }

            return false;
        }
    }
}
