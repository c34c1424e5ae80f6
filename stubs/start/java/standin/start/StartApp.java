/*
 * The start example: the host's part of starting the app, as a phone's launcher and system would.
 * It registers the phone stand-ins filled from stubs/phone/data, starts the server stand-in and points
 * the JVM's HTTP proxy at it, launches StartUpActivity, follows each screen it opens to the main screen,
 * and for each screen prints its visible texts and saves a picture under target/start/.
 * Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ellario.TestSupport;
import com.nortevia.contactmanager.lite.R;
import com.nortevia.contactmanager.lite.StartUpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private StandInServer server;
    private int shot;

    @Test
    public void start() throws Exception {
        TestSupport.freshPhone();
        server = TestSupport.startServer(Paths.get("stubs/server/data"));

        System.out.println("== First launch");
        Activity screen = launch();
        show(screen);
        screen.findViewById(R.id.btnContinue).performClick();
        show(follow(screen));

        System.out.println("== Second launch");
        show(launch());

        System.out.println("== Exit");
        Activity exit = Robolectric.buildActivity(StartUpActivity.class,
                new Intent().putExtra("exit", true)).setup().get();
        System.out.println("StartUpActivity with the exit extra finished: " + exit.isFinishing());
    }

    private Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity startUp = Robolectric.buildActivity(StartUpActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return follow(startUp);
    }

    /** Starts the screen that the given one opened, as the system would. */
    private Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            TestSupport.waitFor(() -> true);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + (++shot) + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " " + TestSupport.texts(root) + " -> " + file);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog " + TestSupport.texts(dialog.getWindow().getDecorView()));
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }
}
