/*
 * Shared Robolectric helpers for the app's tests. freshPhone must run first in each test: it
 * routes all app traffic through local proxy settings and resets state. startServer then points
 * those proxy ports at the server from StandInServer.start. waitFor and waitForBackground drive
 * the main looper while AsyncTasks run on real pool threads, and the service helpers replay the
 * intents the app queued so tests can start services as the system would.
 */
package com.ellario;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellario.data.ApplicationData;
import com.ellario.services.ExportPhoneBookContactsService;
import com.nortevia.contactmanager.lite.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import standin.phone.PhoneStandIns;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the host does around the app in every test: a fresh app state and a filled phone. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Drops the app's shared state and registers the phone stand-ins filled from the seed file. The app's
     * requests go to a closed port on this machine unless a test starts the server stand-in.
     */
    public static void freshPhone() throws Exception {
        // These system proxy properties redirect every HttpURLConnection the app opens, whatever
        // host its URLs name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        ApplicationData.setSharedInstance(null);
        PhoneStandIns.installSeeded();
    }

    /** Starts the server stand-in on this machine and points the app's http and https requests at it. */
    public static StandInServer startServer(Path data) {
        StandInServer server = StandInServer.start(0, data);
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // HTTPS goes through the server's separate tunnel port, and HTTPS connections created
        // after this call take their sockets from the server's SSL context. The proxy host still
        // comes from freshPhone, which must therefore run first.
        System.setProperty("https.proxyPort", String.valueOf(server.getTunnelPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getSslContext().getSocketFactory());
        return server;
    }

    /** Lets the app's requests sent on the thread pool come back and be handled. */
    public static void waitForBackground() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Equal counts mean no submitted task is still queued or running. The second call then
        // idles the looper once more, so onPostExecute work posted as the last task finished gets
        // run.
        waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
        waitFor(() -> true);
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 30 s. Because the looper is idled before each check, waitFor(() -> true)
        // amounts to a single looper run, which the tests use to flush posted work.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached in 30 s");
    }

    /** Starts, as the system would, every service the app asked for since the last call. */
    @SuppressWarnings("unchecked")
    public static List<Service> runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> started = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent it returns, so across calls every queued start
        // is run only once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // startCommand(0, 1) passes no flags and start id 1 to onStartCommand.
            started.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
        }
        return started;
    }

    /** The texts of the visible TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden parent drops its whole subtree, and empty TextViews are skipped; Buttons count
        // as TextViews.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The export service instance the system would hand to both startService and bindService. */
    public static ServiceController<ExportPhoneBookContactsService> exportServiceForBinding() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ExportPhoneBookContactsService> service = Robolectric.buildService(ExportPhoneBookContactsService.class);
        // Registering this binder first makes the app's bindService connect to the same instance
        // that startExport later starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ExportPhoneBookContactsService.class),
                new ComponentName(app, ExportPhoneBookContactsService.class), service.get().onBind(null));
        return service;
    }

    /** Starts the export as the system would, once for the app's startService and bindService. */
    public static void startExport(ServiceController<ExportPhoneBookContactsService> service) {
        Application app = RuntimeEnvironment.getApplication();
        // Two queued intents are expected, from startService and then bindService; only the first
        // is delivered to the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ExportPhoneBookContactsService.class.getName(), started.getComponent().getClassName());
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals(ExportPhoneBookContactsService.class.getName(), bound.getComponent().getClassName());
        service.withIntent(started).create().startCommand(0, 1);
    }

    /** Starts the export and waits for the alert that ends it. */
    public static void runExport(ServiceController<ExportPhoneBookContactsService> service) {
        startExport(service);
        // The initial-backup alert may still be the latest one while the export runs, so it is
        // excluded; the wait ends at any other showing alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !RuntimeEnvironment.getApplication().getString(R.string.alert_body_initial_backup).equals(latestAlertMessage()));
    }

    /** The message of the latest alert dialog. */
    public static String latestAlertMessage() {
        // String.valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
