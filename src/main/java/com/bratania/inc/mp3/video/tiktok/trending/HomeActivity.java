/*
 * Builds the home list from two string arrays and starts the activity whose class name sits at the
 * tapped position; the remaining overrides answer the base activity's hooks with fixed values.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Home screen: lists the app's screens by title and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
        // home_screen_classes and home_screen_titles are parallel: position i shows title i and
        // opens class i, so both arrays need the same order and length.
        final String[] classes = getResources().getStringArray(R.array.home_screen_classes);
        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Class names are resolved by reflection at tap time; a name that is not a
                    // class in the app becomes an IllegalStateException on the main thread.
                    startActivity(new Intent(HomeActivity.this, Class.forName(classes[position])));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics gets the app name as this screen's title.
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Empty, in line with isParentReachable returning false: home has no parent screen.
        return new String[0];
    }
}
