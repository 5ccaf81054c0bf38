/*
 * Launches the screen named by the screen property on a Host, with the station and tweet servers
 * running and twitter4j's endpoints pointed at local addresses. It lets the screen run for the
 * seconds property, 4 by default, then prints the text of its visible views and of any dialog
 * still showing, and draws the window into a PNG under target. The servers are stopped in finally,
 * so a failing launch still frees their ports.
 */
package com.bribevia.starfmlanka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.StationServer;
import stubs.TweetServer;

/**
 * The start command: launches one screen from its launcher entry on the Host, with the stand-in
 * servers it needs, lets it run a few seconds, prints what it shows and saves a picture of it.
 * Run: mvn -B test -Dtest=StartScreen -Dscreen=Radio120876 (or Facebook53162, Twitter19752).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // The name must be a class in this package; any other name fails in Class.forName.
        String screen = System.getProperty("screen", "Radio120876");
        StationServer stations = new StationServer(18620).start();
        TweetServer tweets = new TweetServer(18640, Paths.get("stubs", "tweets.txt"), 180).start();
        // twitter4j reads these system properties for its endpoints, so they are set before the
        // screen can build a client.
        System.setProperty("twitter4j.restBaseURL", "http://localhost:18640/1.1/");
        System.setProperty("twitter4j.oauth2.tokenURL", "http://localhost:18640/oauth2/token");
        try {
            Host host = new Host();
            // asSubclass makes a name that isn't an Activity fail here rather than inside the
            // launch.
            Activity activity = host.launch(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).get();
            // Long.getLong reads the seconds property; run keeps stepping so background work and
            // delayed tasks get their turn.
            host.run(Long.getLong("seconds", 4) * 1000);
            System.out.println("== " + screen + ": " + activity.getTitle());
            View window = activity.getWindow().getDecorView();
            print(window, "  ");
            // Only the latest dialog is checked, and only if it is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "  ");
            }
            save(window, new File("target", screen + ".png"));
        } finally {
            stations.stop();
            tweets.stop();
        }
    }

    /** Prints the text of each shown view, one line each, as the user reads the screen. */
    private static void print(View view, String indent) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // A web view prints the address it last loaded, since its page has no text views.
            System.out.println(indent + "[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    private static void save(View window, File file) throws Exception {
        // The window is laid out at 480 by 800, the bitmap's size, so the drawing fills the whole
        // picture.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Creates target when it doesn't exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getPath());
    }
}
