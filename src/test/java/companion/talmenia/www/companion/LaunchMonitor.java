/*
 * Runs the app's start-up in Robolectric: shadows report Bluetooth LE and an enabled adapter,
 * Monitor is built through its full lifecycle, queued main-thread work is run, and the window's
 * decor view is drawn into a bitmap saved as a PNG.
 */
package companion.talmenia.www.companion;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: a phone with Bluetooth LE, its adapter on, builds Monitor and writes a picture of
 * its screen to target/monitor.png. Run by: mvn -B -q test -Dtest=LaunchMonitor
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchMonitor {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both are set before the activity is built, so Monitor sees them from its first lifecycle
        // call.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Monitor monitor = Robolectric.buildActivity(Monitor.class).setup().get();
        // Runs work posted to the main looper during start-up so that it shows in the picture.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = monitor.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the 360×640 dp xhdpi
        // screen the qualifiers set.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the working directory the test runs in.
        File picture = new File("target/monitor.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Monitor started; its screen is in " + picture.getAbsolutePath());
    }
}
