package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content, gives it the themed toolbar, and takes Up to
 * the parent screen named in the screen's parent class names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // No ad consent or SDK to wait for: ads may load once the screen has finished onCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Called once ads may be loaded; screens with a content ad load it again here. */
    public void onDelayedAdLoad() {
    }

    /** A swatch colour and its text colour for the screen's controls; -1 means no colour. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The screens register their own receivers, which no other app may reach. */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }

    /** Tells whether one of a screen's parent classes is an activity of this app. */
    public static class ParentChecker {

        private Boolean reachable;

        public boolean isParentReachable(AndromoActivity activity, String dashboardType) {
            if (reachable == null) {
                reachable = findParent(activity) != null;
            }
            return reachable;
        }

        static Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return Class.forName(name);
                } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                    // Not an activity of this app: try the next name.
                }
            }
            return null;
        }
    }
}
