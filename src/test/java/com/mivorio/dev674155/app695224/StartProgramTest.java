/*
 * Launches one activity under Robolectric and drives everything it starts. A local HTTP server is
 * set as the JVM's HTTP proxy, so outgoing plain-HTTP requests get canned answers. Services the
 * activity binds to or starts are built by hand and driven in a fixed number of looper rounds.
 * Then the window is laid out at 480x800, its visible texts are printed and a PNG is drawn from
 * it. The only pass/fail check is that some text is visible.
 */
package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the manifest's launcher activity, or the screen named by
 * -Dscreen=ClassName, prints the texts it shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgramTest {
    @Test
    @SuppressWarnings("unchecked")
    public void startsAndShowsItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String packageName = app.getPackageName();
        // When the screen property is set, the launcher intent keeps its action and flags but gets
        // a new component: for example, -Dscreen=Html65279 targets
        // com.mivorio.dev674155.app695224.Html65279.
        String screen = System.getProperty("screen");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(packageName);
        if (screen != null && !screen.isEmpty()) {
            intent.setClassName(packageName, packageName + "." + screen);
        }
        // The run's stand-in for the playlists' remote servers (the *.example hosts), reached
        // through the HTTP proxy setting: a remote list, a stream's status page and the tones.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The answer is chosen by path suffix. A path ending in .m3u gets a one-entry playlist,
        // and a path ending in 7.html gets a status page whose body holds seven comma-separated
        // fields. Every other path gets 4000 zero bytes with status 200.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:90,Mivorio - Dusk tone\ndusk_tone.wav\n".getBytes("UTF-8")
                    : path.endsWith("7.html") ? "<html><body>12,1,40,100,9,128,Evening news</body></html>".getBytes("UTF-8")
                    : new byte[4000];
            // The declared length equals the body length, so the exchange is complete after the
            // single write. Closing the body stream in the try block ends the response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Binding to port 0 picked a free port, which is read back here. These properties are
        // JVM-wide, so the finally block clears them and stops the server even when run throws;
        // otherwise later tests in the same JVM would send requests to a dead proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            run(app, packageName, intent);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Application app, String packageName, Intent intent) throws Exception {
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The host's part: binds reach the real services, and started intents are handed to them.
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        // Each bind intent is registered with the shadow application together with the IBinder
        // from the real service's onBind. The services are therefore created before the activity
        // exists, and bindService calls made during setup reach them.
        List<Intent> binds = Arrays.asList(new Intent(packageName + ".audio.action.START", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class));
        for (Intent bind : binds) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    service(services, bind.getComponent().getClassName()).get().onBind(bind));
        }
        // setup() runs create, start, postCreate and resume, and visible() attaches the window, so
        // the decor view exists for the layout below.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().visible().get();
        // Each of the 50 rounds idles the main looper and hands at most one started-service intent
        // to its service, with the round number as startId. If more than 50 starts are queued, the
        // rest are never delivered.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // Started intents that filterEquals a bind intent (same action, data, type, component
            // and categories; extras are ignored) are not passed to startCommand.
            if (started != null && binds.stream().noneMatch(started::filterEquals)) {
                ServiceController<? extends Service> service = service(services, started.getComponent().getClassName());
                service.withIntent(started).startCommand(0, round);
                if (service.get() instanceof IntentService) {
                    // An IntentService handles its intents on its own looper, read from the
                    // private mServiceLooper field; idling that looper runs the queued
                    // onHandleIntent work before the next round.
                    shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
                }
            }
        }

        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out explicitly at exactly 480x800, so the traversal
        // and the drawing below work on a known size that matches the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + activityClass.getSimpleName() + " shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        File png = new File("target/screenshot-" + activityClass.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertFalse(texts.isEmpty());
    }

    /**
     * Controllers are cached by class name, so a bind and a later start reach the same service
     * instance, and create() runs only once per class. An unknown class name fails the test with
     * an AssertionError.
     */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(Map<String, ServiceController<? extends Service>> services,
                                                               String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Walks the tree depth-first in pre-order, parent text before child texts. An INVISIBLE or
     * GONE view is skipped together with its whole subtree. TextView subclasses such as buttons
     * count, and empty texts are left out.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
