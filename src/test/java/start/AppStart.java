/*
 * Launches the app under Robolectric against a management server and a payment host started on
 * free local ports. It opens the launcher screen or, when start.uri is set, the payment screen
 * with a view intent of that URI. After letting the main looper run, it prints the visible texts
 * and saves a PNG of the window. A screen class missing from the build ends the run early without
 * failing, and printTexts walks the view tree depth first.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app in Robolectric. mvn -B test -Dtest=AppStart [-Dstart.uri=fpispkpn://default?...]
 * The Application starts, then the launcher (or, with a fpispkpn:// URI, the payment screen with that
 * intent); the main looper runs for a while, the visible texts are printed and a PNG is saved to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Port 0 lets each server take any free port; the chosen ports reach the app through
        // system properties set before the Application is fetched.
        standin.ManagementServer tms = standin.ManagementServer.start(0);
        standin.PaymentHost van = standin.PaymentHost.start(0);
        System.setProperty("win4pos.api.url", tms.url());
        System.setProperty("win4pos.van.host", "127.0.0.1");
        System.setProperty("win4pos.van.port", String.valueOf(van.port()));
        System.out.println("START: management server " + tms.url() + ", payment host 127.0.0.1:" + van.port());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("START: application " + app.getClass().getName() + " created");
        String uri = System.getProperty("start.uri", "");
        // An empty start.uri opens WIN4POS_SET with a MAIN/LAUNCHER intent; any other value opens
        // WIN4POS_PAY with ACTION_VIEW on that URI.
        String screen = uri.isEmpty() ? "com.briberel.win4pos.WIN4POS_SET" : "com.briberel.win4pos.WIN4POS_PAY";
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(screen).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("START: reached the Application only; " + screen + " is not in the build yet");
            return;
        }
        Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setClassName(app, screen);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs 30 rounds of 100 ms of main-looper time plus a 50 ms sleep, which is 3 s of looper
        // time and about 1.5 s of wall time for background work to post its results.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("START: reached " + activity.getClass().getName());
        printTexts(root);
        // 1080 by 1920 pixels matches the configured w1080dp-h1920dp at mdpi, where one dp is one
        // pixel.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START: screenshot " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with all its children, so texts inside
        // hidden or gone views are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("TEXT: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
