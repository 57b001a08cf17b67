/*
 * Robolectric tests drive SpeechSynthesizer requests through one NlsClient per test. They check
 * the order of the callbacks, the PCM delivered, and how cancel, bad settings and release end a
 * task. Events records each callback by name, merging a run of audio chunks into one entry, and
 * opens one latch on the first chunk and another on a terminal event, completed or failed. The
 * helpers build a request with fixed credentials, PCM format and voice, start it and block until
 * that latch opens.
 */
package com.alibaba.idst.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechSynthesizerTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh client and handler
     * thread, ended in releaseClient.
     */
    private final NlsClient client = new NlsClient();

    @After
    public void releaseClient() {
        client.release();
    }

    /** Records one request's events in order; "audio" stands for a run of PCM chunks. */
    static class Events implements SpeechSynthesizerCallback {
        final List<String> names = new ArrayList<>();
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final CountDownLatch firstAudio = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Milliseconds that the first audio callback sleeps on the handler thread, holding back
         * everything queued behind it. It is reset to 0, so only the first chunk waits.
         */
        long delayFirstAudio;

        public synchronized void onSynthesisStarted(String message, int status) {
            names.add("started");
        }

        public synchronized void onSynthesisCompleted(String message, int status) {
            names.add("completed");
            done.countDown();
        }

        public void onBinaryReceived(byte[] data, int status) {
            synchronized (this) {
                // Relies on started being recorded first, since an empty list has no last entry.
                if (!names.get(names.size() - 1).equals("audio")) names.add("audio");
                pcm.write(data, 0, data.length);
            }
            firstAudio.countDown();
            try {
                // The sleep runs outside the lock so that names() called from the test thread is
                // not held up.
                Thread.sleep(delayFirstAudio);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            delayFirstAudio = 0;
        }

        public synchronized void onTaskFailed(String message, int status) {
            names.add("failed " + status);
            done.countDown();
        }

        public void onChannelClosed(String message, int status) {
        }

        synchronized List<String> names() {
            return new ArrayList<>(names);
        }

        void await() throws InterruptedException {
            // The 30 second limit turns a request that never ends into a failed assertion.
            assertTrue("no end of task", done.await(30, TimeUnit.SECONDS));
        }
    }

    private SpeechSynthesizer request(Events events, String text, String sampleRate) {
        SpeechSynthesizer synthesizer = client.createSynthesizerRequest(events);
        synthesizer.setAppkey("appkey");
        synthesizer.setToken("token");
        synthesizer.setSampleRate(sampleRate);
        synthesizer.setFormat(SpeechSynthesizer.FORMAT_PCM);
        synthesizer.setVoice(SpeechSynthesizer.VOICE_XIAOYUN);
        synthesizer.setText(text);
        return synthesizer;
    }

    private Events synthesize(String text, String sampleRate) throws InterruptedException {
        Events events = new Events();
        SpeechSynthesizer synthesizer = request(events, text, sampleRate);
        synthesizer.start();
        events.await();
        synthesizer.stop();
        return events;
    }

    @Test
    public void synthesizesPcmAtTheSetRateBetweenStartedAndCompleted() throws Exception {
        Events at8k = synthesize("hello world", SpeechSynthesizer.SAMPLE_RATE_8K);
        Events at24k = synthesize("hello world", SpeechSynthesizer.SAMPLE_RATE_24K);
        Events longer = synthesize("你好，今天天气很好，我们一起去公园散步吧。", SpeechSynthesizer.SAMPLE_RATE_8K);

        assertEquals(Arrays.asList("started", "audio", "completed"), at8k.names());
        assertEquals(Arrays.asList("started", "audio", "completed"), longer.names());
        // The same text at 24 kHz should carry three times the bytes it does at 8 kHz, within
        // 0.05; for example, 8000 bytes against 24000.
        assertEquals(3.0, at24k.pcm.size() / (double) at8k.pcm.size(), 0.05);
        assertTrue(longer.pcm.size() > 2 * at8k.pcm.size());
    }

    @Test
    public void cancelStopsDeliveryAtOnce() throws Exception {
        Events cancelled = new Events();
        // Holds the handler for 300 ms in the first chunk so that cancel runs while delivery is
        // paused.
        cancelled.delayFirstAudio = 300;
        SpeechSynthesizer synthesizer = request(cancelled,
                "This sentence is long enough to be spoken in many chunks of audio.", SpeechSynthesizer.SAMPLE_RATE_16K);
        synthesizer.start();
        assertTrue(cancelled.firstAudio.await(30, TimeUnit.SECONDS));
        synthesizer.cancel();
        int delivered = cancelled.pcm.size();
        // A second cancel must be harmless, and the count taken between the two calls is the
        // baseline.
        synthesizer.cancel();

        // The handler runs in order: once a later request is done, the cancelled one is over.
        synthesize("next", SpeechSynthesizer.SAMPLE_RATE_16K);
        assertEquals(delivered, cancelled.pcm.size());
        // Neither completed nor failed follows a cancel.
        assertEquals(Arrays.asList("started", "audio"), cancelled.names());
    }

    @Test
    public void errorPathsThrowOrReportTaskFailed() throws Exception {
        SpeechSynthesizer synthesizer = client.createSynthesizerRequest(new Events());
        try {
            synthesizer.setToken("");
            fail("blank token accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            synthesizer.setSampleRate("44100");
            fail("unsupported sample rate accepted");
        } catch (IllegalArgumentException expected) {
        }

        Events noToken = new Events();
        SpeechSynthesizer withoutToken = client.createSynthesizerRequest(noToken);
        withoutToken.setAppkey("appkey");
        withoutToken.setText("hello");
        // start does not throw for the missing token; the failure comes back through onTaskFailed
        // with the status asserted below.
        withoutToken.start();
        noToken.await();
        assertEquals(Arrays.asList("failed 10000001"), noToken.names());
        withoutToken.stop();

        Events afterStop = new Events();
        SpeechSynthesizer stopped = request(afterStop, "hello", SpeechSynthesizer.SAMPLE_RATE_16K);
        // Stop before start leaves the request unable to run, and start then reports the same
        // failure.
        stopped.stop();
        stopped.start();
        afterStop.await();
        assertEquals(Arrays.asList("failed 10000001"), afterStop.names());
    }

    @Test
    public void releaseRunsWhatWasPostedThenEndsTheThread() throws Exception {
        Events posted = new Events();
        request(posted, "hello", SpeechSynthesizer.SAMPLE_RATE_16K).start();
        // quitSafely still runs the start posted just before it.
        client.release();
        posted.await();
        assertEquals(Arrays.asList("started", "audio", "completed"), posted.names());

        Events late = new Events();
        request(late, "hello", SpeechSynthesizer.SAMPLE_RATE_16K).start();
        // The thread has ended, so a later start gets no end event within 500 ms.
        assertFalse(late.done.await(500, TimeUnit.MILLISECONDS));
    }
}
