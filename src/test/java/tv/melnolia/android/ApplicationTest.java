/*
 * Robolectric tests for application-wide pieces: the config and the one-minute clock that
 * MyApplication provides, and the Gson transformer it installs for AQuery, reached through the
 * Parse helper. The CalendarAdapter's conversion between Unix seconds and Calendar is tested
 * directly. The guide's error view and its try-again button are checked with no server answering.
 * A view-less BaseFragment is taken through its lifecycle, and ProgressDialogFragment's default
 * and given messages are checked. Each test builds its own objects or activity.
 */
package tv.melnolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tv.melnolia.android.TestSupport.visible;
import static tv.melnolia.android.TestSupport.waitUntil;

import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import tv.melnolia.android.activity.EpgActivity;
import tv.melnolia.android.aquery.CalendarAdapter;
import tv.melnolia.android.aquery.ProgressDialogFragment;
import tv.melnolia.android.entity.Channel;
import tv.melnolia.android.fragment.BaseFragment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /** Reaches the transformer that MyApplication installs, the way AQuery applies it to an answer. */
    private static class Parse<T> extends AjaxCallback<T> {
        /**
         * Callers set the result class with type() first, as both tests do, so the transformer
         * knows what to build from the bytes.
         */
        T from(String json) {
            // transform is AjaxCallback's hook that hands the raw bytes to the installed
            // transformer, the same path an answer from the network takes.
            return transform("http://localhost/", json.getBytes(), new AjaxStatus());
        }
    }

    /**
     * Its one field is named last_change in JSON, so parsing it checks underscore naming and
     * Calendar handling together.
     */
    static class Stamp {
        Calendar lastChange;
    }

    @Test
    public void applicationStartsConfigClockAndGsonTransformer() {
        MyApplication app = MyApplication.getInstance();
        assertNotNull(app.getConf());

        // A one-element array lets the lambda count ticks, because a captured local must be
        // effectively final.
        int[] ticks = {0};
        app.getOneMinuteClock().addListener(() -> ticks[0]++);
        // Sixty-one seconds of simulated main-looper time pass one full minute but not two, so
        // exactly one tick is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, ticks[0]);

        Parse<Channel[]> parse = new Parse<>();
        parse.type(Channel[].class);
        // The JSON names id_epg, vod_id, tsurl and vodurl must land in epgId, vodId, timeShiftUrl
        // and archiveUrl, while id stays a string.
        Channel channel = parse.from("[{\"id\":\"7\",\"id_epg\":101,\"vod_id\":501,\"tsurl\":\"ts\",\"vodurl\":\"vod\",\"recording\":true}]")[0];
        assertEquals("7", channel.id);
        assertEquals(101, channel.epgId);
        assertEquals(501, channel.vodId);
        assertEquals("ts", channel.timeShiftUrl);
        assertEquals("vod", channel.archiveUrl);
        assertTrue(channel.recording);
    }

    @Test
    public void gsonTransformerMapsUnderscoresAndSecondsAndRethrowsBadJson() {
        Parse<Stamp> parse = new Parse<>();
        parse.type(Stamp.class);
        // The transformer reads a Calendar as Unix seconds: 90 in the JSON becomes 90 000 ms.
        assertEquals(90_000L, parse.from("{\"last_change\":90}").lastChange.getTimeInMillis());
        try {
            // Truncated JSON must raise JsonSyntaxException out of the transformer rather than
            // come back as null.
            parse.from("{\"last_change\":");
            fail("bad JSON must not pass");
        } catch (JsonSyntaxException expected) {
        }
    }

    @Test
    public void calendarAdapterConvertsBetweenUnixSecondsAndCalendar() {
        CalendarAdapter adapter = new CalendarAdapter();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(1_700_000_000_999L);
        // Serializing drops the milliseconds instead of rounding: 1 700 000 000 999 ms becomes 1
        // 700 000 000 s.
        assertEquals(1_700_000_000L, adapter.serialize(calendar, Calendar.class, null).getAsLong());
        assertEquals(1_700_000_000_000L,
                adapter.deserialize(new JsonPrimitive("1700000000"), Calendar.class, null).getTimeInMillis());
        try {
            adapter.deserialize(new JsonPrimitive("soon"), Calendar.class, null);
            fail("a non-number must not pass");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void guideOpensAndShowsErrorWithTryAgainWhenNoServerAnswers() {
        // With no cached answer, the guide has to ask a server, and none answers in this test.
        TestSupport.emptyAnswerCache();
        // A stored pairing code keeps EpgActivity from leaving for the pairing screen.
        MyApplication.getInstance().getConf().setSecurePairingCode(TestSupport.PAIRED_DEVICE);
        EpgActivity activity = Robolectric.setupActivity(EpgActivity.class);

        // waitUntil polls until the failed load shows the error view; the grid must stay hidden.
        waitUntil("the error view", () -> visible(activity.findViewById(R.id.error)));
        assertFalse(visible(activity.findViewById(R.id.epg)));

        // Try again must switch to the loading view at once; the repeated request then fails and
        // brings the error back.
        activity.findViewById(R.id.error_try_again).performClick();
        assertTrue(visible(activity.findViewById(R.id.loading)));
        waitUntil("the error view again", () -> visible(activity.findViewById(R.id.error)));
    }

    @Test
    public void aFragmentWithoutAViewResumesPausesAndEnds() {
        // A plain FragmentActivity taken to the resumed state hosts the fragment.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        BaseFragment fragment = BaseFragment.newInstance();
        // Adding the fragment with only a tag and no container gives it no view.
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "no-view").commit();
        // The commit runs asynchronously, so idling the main looper executes the transaction
        // before isResumed is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isResumed());

        // Ending the activity must take the view-less fragment out of its fragment manager.
        controller.pause().stop().destroy();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void progressDialogShowsLoadingOrTheGivenText() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

        // With no argument, the dialog is indeterminate and shows the default loading text.
        ProgressDialogFragment.newInstance().show(activity.getSupportFragmentManager(), "progress");
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isIndeterminate());
        assertEquals("Loading…", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // With a string resource, that string becomes the dialog's message instead.
        ProgressDialogFragment.newInstance(R.string.video_loading).show(activity.getSupportFragmentManager(), "video");
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading video…", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
