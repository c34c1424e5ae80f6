/*
 * The start example: the host's part of starting the app, as a phone's launcher and system would.
 * It registers the phone stand-ins filled from stubs/phone/data, starts the server stand-in and points
 * the JVM's HTTP and HTTPS proxies at it, launches StartUpActivity, follows each screen it opens to the main screen,
 * and for each screen prints its visible texts and saves a picture under target/start/. The first
 * launch takes the backup offer; the second shows the Calls tab with two calls picked, a call's
 * details, the Backup tab and My backups.
 * Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.ellario.TestSupport;
import com.ellario.services.ExportPhoneBookContactsService;
import com.ellario.ui.MainActivity;
import com.ellario.ui.calllog.CallLogFragment;
import com.nortevia.contactmanager.lite.R;
import com.nortevia.contactmanager.lite.StartUpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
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
        MainActivity main = (MainActivity) follow(screen);
        show(main);
        backUpFromOffer(main);

        System.out.println("== Second launch");
        main = (MainActivity) launch();
        show(main);
        tour(main);

        System.out.println("== Exit");
        Activity exit = Robolectric.buildActivity(StartUpActivity.class,
                new Intent().putExtra("exit", true)).setup().get();
        System.out.println("StartUpActivity with the exit extra finished: " + exit.isFinishing());
    }

    private void backUpFromOffer(MainActivity main) throws Exception {
        ServiceController<ExportPhoneBookContactsService> export = TestSupport.exportServiceForBinding();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        TestSupport.runExport(export);
        show(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void tour(MainActivity main) throws Exception {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView calls = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallLogFragment) {
                calls = ((CallLogFragment) fragment).getListView();
            }
        }
        ListView list = calls;
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        show(main);
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show(main);
        list.setItemChecked(0, false);
        list.setItemChecked(1, false);
        list.performItemClick(list.getChildAt(0), 0, 0);
        show(follow(main));

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show(main);
        main.findViewById(R.id.myBackUps).performClick();
        show(follow(main));
    }

    private Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity startUp = Robolectric.buildActivity(StartUpActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return follow(startUp);
    }

    /** Starts the screen that the given one opened, as the system would. */
    private Activity follow(Activity from) {
        // Android would resolve the intent and pause the calling screen before the new one
        // resumes. Here the class comes only from the intent's explicit component, and the new
        // screen is run from create to resume while the calling screen's state is left unchanged.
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
