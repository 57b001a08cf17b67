/*
 * Runs the speech library end to end under Robolectric. It registers LockService's binder so that
 * the bindService call in init connects, and turns the texts property into SpeechEntity items. It
 * then speaks them with a static appKey and token. A listener prints each callback and opens a
 * latch on onAllFinish or onError. The test thread waits on that latch, prints the PCM byte count
 * seen by ShadowAudioTrack, and releases the manager and the service before checking the outcome.
 */
package com.dravator.intelligentspeech.example;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.dravator.intelligentspeech.speechSynthesizer.SpeechEntity;
import com.dravator.intelligentspeech.speechSynthesizer.SpeechSynthesizerManage;
import com.dravator.intelligentspeech.speechSynthesizer.listener.SpeechSynthesiezrListener;
import com.dravator.intelligentspeech.speechSynthesizer.service.LockService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The library's example: an app reading a list of texts aloud, run under Robolectric, which
 * stands in for the device. The texts come from the command line, separated by '|':
 *
 *     mvn -B -q test -Pexample -Dtexts="First text|Second text"
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudExample {

    private static final String DEFAULT_TEXTS = "Hello, this is the read aloud example.|你好，这是朗读的例子。";

    @Test
    public void readAloud() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system's part: LockService's binder answers the manager's bindService.
        ServiceController<LockService> service = Robolectric.buildService(LockService.class).create();
        Intent intent = new Intent(app, LockService.class);
        // This must be registered before manage.init, because init calls bindService right away.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LockService.class), service.get().onBind(intent));
        final AtomicLong pcmBytes = new AtomicLong();
        // The AudioPlayer's own thread writes the audio, so the counter is atomic.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));

        // String.split takes a regex, so the pipe is escaped. The default value yields two items.
        String[] texts = System.getProperty("texts", DEFAULT_TEXTS).split("\\|");
        List<SpeechEntity> list = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            // Ids count from zero and titles from one, for example id "0" with title "text 1".
            list.add(new SpeechEntity(String.valueOf(i), "text " + (i + 1), texts[i]));
        }

        // The latch has one count, so whichever of onAllFinish or onError comes first ends the
        // wait.
        final CountDownLatch allFinished = new CountDownLatch(1);
        final AtomicReference<String> error = new AtomicReference<>();
        SpeechSynthesizerManage manage = SpeechSynthesizerManage.instance();
        manage.init(app);
        // Runs the pending main-looper tasks, which delivers onServiceConnected so that
        // setLockEnable below reaches the binder directly.
        shadowOf(getMainLooper()).idle();
        // With both a static token and an appKey set, startSpeak speaks at once. Without them it
        // would need a TokenLoader and would throw.
        manage.setAppKeyAndToken("example-appkey", "example-token");
        manage.setLockEnable(true);
        manage.addSpeechSynthesiezrListener(new SpeechSynthesiezrListener() {
            @Override
            public void onSpeekStart(SpeechEntity entity) {
                System.out.println("onSpeekStart: " + entity.getTitle() + ": " + entity.getContent());
            }

            @Override
            public void onSpeekFinish(String content, SpeechEntity entity) {
                System.out.println("onSpeekFinish: " + entity.getTitle());
            }

            @Override
            public void onAllFinish() {
                System.out.println("onAllFinish");
                allFinished.countDown();
            }

            @Override
            public void onGetDataFinish() {
                System.out.println("onGetDataFinish");
            }

            @Override
            public void onError(int status, String message) {
                System.out.println("onError: " + status + " " + message);
                error.set(status + " " + message);
                allFinished.countDown();
            }

            @Override
            public void onInitError() {
                System.out.println("onInitError");
            }

            @Override
            public void onUserStop() {
                System.out.println("onUserStop");
            }
        });
        manage.startSpeak(list, 0);
        // Returns false on timeout, and the assertTrue below checks that.
        boolean finished = allFinished.await(5, TimeUnit.MINUTES);
        System.out.println("PCM bytes written to the AudioTrack: " + pcmBytes.get());
        // Cleanup runs before fail or assertTrue can throw, so it happens on every outcome.
        manage.release();
        service.destroy();
        // A reported error is checked before the timeout, so its message is the one shown.
        if (error.get() != null) fail("the run ended with onError: " + error.get());
        assertTrue("onAllFinish did not come", finished);
    }
}
