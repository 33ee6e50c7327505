/*
 * Drives the record screen through real view clicks under Robolectric, with the main looper
 * paused, so chronometer and player ticks happen only when idle advances the clock. Recordings are
 * checked through rows read back from the app's SQLite file, playback through ShadowMediaPlayer
 * media info, and uploads through a MockWebServer that records the multipart request. One test
 * swaps MediaRecorder for DeviceRecorder so that prepare and stop can fail. The helpers at the
 * bottom wrap clock control, row reads, icon ids and multipart parsing.
 */
package com.callenor.khotba.ui.recorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callenor.khotba.R;
import com.callenor.khotba.api.ApiClient;
import com.callenor.khotba.data.AudioRepository;
import com.callenor.khotba.ui.MainActivity;
import com.callenor.khotba.utils.GifView;
import com.callenor.khotba.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * ApiClient.baseUrl is static and no test puts it back, so every test that sends first points it
 * at its own server.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ImageView record, play, send;
    private SeekBar seekBar;

    @Before
    public void openFromLauncher() {
        // setup runs create, start, postCreate, resume and visible, so the RecordFragment added by
        // MainActivity is already attached when the views are looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The window manager's part, left out by Robolectric: the window is shown, so the chronometer ticks.
        ((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        record = activity.findViewById(R.id.iv_record_start_stop);
        play = activity.findViewById(R.id.iv_play_start_stop);
        send = activity.findViewById(R.id.iv_send);
        seekBar = activity.findViewById(R.id.sb_player);
    }

    @Test
    public void opensWithTodaysDatesAndAsksForPermissions() {
        // The expected two lines are built independently, with java.text for the Gregorian date
        // and java.time's HijrahDate, whose chronology is Umm al-Qura, for the Islamic one.
        assertEquals(new SimpleDateFormat("yyyy MMMM dd", Locale.US).format(new Date()) + "\n"
                + DateTimeFormatter.ofPattern("yyyy MMMM dd", Locale.US).format(HijrahDate.now()), text(R.id.txtCurrentDate));
        assertEquals("00:00", text(R.id.chronometerTimer));
        // Before any recording, only record is expected to be enabled.
        assertTrue(record.isEnabled() && !play.isEnabled() && !send.isEnabled());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // All three permissions are expected in one request, in exactly this order.
        assertEquals("[android.permission.READ_EXTERNAL_STORAGE, android.permission.RECORD_AUDIO, "
                + "android.permission.WRITE_EXTERNAL_STORAGE]", java.util.Arrays.toString(request.requestedPermissions));
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so denying just the microphone must
        // be enough for the exit toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1, 0});
        assertEquals("You must give permissions to use this app. App is exiting.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachRecordingIsStoredWithItsDuration() {
        GifView gif = activity.findViewById(R.id.imgGif);
        record.performClick();
        assertTrue(gif.isPlaying() && !play.isEnabled() && !send.isEnabled());
        assertEquals(R.mipmap.ic_mute_record, imageOf(record));
        // The extra half second makes sure the tick for second 3 has fired while staying below
        // 00:04.
        idle(3_500);
        record.performClick();
        String second = recordClip(2);

        Cursor rows = rows();
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        // The first path is matched by pattern because its number is not known ahead; the second
        // is compared exactly with what recordClip read back.
        assertTrue(rows.getString(0).matches(Environment.getExternalStorageDirectory() + "/Khotba/Audios/recording_\\d+\\.m4a"));
        assertEquals("00:03", rows.getString(1));
        rows.moveToNext();
        assertEquals(second, rows.getString(0));
        assertEquals("00:02", rows.getString(1));
        // Once a recording has finished, the gif stops and play and send unlock.
        assertTrue(!gif.isPlaying() && play.isEnabled() && send.isEnabled());
        assertEquals(R.drawable.selector_btn_record, imageOf(record));
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void aRecorderThatFailsIsReleasedAndTheScreenLeavesRecording() {
        // Any non-null holder other than the recorder itself makes prepare throw, so this attempt
        // fails at prepare.
        DeviceRecorder.micHolder = "another app";
        record.performClick();
        idle(1_000);
        assertEquals(R.drawable.selector_btn_record, imageOf(record));
        // After the failed prepare, the timer is expected never to have started.
        assertEquals("00:00", text(R.id.chronometerTimer));

        DeviceRecorder.micHolder = null;
        // Two clicks with no idle in between start and stop at the same uptime, so
        // DeviceRecorder.stop throws.
        record.performClick();
        record.performClick();
        assertEquals(R.drawable.selector_btn_record, imageOf(record));
        // For a new recorder to prepare here, the one whose stop threw must have been released,
        // because only release clears micHolder.
        recordClip(1);
        assertEquals(2, rows().getCount());
    }

    @Test
    public void playsTheClipBackSeeksAndStops() {
        play.performClick();
        assertEquals("Record something", ShadowToast.getTextOfLatestToast());
        // Registers the stored path with ShadowMediaPlayer as a 10 s clip; without this the shadow
        // player knows nothing of that source.
        playable(recordClip(1));

        play.performClick();
        assertEquals(R.drawable.selector_btn_pause, imageOf(play));
        assertTrue(!record.isEnabled() && !send.isEnabled() && seekBar.isShown());
        idle(2_500);
        assertPlayedAbout("00:02", 20);
        RecordFragment fragment = (RecordFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // These are the listener calls a user drag makes around setProgress, so the fragment seeks
        // to 50% of 10 s, which is 5 s.
        fragment.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        fragment.onStopTrackingTouch(seekBar);
        // 1.5 s after the seek to 5 s, playback is near 6.5 s: timer 00:06 and progress 60 to 64.
        idle(1_500);
        assertPlayedAbout("00:06", 60);

        // A click while playing stops playback; the second run plays to the end, and once the 10 s
        // clip completes the screen must be back in the stopped state.
        play.performClick();
        assertStopped();
        play.performClick();
        idle(10_500);
        assertStopped();
    }

    @Test
    public void sendsTheClipToTheServer() throws Exception {
        send.performClick();
        assertEquals("Record something", ShadowToast.getTextOfLatestToast());
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"data\": {\"id\": 1}}"));
        // Takes effect only for services created after this line, because ApiClient reads the
        // field in createService.
        ApiClient.baseUrl = server.url("/").toString();
        // Stored in the prefs file that PreferenceUtils reads, because the header is expected to
        // carry the token as is.
        activity.getSharedPreferences(activity.getPackageName(), 0).edit().putString(PreferenceUtils.KEY_USER_TOKEN, "t1").commit();
        // Overwriting the recorded file gives the upload known bytes to compare.
        Files.write(Paths.get(recordClip(4)), "clip-bytes".getBytes());

        send.performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Blocks this thread until the request arrives over OkHttp's threads, giving null after 10
        // s.
        okhttp3.mockwebserver.RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("t1", request.getHeader("Authorization"));
        String body = request.getBody().readUtf8();
        assertEquals("00:04", part(body, "duration"));
        assertTrue(part(body, "start_date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(part(body, "start_date"), part(body, "end_date"));
        assertEquals("clip-bytes", part(body, "file"));
        // The Retrofit callback is posted to the paused main looper, which runs only when idled,
        // so awaitMainThread idles until the dialog is gone.
        awaitMainThread(() -> !loading.isShowing());
        assertEquals(activity.getString(R.string.send_successful), ShadowToast.getTextOfLatestToast());
        // After a successful send, play and send are locked again.
        assertFalse(play.isEnabled() || send.isEnabled());
        server.shutdown();
    }

    @Test
    public void aFailedSendIsShownOrClosesTheLoadingDialog() throws Exception {
        Files.write(Paths.get(recordClip(1)), "clip-bytes".getBytes());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, send is expected to show an alert carrying the network error
        // text rather than start the upload.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send.performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_something_went_wrong_net),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        alert.dismiss();
        // The saved NetworkInfo is put back so the next send passes the connectivity check.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        MockWebServer server = new MockWebServer();
        ApiClient.baseUrl = server.url("/").toString();
        // The URL now points at a port with no server behind it, so the call fails to connect, and
        // the loading dialog must close on that failure too.
        server.shutdown();
        send.performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        awaitMainThread(() -> !loading.isShowing());
    }

    @Test
    public void leavingTheScreenStopsPlaybackAndRecording() {
        playable(recordClip(1));
        play.performClick();
        // controller.pause drives onPause, which must stop the playing clip.
        controller.pause();
        assertStopped();
        controller.resume();

        record.performClick();
        idle(2_000);
        controller.pause();
        assertEquals(R.drawable.selector_btn_record, imageOf(record));
        assertTrue(record.isEnabled() && !((GifView) activity.findViewById(R.id.imgGif)).isPlaying());
        // Only the row from recordClip remains: a recording cut short by pause is expected not to
        // be stored.
        assertEquals(1, rows().getCount());
    }

    /** Records for that many seconds and gives the stored path. */
    private String recordClip(int seconds) {
        record.performClick();
        // The extra 500 ms puts the chronometer past the last whole second; 2 s records 2.5 s and
        // is stored as 00:02.
        idle(seconds * 1000 + 500);
        record.performClick();
        Cursor rows = rows();
        // Takes the newest clip as the last row of the unordered query, which a plain SQLite table
        // scan returns in _id order.
        rows.moveToLast();
        return rows.getString(0);
    }

    private static void playable(String path) {
        // MediaInfo(10_000, 0) gives a 10 s duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10_000, 0));
    }

    private Cursor rows() {
        // A new helper on the same khotba.db file sees the app's rows; columns 0 and 1 are path
        // and duration.
        return new AudioRepository(activity).getReadableDatabase().rawQuery("SELECT path, duration FROM recordings", null);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int imageOf(ImageView view) {
        // Gives the resource id the drawable was created from, so selectors and mipmaps compare as
        // plain ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void assertPlayedAbout(String timer, int percent) {
        assertEquals(timer, text(R.id.txtAudioTimer));
        // Progress must lie within percent to percent + 4; 20 accepts 20 through 24.
        assertTrue(seekBar.getProgress() >= percent && seekBar.getProgress() < percent + 5);
    }

    private void assertStopped() {
        assertEquals(R.drawable.selector_btn_play, imageOf(play));
        // isShown needs the bar and all its ancestors visible, so this checks that the seek bar
        // has been hidden.
        assertTrue(record.isEnabled() && play.isEnabled() && send.isEnabled() && !seekBar.isShown());
    }

    /** The content of the named part of a multipart body. */
    private static String part(String body, String name) {
        String part = body.substring(body.indexOf("name=\"" + name + "\""));
        part = part.substring(part.indexOf("\r\n\r\n") + 4);
        // Content is read up to the first CRLF, which fits the single-line values used here; a
        // name absent from the body makes indexOf give -1 and substring throw.
        return part.substring(0, part.indexOf("\r\n"));
    }

    private static void idle(long millis) {
        // Advances Robolectric's paused clock, and with it SystemClock.uptimeMillis, running every
        // main-thread task due in that span, so no real waiting happens.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Retrofit calls back on the main thread: runs its tasks until the condition holds. */
    private static void awaitMainThread(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s of real time, because the reply arrives on
        // another thread and must be posted before idle can run it.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A phone's recorder: one holds the microphone until released, and stop() fails when nothing was captured. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder {
        /**
         * Static so that every recorder instance sees the current holder; any other non-null
         * value, such as the string a test sets, marks the microphone as taken.
         */
        static Object micHolder;
        /**
         * -1 means start was never called, which makes stop fail.
         */
        private long startedAt = -1;

        @Implementation
        protected void prepare() throws IOException {
            // The same instance may prepare again while holding the microphone.
            if (micHolder != null && micHolder != this) throw new IOException("microphone busy");
            micHolder = this;
        }

        @Implementation
        protected void start() {
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            // Stopping at the same uptime as start means nothing was captured; with the clock
            // frozen, this happens when no idle runs between the two calls.
            if (startedAt == -1 || startedAt == SystemClock.uptimeMillis()) throw new RuntimeException("stop failed");
        }

        @Implementation
        protected void release() {
            // Only the holder frees the microphone; releasing any other instance changes nothing.
            if (micHolder == this) micHolder = null;
        }
    }
}
