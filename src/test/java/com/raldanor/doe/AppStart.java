package com.raldanor.doe;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start on this machine, with Robolectric as the Android host: runs MainActivity against
 * the service at -Daqms.url (the stand-in, by default on port 8080), waits for its data, then shows
 * each tab in turn and saves a picture of the screen to target/app-tab-N.png.
 * Run: mvn test -Dtest=AppStart [-Daqms.url=http://127.0.0.1:8080/Service/]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        Communication.baseUrl = System.getProperty("aqms.url", "http://127.0.0.1:8080/Service/");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServedAppTest.idleUntil(() -> MainActivity.Data_aqi.length > 0);
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int tab = 0; tab < 3; tab++) {
            pager.setCurrentItem(tab, false);
            saveScreen(activity.getWindow().getDecorView(), "target/app-tab-" + tab + ".png");
        }
    }

    /**
     * Lays the screen out and draws it into a PNG file.
     */
    static void saveScreen(View view, String file) throws IOException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
