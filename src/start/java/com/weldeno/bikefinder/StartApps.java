/*
 * Launches the phone and watch apps under Robolectric at phone-sized and watch-sized screens and
 * records what each one shows. show draws the activity's whole window into a bitmap and saves it
 * as target/<name>.png. printTexts then walks the same view tree and prints every visible,
 * non-empty text. The watch run first serves the feed folder through a local proxy, sets the
 * location and permission, and pairs a phone whose sent messages are echoed back. It then waits
 * until the watch's pager appears before taking the picture.
 */
package com.weldeno.bikefinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.PairedDevice;
import com.weldeno.bikefinder.mobile.MainActivity;
import com.weldeno.bikefinder.mobile.services.BikeFinderWearListener;
import com.weldeno.bikefinder.wear.FindBikeActivity;

import feedserver.FeedServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the phone app's MainActivity and the watch app's FindBikeActivity under
 * Robolectric as the launcher would, saves a PNG of each screen under target/ and prints the texts
 * shown. The host's part only: the device's location (New York), a granted location permission,
 * the sample feed in src/start/feeds served by the feed stand-in, and the watch paired through the
 * Play services stand-in with this build's own phone side. Run: mvn test -Dtest=StartApps
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApps {
    /**
     * Needs a laid-out window: the bitmap takes the decor view's current width and height, so this
     * must run after setup() and idling.
     */
    private static void show(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality value, so 100 only satisfies the signature.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " screen (" + file + ")");
        printTexts(screen);
    }

    /**
     * Depth-first walk that prunes at any view that is not VISIBLE or has no on-screen rectangle,
     * so texts inside hidden or clipped-away subtrees are never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phone() throws Exception {
        // The phone app asks for location on launch, so the permission is granted first.
        Apps.grantLocation();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Apps.launcher()).setup().get();
        // One idle lets the posts queued during setup run before the screen is drawn.
        Apps.idle();
        show(activity, "phone");
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void watch() throws Exception {
        // Every HTTP request from the app goes through the proxy and is answered from files under
        // this folder.
        FeedServer server = Apps.feeds(new File("src/start/feeds"));
        try {
            Apps.grantLocation();
            Apps.setLocation(40.7128, -74.006);
            // Clears pairing and sent messages left by any earlier run in the same JVM.
            PairedDevice.reset();
            PairedDevice.pair("phone", "find_stations", "receive_notifications", "dismiss_notifications");
            // The paired phone is this build's own phone side: what the watch sends reaches it.
            PairedDevice.setSentListener(event -> PairedDevice.send(event.getPath(), event.getData()));
            // Creates the phone-side listener so that messages echoed back by the paired phone
            // have a receiver.
            Robolectric.buildService(BikeFinderWearListener.class).create();
            FindBikeActivity activity = Robolectric.buildActivity(FindBikeActivity.class, Apps.launcher()).setup().get();
            View pager = activity.findViewById(R.id.pager);
            // The pager only turns visible once stations have arrived from the phone side.
            Apps.waitUntil(() -> pager.getVisibility() == View.VISIBLE);
            // Two more seconds of main-looper time let delayed posts and animations settle before
            // the screenshot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            show(activity, "watch");
        } finally {
            // In finally, so the proxy is stopped even when the activity or a wait throws.
            server.stop();
        }
    }
}
