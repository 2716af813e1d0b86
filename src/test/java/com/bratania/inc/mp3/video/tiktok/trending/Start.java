/*
 * Launches the app through Host, prints each entry of the home screen's screens list to standard
 * output, and renders the whole window into target/home.png. NATIVE graphics mode lets draw
 * produce real pixels in the test JVM.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host: launches the home screen, prints the titles it lists and saves a
 * screenshot to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity home = Host.launch().get();
        ListView list = (ListView) home.findViewById(R.id.screens);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
        }
        View root = home.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at a fixed 480 by 800, matching the
        // bitmap, so that draw has a size. The target folder must already exist, or
        // FileOutputStream throws.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
