// Example, not a test: plays the app and the host (Android, Google's service) around both SDK parts,
// and prints what they did. Robolectric's runner supplies the Android host. Run it as the README says.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.galvera.Galvera.core.ActivityHolder;
import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.download.DownloadCache;
import com.galvera.Galvera.storage.CacheStorage;
import com.ralnevan.sdk.Constants;
import com.ralnevan.sdk.Host;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.c2dm.GoogleCloudConstants;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import pushgateway.PushGateway;

/**
 * The Robolectric runner supplies the Android host, so main runs this class through JUnit rather
 * than calling its methods directly.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) {
        // Going through JUnitCore makes the runner annotation apply, so the Android environment
        // exists even when the class is started as a plain program.
        Result result = new JUnitCore().run(Example.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when every test passed and 1 otherwise, so a script can check
        // the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The push SDK part runs to completion first; the game part then builds its own activity.
        push();
        game();
    }

    private static void push() throws Exception {
        // The gateway is read back for the device's tags after the tag calls, and is stopped at
        // the end.
        PushGateway gateway = PushGateway.start();
        Application app = Host.app();
        RalnevanSDK.start(app, "example-app-key", "123456789012");
        // Each SDK call below is followed by Host.settle before its results are read or the host's
        // services are run.
        Host.settle();
        // The example plays Google's part here: each service request the SDK made is printed, and
        // an answer is sent carrying a registration id built from the request's sender extra,
        // which C2DMessaging fills from SdkData.getSenderId.
        for (Intent request : Host.runServices()) {
            System.out.println("GCM request: " + request.getAction() + " sender=" + request.getStringExtra("sender"));
            // The answer carries the registration-id extra and no error, which sends C2DMReceiver
            // to its registration branch rather than the error or unregistered ones.
            Host.answerGcm(GoogleCloudConstants.Extra.EXTRA_REGISTRATION_ID, "gcm-id-for-" + request.getStringExtra("sender"));
        }
        // The xid is read only after the registration answer has settled.
        String xid = SdkData.getXid(app);
        System.out.println("xid: " + xid);

        RalnevanSDK.addTag(app, "news");
        Host.settle();
        RalnevanSDK.addTag(app, "sports");
        Host.settle();
        // Running the services works the queued tag tasks, so the gateway's tags are read
        // afterwards.
        Host.runServices();
        System.out.println("gateway tags: " + gateway.tags(xid));

        // A push addressed to this app's own package with the C2DM action, which C2DMReceiver
        // passes to DeliveryChannel.handleReceivedMessages; the title and content carry markup and
        // an entity.
        app.sendBroadcast(new Intent(GoogleCloudConstants.Intent.C2DM_INTENT).setPackage(app.getPackageName())
                .putExtra(Constants.RalnevanNotificationsExtra.NOTIFICATION_TITLE, "<b>Big</b> sale &amp; more")
                .putExtra(Constants.RalnevanNotificationsExtra.NOTIFICATION_CONTENT, "Today <i>only</i>")
                .putExtra(Constants.RalnevanNotificationsExtra.NOTIF_ID, "n1")
                .putExtra(Constants.RalnevanNotificationsExtra.NOTIF_ACTION_TYPE, "com.ralnevan.sdk.DEFAULT_NOTIF"));
        Host.settle();
        // The shadow NotificationManager lists what was posted, so the printout shows the title
        // and text as the SDK rendered them.
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());
        }
        gateway.stop();
    }

    private static void game() throws Exception {
        // setup() drives the activity through its creation and resume, so it is live before it is
        // handed over.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fixed ANDROID_ID is stored before DeviceIds is asked for an id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // ActivityHolder is set before the device calls, so code that reads the held activity or
        // context finds one.
        ActivityHolder.setActivity(activity);
        System.out.println("odin id: " + DeviceIds.getOdinId());
        System.out.println("network: " + DeviceInfo.getNetworkType());
        System.out.println("screen diagonal: " + DeviceInfo.getScreenDiagonal());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64x32 PNG is encoded in memory; PNG is lossless, so the quality argument 100 has no
        // effect.
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length equals the body size, so the client reads exactly the PNG bytes.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // The file name logo.png is the cache key in the images dir, checked after the download
        // below.
        new DownloadCache().loadImage("http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png", "logo.png",
                (url, bitmap) -> System.out.println("image: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " from " + url));
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this countdown runs only after the
        // download's background work has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        // Idling the main looper lets work the task posted back to the main thread run before the
        // cached file is checked.
        shadowOf(Looper.getMainLooper()).idle();
        File cached = new File(CacheStorage.getImagesDir(), "logo.png");
        System.out.println("cached file: " + cached + " (" + cached.length() + " bytes)");
        // A delay of 0 stops the server at once.
        server.stop(0);
    }
}
