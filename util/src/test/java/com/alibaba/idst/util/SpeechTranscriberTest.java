/*
 * Robolectric tests for the transcriber against a live speech service, using audio produced by the
 * SDK's own synthesizer. Each test builds a request from a per-test NlsClient and registers an
 * Events recorder as its callback. The test thread then blocks on the recorder's latches and
 * checks the order of the collected event names. The recorder tests swap in a fake microphone
 * source that replays a byte array and then endless silence.
 */
package com.alibaba.idst.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class SpeechTranscriberTest {

    private static final int CHUNK = 3200;
    private static byte[] speech;

    /**
     * JUnit makes a new instance for each test, so each test gets its own client, released after
     * it.
     */
    private final NlsClient client = new NlsClient();

    @After
    public void releaseClient() {
        client.release();
    }

    /** Records the transcription events in order, with the words of each sentence end. */
    static class Events implements SpeechTranscriberWithRecorderCallback {
        final List<String> names = new ArrayList<>();
        final List<String> sentences = new ArrayList<>();
        /**
         * Released at the first sentence end, so a test can stop a live microphone once one
         * sentence has arrived.
         */
        final CountDownLatch sentenceEnd = new CountDownLatch(1);
        /**
         * Released by either completed or failed, so it marks the end of the task whatever the
         * outcome.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written by the callbacks and read by the test thread, hence volatile.
         */
        volatile long voiceBytes;
        volatile int loudest;

        private synchronized void add(String name) {
            // Runs of "changed" collapse to one entry, so the sequence does not depend on how many
            // partial results arrive; e.g. changed, changed, end is stored as changed, end.
            if (names.isEmpty() || !name.equals("changed") || !names.get(names.size() - 1).equals("changed")) {
                names.add(name);
            }
        }

        public void onTranscriptionStarted(String message, int status) {
            add("started");
        }

        public void onTranscriptionCompleted(String message, int status) {
            add("completed");
            done.countDown();
        }

        public void onTranscriptionResultChanged(String message, int status) {
            add("changed");
        }

        public void onSentenceBegin(String message, int status) {
            add("begin");
        }

        public void onSentenceEnd(String message, int status) {
            // Takes the first "result" string value in the message; with no match, null is stored,
            // which assertSentencesTranscribed later rejects.
            Matcher words = Pattern.compile("\"result\":\"([^\"]*)\"").matcher(message);
            // Locks the same monitor as add and names(), so the lists are not changed while being
            // copied.
            synchronized (this) {
                sentences.add(words.find() ? words.group(1) : null);
            }
            add("end");
            sentenceEnd.countDown();
        }

        public void onTaskFailed(String message, int status) {
            add("failed");
            done.countDown();
        }

        public void onChannelClosed(String message, int status) {
        }

        public void onVoiceData(byte[] data, int size) {
            voiceBytes += size;
        }

        public void onVoiceVolume(int volume) {
            loudest = Math.max(loudest, volume);
        }

        synchronized List<String> names() {
            return new ArrayList<>(names);
        }

        void await(CountDownLatch latch) throws InterruptedException {
            // Fails after 60 seconds, and the message lists the events seen so far.
            assertTrue("event missing, got " + names(), latch.await(60, TimeUnit.SECONDS));
        }

        /** started, begin, ..., end, completed, with words in every sentence. */
        void assertSentencesTranscribed() {
            List<String> got = names();
            // subList throws if fewer than two events arrived, which also fails the test.
            assertEquals(got.toString(), Arrays.asList("started", "begin"), got.subList(0, 2));
            assertEquals(got.toString(), Arrays.asList("end", "completed"), got.subList(got.size() - 2, got.size()));
            assertFalse(sentences.isEmpty());
            for (String words : sentences) {
                assertFalse("no words in " + sentences, words == null || words.trim().isEmpty());
            }
        }
    }

    /** An English sentence made by the SDK's own synthesizer at 16 kHz, between silences. */
    private byte[] speech() throws Exception {
        // Cached in a static field, so the synthesizer runs once per class, not once per test.
        if (speech == null) {
            SpeechSynthesizerTest.Events events = new SpeechSynthesizerTest.Events();
            SpeechSynthesizer synthesizer = client.createSynthesizerRequest(events);
            synthesizer.setAppkey("appkey");
            synthesizer.setToken("token");
            synthesizer.setSampleRate(SpeechSynthesizer.SAMPLE_RATE_16K);
            synthesizer.setSpeechRate(-200);
            synthesizer.setText("hello world this is a test");
            synthesizer.start();
            events.await();
            synthesizer.stop();
            ByteArrayOutputStream padded = new ByteArrayOutputStream();
            // Zero bytes are silent PCM; the 16000-byte lead-in and the 48000-byte tail put
            // silence around the spoken words.
            padded.write(new byte[16000]);
            padded.write(events.pcm.toByteArray());
            padded.write(new byte[48000]);
            speech = padded.toByteArray();
        }
        return speech;
    }

    private Events transcribe(boolean intermediateResult) throws Exception {
        byte[] audio = speech();
        Events events = new Events();
        SpeechTranscriber transcriber = client.createTranscriberRequest(events);
        transcriber.setAppkey("appkey");
        transcriber.setToken("token");
        transcriber.setFormat("pcm");
        transcriber.setSampleRate(16000);
        transcriber.enableIntermediateResult(intermediateResult);
        transcriber.start();
        byte[] chunk = new byte[CHUNK];
        // Sends the audio in 3200-byte chunks; the last one may be shorter. For example, 70000
        // bytes yield 21 full chunks and a final chunk of 2800, and only size bytes are passed, so
        // stale bytes left in the reused buffer are not sent.
        for (int offset = 0; offset < audio.length; offset += CHUNK) {
            int size = Math.min(CHUNK, audio.length - offset);
            System.arraycopy(audio, offset, chunk, 0, size);
            transcriber.sendAudio(chunk, size);
        }
        transcriber.stop();
        // Waits for completed or failed, not for a sentence end, so every final result has arrived
        // before the checks.
        events.await(events.done);
        return events;
    }

    @Test
    public void transcribesStreamedSpeechIntoSentences() throws Exception {
        Events withIntermediate = transcribe(true);
        withIntermediate.assertSentencesTranscribed();
        // With intermediate results on, partial updates must appear; with them off, none may.
        assertTrue(withIntermediate.names().contains("changed"));

        Events withoutIntermediate = transcribe(false);
        withoutIntermediate.assertSentencesTranscribed();
        assertFalse(withoutIntermediate.names().contains("changed"));
    }

    @Test
    public void startWithoutTokenReportsTaskFailed() throws Exception {
        Events events = new Events();
        SpeechTranscriber transcriber = client.createTranscriberRequest(events);
        transcriber.setAppkey("appkey");
        // No token is set, so the task must fail without ever reporting started.
        transcriber.start();
        events.await(events.done);
        transcriber.stop();
        assertEquals(Arrays.asList("failed"), events.names());
    }

    /** Feeds AudioRecord with the speech, then silence, at ten times real time. */
    private void feedMicrophone(final byte[] audio) {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            private final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
                private int position;

                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // Once position passes the end, copied is 0 and the read is pure silence. For
                    // a 5000-byte array and 3200-byte reads, the first read copies 3200, the
                    // second copies 1800 and zero-fills 1400, and later reads are all zeros.
                    int copied = Math.max(0, Math.min(size, audio.length - position));
                    System.arraycopy(audio, Math.min(position, audio.length), data, offset, copied);
                    Arrays.fill(data, offset + copied, offset + size, (byte) 0);
                    // Advances by the full request and always returns size, so the recorder never
                    // sees an end of input.
                    position += size;
                    try {
                        // Sleeps 1 ms per 320 bytes, so a 3200-byte read takes 10 ms.
                        Thread.sleep(size / 320);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the recording thread can still see it.
                        Thread.currentThread().interrupt();
                    }
                    return size;
                }
            };

            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
                // Every AudioRecord gets this one source, so its read position carries over
                // between recorders.
                return source;
            }
        });
    }

    @Test
    public void recorderFeedsTheTranscriberAndTheUserCallback() throws Exception {
        feedMicrophone(speech());
        Events events = new Events();
        SpeechTranscriberWithRecorder transcriber = client.createTranscriberWithRecorder(events);
        transcriber.setAppkey("appkey");
        transcriber.setToken("token");
        transcriber.enableIntermediateResult(true);
        transcriber.start();
        // The fake microphone never ends, so the test stops only after the first sentence end.
        events.await(events.sentenceEnd);
        transcriber.stop();
        events.await(events.done);

        events.assertSentencesTranscribed();
        assertTrue(events.names().contains("changed"));
        // The recorder must have passed on at least half as many bytes as the speech holds to the
        // user callback.
        assertTrue(events.voiceBytes >= speech().length / 2);
        assertTrue(events.loudest > 40);
    }

    @Test
    public void failureStopsTheRecording() throws Exception {
        // An empty array makes the microphone deliver only silence.
        feedMicrophone(new byte[0]);
        Events events = new Events();
        SpeechTranscriberWithRecorder transcriber = client.createTranscriberWithRecorder(events);
        // No appkey is set, so the task fails right after start.
        transcriber.setToken("token");
        transcriber.start();
        events.await(events.done);
        // Samples the byte count twice, 300 ms apart; an unchanged count shows that the recording
        // no longer delivers data after the failure.
        Thread.sleep(300);
        long recorded = events.voiceBytes;
        Thread.sleep(300);
        assertEquals(recorded, events.voiceBytes);
        assertEquals(Arrays.asList("failed"), events.names());
    }
}
