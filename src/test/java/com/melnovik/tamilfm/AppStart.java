package com.melnovik.tamilfm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (not run by the plain test command): points the backend at the stub server
 * (java stubs/StubServer.java 8089), launches SplashScreenActivity and does the host's part,
 * writing a PNG of each screen shown to target/screens/ and printing its visible texts. On the
 * terms screen it taps "I accept", as the person at the phone would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @BeforeClass
    public static void pointAtStubServer() {
        // A value already given on the command line wins; otherwise the stub server on port 8089
        // is used.
        if (System.getProperty("API_BASE_URL") == null) System.setProperty("API_BASE_URL", "http://127.0.0.1:8089/");
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch(SplashScreenActivity.class, null);
        Activity shown = null;
        int n = 0;
        // At most 20 rounds of 500 ms, so the walk gives up after about 10 s plus each new
        // screen's extra wait.
        for (int i = 0; i < 20; i++) {
            host.settle(500);
            Activity top = host.top();
            // Each new top screen is pictured once; the same screen is skipped on later rounds.
            if (top == null || top == shown) continue;
            shown = top;
            // Gives the new screen 1.5 s to load its content before it is drawn.
            host.settle(1500);
            show(top, ++n);
            // Tapping accept leads back through the splash to the player, which ends the walk.
            if (top instanceof TosActivity) top.findViewById(R.id.iaccept).performClick();
            if (top instanceof FMMainActivity) break;
        }
    }

    private static void show(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        texts(root);
    }

    private static void texts(View view) {
        // Only visible views are listed, depth first, skipping empty texts.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
