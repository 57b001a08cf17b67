/*
 * Drives the SpeechSynthesizerManage singleton under Robolectric. Written PCM is counted through a
 * ShadowAudioTrack listener, and listener callbacks are logged as strings such as "start:A".
 * Callbacks arrive on other threads, so tests poll with await for an expected event. Because every
 * test shares the singleton, setup resets its token, loader and lock settings and binds a fresh
 * LockService, and teardown releases both.
 */
package com.dravator.intelligentspeech.speechSynthesizer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.dravator.intelligentspeech.R;
import com.dravator.intelligentspeech.speechSynthesizer.listener.SpeechSynthesiezrListener;
import com.dravator.intelligentspeech.speechSynthesizer.service.LockService;
import com.dravator.intelligentspeech.speechSynthesizer.widget.UnderView;
import com.dravator.intelligentspeech.token.Token;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class SpeechSynthesizerManageTest {

    private static final String SHORT = "Short text.";
    /**
     * Seventeen copies of a 21-character sentence make 357 characters. The manager speaks this as
     * two segments, shown by the two data events for B.
     */
    private static final String LONG = new String(new char[17]).replace("\0", "This is a long text. ");

    private final SpeechSynthesizerManage manage = SpeechSynthesizerManage.instance();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private final AtomicLong pcmBytes = new AtomicLong();
    /**
     * Counts the bytes written to any AudioTrack. It is an AtomicLong because the player thread
     * writes while the test thread reads.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener pcm = (track, data, format) -> pcmBytes.addAndGet(data.length);
    private ServiceController<LockService> service;

    /** Records the listener's events, with the title of the item. */
    class Events implements SpeechSynthesiezrListener {
        /**
         * Synchronized because callbacks come from other threads. names() copies the list under
         * its own lock, since iterating a synchronized list requires that lock.
         */
        final List<String> names = Collections.synchronizedList(new ArrayList<>());
        volatile boolean synthesizingAtStart;

        public void onSpeekStart(SpeechEntity entity) {
            // Captured at the first audio, to show that synthesis is still running when playback
            // starts.
            synthesizingAtStart = manage.isSynthesizing();
            names.add("start:" + entity.getTitle());
        }

        public void onSpeekFinish(String content, SpeechEntity entity) {
            names.add("finish:" + entity.getTitle());
        }

        public void onAllFinish() {
            names.add("all");
        }

        public void onGetDataFinish() {
            names.add("data");
        }

        public void onError(int status, String message) {
            names.add("error");
        }

        public void onInitError() {
            names.add("initError");
        }

        public void onUserStop() {
            names.add("userStop");
        }

        List<String> names() {
            synchronized (names) {
                return new ArrayList<>(names);
            }
        }

        void await(String name, int count) throws InterruptedException {
            // Waits for a count, not just presence, since an item can start more than once after
            // previous().
            SpeechSynthesizerManageTest.await(name, () -> Collections.frequency(names(), name) >= count);
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // A 60-second limit fails the test with the awaited name instead of hanging; it sleeps 5
        // ms between checks.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private static SpeechEntity item(String title, String content) {
        // The event log identifies items by their title.
        return new SpeechEntity(title, title, content);
    }

    /** Connects LockService's binder to the manager's bind call, as the system would. */
    private ServiceController<LockService> connectLockService() {
        ServiceController<LockService> controller = Robolectric.buildService(LockService.class).create();
        Intent intent = new Intent(app, LockService.class);
        // Registers the created service's binder for this intent, so the manager's bindService
        // call connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LockService.class), controller.get().onBind(intent));
        return controller;
    }

    @Before
    public void init() {
        // Added first so the bytes of the whole test are counted.
        ShadowAudioTrack.addAudioDataListener(pcm);
        service = connectLockService();
        manage.setAppKeyAndToken("appkey", "token");
        // Earlier tests change the singleton's static token, loader and lock flag, so each is
        // reset before init.
        manage.setTokenLoader(null);
        manage.setLockEnable(false);
        manage.addSpeechSynthesiezrListener(events);
        manage.init(app);
        // Runs the queued service-connection callback before the test starts.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void release() {
        // Releasing the manager, destroying the service and removing the PCM listener keep one
        // test's playback out of the next.
        manage.release();
        service.destroy();
        ShadowAudioTrack.removeAudioDataListener(pcm);
    }

    @Test
    public void readsAListAloudFromAnIndexSplittingLongItems() throws Exception {
        List<SpeechEntity> list = Arrays.asList(item("A", SHORT), item("B", LONG), item("C", SHORT));
        // Starting at index 1 skips A, so the log has no A events.
        manage.startSpeak(list, 1);
        assertSame(list.get(1), manage.getCurrentSpeechEntity());
        assertEquals(1, manage.getCurrentPosition());
        assertEquals(list, manage.getOriginalList());

        events.await("all", 1);
        // Every expected log starts with userStop, which startSpeak emits before the first item. B
        // has two data events because LONG is split, and C follows without another userStop.
        assertEquals(Arrays.asList("userStop", "start:B", "data", "data", "finish:B", "start:C", "data", "finish:C", "all"),
                events.names());
        assertTrue(events.synthesizingAtStart);
        assertFalse(manage.isSynthesizing());
        assertEquals(AudioPlayerStatus.END, manage.getPlayStatus());
        // 16000 bytes is half a second of 16 kHz 16-bit mono audio, which runs at 32000 bytes per
        // second.
        assertTrue(pcmBytes.get() > 16000);
    }

    @Test
    public void readsOneItem() throws Exception {
        manage.startSpeak(item("A", SHORT));
        events.await("all", 1);
        assertEquals(Arrays.asList("userStop", "start:A", "data", "finish:A", "all"), events.names());
    }

    @Test
    public void loadsATokenWhenNoStaticOneIsSetKeepingTheAppKey() throws Exception {
        manage.setAppKeyAndToken("appkey", "");
        // With no static token the loader is asked. The token it returns has no appKey, yet speech
        // succeeds, so the appKey set earlier is the one used.
        manage.setTokenLoader(callBack -> callBack.onTokenLoadSuccess(new Token("", "token")));
        manage.startSpeak(Arrays.asList(item("A", SHORT)), 0);
        events.await("all", 1);
        assertEquals(Arrays.asList("userStop", "start:A", "data", "finish:A", "all"), events.names());
    }

    @Test
    public void errorPathsSpeakNothing() throws Exception {
        List<SpeechEntity> list = Arrays.asList(item("A", SHORT));
        // Index 5 is outside the one-item list; the call throws nothing and speaks nothing.
        manage.startSpeak(list, 5);
        manage.setAppKeyAndToken("", "");
        try {
            // With no key, no token and the loader set to null in init, the call is rejected
            // synchronously.
            manage.startSpeak(list, 0);
            fail("no token loader accepted");
        } catch (IllegalArgumentException expected) {
        }
        manage.setTokenLoader(callBack -> callBack.onTokenLoadError());
        manage.startSpeak(list, 0);
        // The error path gives nothing the test can await, so it waits a fixed second before
        // checking.
        Thread.sleep(1000);
        // Across the three calls only one userStop is logged and no PCM is written.
        assertEquals(Arrays.asList("userStop"), events.names());
        assertEquals(0, pcmBytes.get());
    }

    @Test
    public void addListAppendsToWhatIsPlaying() throws Exception {
        manage.startSpeak(Arrays.asList(item("A", SHORT)), 0);
        // Appended while A plays; playback continues into B and the position advances to 1.
        manage.addList(Arrays.asList(item("B", SHORT)));
        events.await("start:B", 1);
        assertEquals(1, manage.getCurrentPosition());
        events.await("all", 1);
        assertEquals(Arrays.asList("userStop", "start:A", "data", "finish:A", "start:B", "data", "finish:B", "all"),
                events.names());
    }

    @Test
    public void playerWaitsThroughShortGapsBetweenChunks() throws Exception {
        // Tests AudioPlayer alone. Ten 320-byte chunks, 10 ms of audio each, arrive 300 ms apart,
        // which is shorter than the player's empty-queue wait. The finish therefore fires only
        // after all 3200 bytes are written.
        AudioPlayer player = new AudioPlayer();
        AtomicLong writtenAtFinish = new AtomicLong(-1);
        // The finish callback records how many PCM bytes had been written at that moment.
        player.setListen(() -> writtenAtFinish.set(pcmBytes.get()));
        player.setPlayStatus(AudioPlayerStatus.READY);
        for (int chunk = 0; chunk < 10; chunk++) {
            player.setAudioData(new byte[320]);
            Thread.sleep(300);
        }
        await("finish", () -> writtenAtFinish.get() != -1);
        player.release();
        assertEquals(3200, writtenAtFinish.get());
    }

    private void awaitPlaying() throws InterruptedException {
        await("PLAY", () -> manage.getPlayStatus() == AudioPlayerStatus.PLAY);
    }

    @Test
    public void pauseHoldsPlaybackUntilResume() throws Exception {
        manage.startSpeak(item("A", SHORT));
        awaitPlaying();
        manage.pause();
        // 1.5 s is longer than the player's empty-queue wait, so a finish here would show that the
        // pause did not hold.
        Thread.sleep(1500);
        assertEquals(AudioPlayerStatus.PAUSE, manage.getPlayStatus());
        assertFalse(events.names().contains("finish:A"));
        manage.resume();
        // resume sets PLAY before returning, so it can be checked without waiting.
        assertEquals(AudioPlayerStatus.PLAY, manage.getPlayStatus());
        events.await("all", 1);
    }

    @Test
    public void nextAndPreviousMoveByItem() throws Exception {
        // A is long so that it is still playing when next() is called.
        manage.startSpeak(Arrays.asList(item("A", LONG), item("B", SHORT)), 0);
        events.await("start:A", 1);
        manage.next();
        events.await("start:B", 1);
        assertEquals(1, manage.getCurrentPosition());
        assertEquals("B", manage.getCurrentSpeechEntity().getTitle());
        events.await("all", 1);
        assertEquals("finish:B", events.names().get(events.names().size() - 2));
        manage.next();
        // After the list has ended, next() then previous() brings A back, which gives the second
        // start:A.
        manage.previous();
        events.await("start:A", 2);
        assertEquals(0, manage.getCurrentPosition());
        // Ends the replay without logging userStop.
        manage.stopNoCallback();
    }

    @Test
    public void stopEndsPlaybackWithOrWithoutCallback() throws Exception {
        List<SpeechEntity> list = Arrays.asList(item("A", SHORT), item("B", SHORT));
        manage.startSpeak(list, 0);
        events.await("start:A", 1);
        manage.stop();
        // stop() logs userStop before it returns.
        assertEquals("userStop", events.names().get(events.names().size() - 1));
        manage.startSpeak(list, 0);
        events.await("start:A", 2);
        manage.stopNoCallback();
        Thread.sleep(1500);
        assertEquals(AudioPlayerStatus.END, manage.getPlayStatus());
        // Three userStops come from each startSpeak and from stop(); stopNoCallback adds none, and
        // A never finishes.
        assertEquals(3, Collections.frequency(events.names(), "userStop"));
        assertFalse(events.names().contains("finish:A"));
    }

    @Test
    public void restartAfterReleaseSpeaksAgain() throws Exception {
        manage.release();
        // Checks that restart makes the manager usable after release: status 0, then INIT, then a
        // full read-aloud.
        assertEquals(0, manage.getPlayStatus());
        manage.restart();
        assertEquals(AudioPlayerStatus.INIT, manage.getPlayStatus());
        manage.startSpeak(item("A", SHORT));
        events.await("all", 1);
    }

    private Intent screenOff() {
        // Sends the broadcast and idles the main looper so the receivers run; returns null when no
        // activity was started.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void lockSettingsReachLockServiceNowAndOnConnect() throws Exception {
        manage.setLockEnable(true);
        // Mask 0 locks in any status, and the settings reach the connected service at once.
        manage.setLockedStatus(0);
        assertEquals(LockActivity.class.getName(), screenOff().getComponent().getClassName());

        manage.release();
        service.destroy();
        // Set while no service is bound, so it must be passed on when restart connects the new
        // service.
        manage.setLockActivity(Activity.class);
        service = connectLockService();
        manage.restart();
        shadowOf(getMainLooper()).idle();
        assertEquals(Activity.class.getName(), screenOff().getComponent().getClassName());
        // Put back, since the singleton keeps these settings for later tests.
        manage.setLockEnable(false);
        manage.setLockActivity(LockActivity.class);
    }

    @Test
    public void lockServiceStartsTheActivityOnScreenOffOnlyWhenEnabled() {
        // A second service, driven directly through its binder. The service from init has lock
        // disabled.
        ServiceController<LockService> own = Robolectric.buildService(LockService.class).create();
        LockService.LockBinder binder = (LockService.LockBinder) own.get().onBind(null);
        assertNull(screenOff());
        binder.setLockEnable(true);
        binder.setLockedStatus(AudioPlayerStatus.PLAY | AudioPlayerStatus.PAUSE);
        // The player is in INIT here, so a PLAY|PAUSE mask does not match and nothing starts;
        // adding INIT to the mask makes it match.
        assertNull(screenOff());
        binder.setLockedStatus(AudioPlayerStatus.PLAY | AudioPlayerStatus.INIT);
        Intent started = screenOff();
        assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        own.destroy();
        // Destroying the service unregisters its receiver, so a screen-off starts nothing.
        assertNull(screenOff());
    }

    private static void swipe(View view, float distance) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // A down, one move and an up along a horizontal line at mid-height, shifted by distance.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10 + distance, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10 + distance, y, 0));
    }

    @Test
    public void lockActivityControlsThePlayerAndClosesOnAFullSwipe() throws Exception {
        LockActivity activity = Robolectric.buildActivity(LockActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        manage.startSpeak(Arrays.asList(item("A", LONG), item("B", SHORT)), 0);
        awaitPlaying();
        // The play button toggles between pause and play.
        activity.findViewById(R.id.play_control_play).performClick();
        assertEquals(AudioPlayerStatus.PAUSE, manage.getPlayStatus());
        activity.findViewById(R.id.play_control_play).performClick();
        assertEquals(AudioPlayerStatus.PLAY, manage.getPlayStatus());
        activity.findViewById(R.id.play_control_next).performClick();
        events.await("start:B", 1);
        activity.findViewById(R.id.play_control_previous).performClick();
        events.await("start:A", 2);
        assertEquals(0, manage.getCurrentPosition());

        UnderView underView = activity.findViewById(R.id.underView);
        assertTrue(underView.getWidth() > 0);
        // A quarter of the width is below the one-third threshold, so the view springs back and
        // the activity stays open.
        swipe(underView, underView.getWidth() / 4f);
        assertFalse(activity.isFinishing());
        assertEquals(0, underView.getChildAt(0).getTranslationX(), 0);
        // 0.8 of the width passes the threshold, so the move listener runs and the activity
        // finishes.
        swipe(underView, underView.getWidth() * 0.8f);
        assertTrue(activity.isFinishing());
    }
}
