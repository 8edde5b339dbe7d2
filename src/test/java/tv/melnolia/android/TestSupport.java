package tv.melnolia.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import backend.BackendServer;

/** Shared by the tests: the backend replacement as a class rule, and waiting for its answers. */
public final class TestSupport {

    /** A device secret that the backend's data lists as paired. */
    public static final String PAIRED_DEVICE = "demo-device-0001";

    private TestSupport() {
    }

    /** Runs the backend replacement in-process, on the port that server_url names. */
    public static class Backend extends ExternalResource {
        private BackendServer server;
        private HttpServer relay;

        /** Starts the backend, with the app's answer cache emptied. */
        @Override
        protected void before() throws IOException {
            emptyAnswerCache();
            start();
        }

        public void start() throws IOException {
            server = BackendServer.start(BackendServer.DEFAULT_PORT);
        }

        @Override
        protected void after() {
            stop();
        }

        /**
         * Moves the backend one port up, behind a relay on the app's port: each request goes on as
         * gRequest rewrites its path and query, and its answer comes back as gAnswer rewrites it.
         */
        public void relay(UnaryOperator<String> gRequest, BiFunction<String, byte[], byte[]> gAnswer) throws IOException {
            stop();
            int port = BackendServer.DEFAULT_PORT;
            server = BackendServer.start(port + 1);
            relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            relay.createContext("/", exchange -> {
                String request = gRequest.apply(exchange.getRequestURI().toString());
                try (InputStream in = new URL("http://localhost:" + (port + 1) + request).openStream()) {
                    byte[] body = gAnswer.apply(request, in.readAllBytes());
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            relay.start();
        }

        public void stop() {
            if (relay != null) {
                relay.stop(0);
                relay = null;
            }
            if (server != null) {
                server.stop();
                server = null;
            }
        }

        /** Asks the backend directly, as a second client would. */
        public String get(String path) throws IOException {
            URL url = new URL("http://localhost:" + BackendServer.DEFAULT_PORT + path);
            try (InputStream in = url.openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /** Whether a TextView under the view shows exactly this text, e.g. a Crouton message. */
    public static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper's messages while its clock moves on by this much. */
    public static void idle(int gMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gMillis));
    }

    /** AQuery keeps its cache folder across tests: each test starts without earlier answers. */
    public static void emptyAnswerCache() {
        AQUtility.cleanCache(AQUtility.getCacheDir(RuntimeEnvironment.getApplication()), 0, 0);
    }

    /**
     * Network answers reach the paused main looper as posts: run them until the condition holds.
     * The clock moves on with the wait, so timed messages (a Crouton's) end as they would.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            idle(10);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The page that a pager shows now, or null before it has one. */
    public static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        return null;
    }

    public static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
