/*
 * Runs the whole app start once under Robolectric with native graphics, set up by system
 * properties, and reports the screen it ends on as text and as a PNG.
 */
package com.lorleto.smartlock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric as its host: `mvn -q test -Dtest=StartApp [-Ddata=file.json]
 * [-Dlogin=mobile:password]` (credentials saved as by an earlier login). It starts the
 * cloud stand-in, runs the app from Launcher, then prints the screen reached and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.setUp(System.getProperty("data"));
        String login = System.getProperty("login");
        if (login != null) {
            // login is split on ':' into mobile and password; a value without a colon throws.
            TestSupport.saveLogin(login.split(":")[0], login.split(":")[1]);
        }
        // Follows each activity Launcher asks for, waiting up to 5 seconds per step.
        Activity activity = TestSupport.launch(5000);
        TestSupport.settle();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + texts);
        // Bitmap.createBitmap rejects zero sizes, so an unmeasured root still yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does under Maven.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TestSupport.tearDown();
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not VISIBLE hides its whole subtree from the text; texts are gathered
        // depth first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
