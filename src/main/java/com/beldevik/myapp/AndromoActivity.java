package com.beldevik.myapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate installs the screen's layout through the setContentView()
 * hook and its Toolbar as the support action bar before it returns; the colour hook runs after
 * the screen's own onCreate, and the delayed ad load once the screen is resumed.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private boolean delayedAdLoadPosted;

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The screens inflate their controls after super.onCreate, so the colours are handed over
     * only now: the toolbar's background colour (-1 for none) and -1 for the foreground, which
     * the screens then take from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted to the window, so it runs once the screen is shown; only the first resume posts.
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Called by the screens after they have inflated their menu; true lets the menu show.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static Class<?> findParentClass(String[] classNames) {
        if (classNames != null) {
            for (String className : classNames) {
                try {
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // not in this app; try the next one
                }
            }
        }
        return null;
    }

    /**
     * Tells whether a screen has a parent to go Up to: one of its parent class names loads.
     */
    public static class ParentChecker {
        boolean isReachable(Activity activity, String style) {
            return findParentClass(((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }
    }
}
