// The start: runs MainActivity in its host, Robolectric, playing Android's part (see the class comment).
package hoststubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dranolio.quicksongeditor.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Android's part for the app in its host, Robolectric. It registers the host
 * stand-ins (the MediaStore provider indexing the folder -Dsongs, the microphone), creates
 * MainActivity through its lifecycle, runs the main looper, prints the title of the screen shown
 * and writes a PNG of the window to -Dpng. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SilentMicrophone.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MediaStoreStandIn.install(new File(System.getProperty("songs", ".")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
