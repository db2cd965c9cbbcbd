package com.drasavik.videocutter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would (SelfApplication.onCreate, then the launcher LinkActivity) and saves
 * its first screen (the first-run intro) as target/first-screen.png, then presses the intro's Skip as a
 * user would and saves the home screen with its site grid as target/home-screen.png.
 * Not a test: run it with `mvn -q test -Dtest=FirstScreen`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScreen {

    @Test
    public void show() throws Exception {
        LinkActivity activity = Robolectric.buildActivity(LinkActivity.class).setup().get();
        settle();
        View root = activity.getWindow().getDecorView();
        save(root, System.getProperty("screen.out", "target/first-screen.png"));
        View skip = root.findViewById(R.id.onboarding_skip);
        if (skip != null) {
            skip.performClick();
            settle();
        }
        save(root, "target/home-screen.png");
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static void save(View root, String path) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(path).getAbsoluteFile();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screen saved to " + out);
    }
}
