package com.almevio.txt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the {@link #setContentView()} hook,
 * makes the support Toolbar the action bar, and takes Up to the parent the screen names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        else {
            setTitle(titleId);
        }
    }

    /**
     * The screens hand over their inflated menu here. The base has no items of its own, so
     * withBaseItems changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up starts the parent screen again on top of its task and closes this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** There is no ad network, so nothing calls this. */
    public void onDelayedAdLoad() {
    }

    /** There is no toolbar image to take colours from, so nothing calls this. */
    protected void onToolbarSwatchReady(int rgb, int titleRgb) {
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    /** Tells whether a screen's parent, the first of its parent class names, can be opened. */
    public static class NavigationHelper {

        /** style names the navigation style; only "material" is used and it does not change the answer. */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();

            if ((parents == null) || (parents.length == 0) || (parents[0] == null) || parents[0].isEmpty()) {
                return false;
            }

            try {
                return Class.forName(parents[0]) != activity.getClass();
            }
            catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
