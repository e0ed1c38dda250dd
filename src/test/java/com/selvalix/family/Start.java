/*
 * Drives the launcher to its first real screen and records that screen as text and as an image,
 * replacing the base class's server setup with its own. Native graphics mode is what makes
 * root.draw put real pixels into the bitmap.
 */
package com.selvalix.family;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the launcher against the server stand-in at the OTA address, run until it
 * shows its first screen, which is printed with its visible text and saved to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ServerTest {

    @Override
    public void startServer() throws java.io.IOException {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        int port = java.net.URI.create(app.getString(R.string.OTA_URL)).getPort();
        server = new server.FamilyServer(port);
        server.start();
    }

    @Test
    public void start() throws Exception {
        // The splash activity is built only so that it starts the next one; that intent names the
        // screen to record.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent intent = nextActivity();
        // Robolectric does not open started activities itself, so this one is built by hand.
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        waitFor(() -> true);
        View root = screen.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("First screen: " + screen.getClass().getSimpleName() + "\nVisible text:" + text);
        // The decor view must be laid out by now, because createBitmap throws
        // IllegalArgumentException for a zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // Quality 100 has no effect on PNG, which is lossless. The target folder must already
            // exist or FileOutputStream throws.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * Walks depth-first in child order, so texts come out in layout order. isShown also drops
     * views under a hidden ancestor, and empty texts are skipped.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
