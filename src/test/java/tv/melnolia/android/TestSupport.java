package tv.melnolia.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Shared by the tests: the backend replacement as a class rule, and waiting for its answers. */
public final class TestSupport {

    /** A device secret that the backend's data lists as paired. */
    public static final String PAIRED_DEVICE = "demo-device-0001";

    private TestSupport() {
    }

    /** Runs the backend replacement in-process, on the port that server_url names. */
    public static ExternalResource backend() {
        return new ExternalResource() {
            private BackendServer server;

            @Override
            protected void before() throws Exception {
                server = BackendServer.start(BackendServer.DEFAULT_PORT);
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /** Network answers reach the paused main looper as posts: run them until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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

    public static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
