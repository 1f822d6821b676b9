package com.lorroto.suara.knalpot.motor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens. onCreate sets the screen's content view and its action bar, so a screen
 * can set the title and look up its views right after super.onCreate. Once the screen's own
 * onCreate has run, onToolbarSwatchReady gets the bar's colour and onDelayedAdLoad follows from the
 * message queue. Up leads to the first class of getParentClassNamesArray that exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that Up may lead to, the first that exists is taken. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes Up by closing itself. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * swatchColor is the bar's colour, -1 for none. contrastColor is the colour to draw on it, -1
     * for the one the toolbar theme gives.
     */
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
    }

    /** Called once from the message queue after the screen has been created. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (this.isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(this.isDetailActivity() || this.isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        this.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                AndromoActivity.this.onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        this.setTitle(titleResId);
    }

    /**
     * The screens call this last from onCreateOptionsMenu(Menu), with the menu they filled and
     * addItems false. The base has no items of its own to add, so the menu stays as they made it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        Class<?> parent = this.isDetailActivity() ? null : ParentNavigation.findParent(this);
        if (parent != null) {
            Intent intent = new Intent(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(intent);
        }
        this.finish();
        return true;
    }

    /** Whether a screen has a parent to go Up to. */
    public static class ParentNavigation {
        /** style names the look of the Up navigation; "material" is the only one. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not in this build; the next name may be.
                }
            }
            return null;
        }
    }
}
