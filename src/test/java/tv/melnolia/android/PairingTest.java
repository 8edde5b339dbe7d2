/*
 * Drives PairingActivity against the per-test backend, by code and by login (the login tests run
 * under the mcc999 qualifier). Each submit or login first destroys any previous screen, then fills
 * a field and clicks the submit button. assertPairedAndMainStarted checks that the secret the app
 * stored is registered at the backend, that the button is locked as "Paired", and that
 * MainActivity was started. assertRefused waits for the message, then checks that the button is
 * back to "Pair" and that no secret is stored. The activity field tracks the screen these helpers
 * inspect.
 */
package tv.melnolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.melnolia.android.TestSupport.showsText;
import static tv.melnolia.android.TestSupport.waitUntil;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import tv.melnolia.android.activity.MainActivity;
import tv.melnolia.android.activity.PairingActivity;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    private ActivityController<PairingActivity> controller;
    private PairingActivity activity;

    /** Leaving a screen ends its messages (BaseActivity), so the next screen's show at once. */
    @After
    public void leaveScreen() {
        // Clearing controller means a second call, from open followed by @After, destroys nothing
        // twice.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private PairingActivity open() {
        // Tearing down first gives every submit and login a fresh screen.
        leaveScreen();
        controller = Robolectric.buildActivity(PairingActivity.class).setup();
        return controller.get();
    }

    private Button submit(int gEditId, String gText) {
        return submit(gEditId, gText, open());
    }

    private Button submit(int gEditId, String gText, PairingActivity gActivity) {
        // Recorded so the assertion helpers inspect the screen that was just used.
        activity = gActivity;
        ((EditText) activity.findViewById(gEditId)).setText(gText);
        Button button = activity.findViewById(R.id.submit_button);
        button.performClick();
        return button;
    }

    private Button login(String gName, String gPass) {
        activity = open();
        ((EditText) activity.findViewById(R.id.name_edit)).setText(gName);
        return submit(R.id.pass_edit, gPass, activity);
    }

    private void assertPairedAndMainStarted(Button gButton) throws Exception {
        String secret = MyApplication.getInstance().getConf().getSecurePairingCode();
        // The backend is asked with the secret the app stored, not the code the test typed.
        assertEquals("true", backend.get("/py/data/isregistered/?code=" + secret + "&v=ma"));
        assertEquals("Paired", gButton.getText().toString());
        assertFalse(gButton.isEnabled());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void assertRefused(Button gButton, String gMessage) {
        waitUntil(gMessage, () -> showsText(activity.getWindow().getDecorView(), gMessage));
        assertEquals("Pair", gButton.getText().toString());
        assertTrue(gButton.isEnabled());
        assertNull(MyApplication.getInstance().getConf().getSecurePairingCode());
    }

    @Test
    public void pairByCodeStoresTheSentSecretAndOpensMain() throws Exception {
        AtomicInteger sent = new AtomicInteger();
        // Counts pairing requests while passing every request unchanged.
        backend.relay(request -> {
            if (request.startsWith("/py/data/pairdevice/")) {
                sent.incrementAndGet();
            }
            return request;
        }, (request, body) -> body);
        Button button = submit(R.id.code_edit, "4711");
        // While the request is out the button shows "Pairing…" and is disabled.
        assertEquals("Pairing…", button.getText().toString());
        assertFalse(button.isEnabled());
        // Done on the keyboard while the code is on its way sends nothing more.
        ((EditText) activity.findViewById(R.id.code_edit)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        waitUntil("pairing", () -> MyApplication.getInstance().getConf().getSecurePairingCode() != null);
        assertPairedAndMainStarted(button);
        // Exactly one pairing request went out despite the extra Done action.
        assertEquals(1, sent.get());
    }

    @Test
    public void codeFlowRefusesUnknownAndEmptyCodesAndReportsServerDown() {
        assertRefused(submit(R.id.code_edit, "0000"), "This code is not valid.");

        // No request: the button never leaves its normal state.
        assertTrue(submit(R.id.code_edit, "").isEnabled());
        waitUntil("the empty code message", () -> showsText(activity.getWindow().getDecorView(), "Please type your code."));

        // With the backend down the refusal names the unreachable server.
        backend.stop();
        assertRefused(submit(R.id.code_edit, "4711"), "The server cannot be reached.");
    }

    @Test
    public void anAnswerThatCameWhileAwayShowsAtTheNextReturnOnly() throws Exception {
        String invalid = "This code is not valid.";
        Button button = submit(R.id.code_edit, "1234");
        controller.pause().stop();
        // The answer comes while the screen is away.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            TestSupport.idle(10);
        }
        // The answer is shown on return, then is gone after 10 s of idling.
        controller.restart().resume();
        assertRefused(button, invalid);
        TestSupport.idle(10000);
        assertFalse(showsText(activity.getWindow().getDecorView(), invalid));

        // A later away-and-back does not show the same answer again.
        controller.pause().stop().restart().resume();
        TestSupport.idle(1000);
        assertFalse(showsText(activity.getWindow().getDecorView(), invalid));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void pairByLoginStoresTheSentSecretAndOpensMain() throws Exception {
        Button button = login("demo", "demo1234");

        waitUntil("pairing", () -> MyApplication.getInstance().getConf().getSecurePairingCode() != null);
        assertPairedAndMainStarted(button);
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void loginFlowNamesUnknownLoginAndWrongPassword() {
        // The two refusals are told apart: an unknown login and a wrong password for a known one.
        assertRefused(login("nobody", "demo1234"), "Unknown login.");
        assertRefused(login("demo", "wrong"), "Wrong password.");
    }
}
