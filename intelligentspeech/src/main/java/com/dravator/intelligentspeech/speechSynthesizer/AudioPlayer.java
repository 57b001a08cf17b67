package com.dravator.intelligentspeech.speechSynthesizer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays 16 kHz mono 16-bit PCM chunks from a queue. One background thread, started in the
 * constructor, pulls the chunks and writes them to the AudioTrack.
 */
public class AudioPlayer {

    private final int SAMPLE_RATE = 16000;
    /**
     * 音频总队列
     */
    private volatile LinkedBlockingQueue<byte[]> audioQueue;

    /**
     * 缓存数据
     */
    private volatile byte[] tempData;

    /**
     * 当前播放状态
     */
    private volatile int mPlayStatus = AudioPlayerStatus.INIT;

    /**
     * 缓冲区大小
     */
    private int iMinBufSize;

    /**
     * AudioTrack
     */
    private AudioTrack audioTrack ;

    /**
     * 拉取数据播放线程
     */
    private Thread ttsPlayerThread;

    /**
     * 是否开启线程
     */
    private volatile boolean enable = false;

    /**
     * 音频是否播完标识
     */
    private volatile boolean isEnd = false;

    private static String TAG = "AudioPlayerGk:::";

    /**
     * 空队列时，拉取的次数，当次数大于重试上限即判断为队列播完
     */
    private volatile int emptyCount = 0;
    private int MAX_RETRY_COUNT = 30;
    private int MIN_RETRY_COUNT = 10;

    private onPlayFinishListen listen;

    AudioPlayer(){
        this.audioQueue = new LinkedBlockingQueue<>();
        iMinBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The stream buffer is ten times the minimum size the platform reports for this format.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinBufSize * 10, AudioTrack.MODE_STREAM);

        enable = true;
        ttsPlayerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (enable) {
                    // While paused or ended, the loop neither polls nor sleeps, so queued chunks
                    // stay in the queue until the status changes.
                    if (getPlayStatus() == AudioPlayerStatus.PAUSE || getPlayStatus() == AudioPlayerStatus.END) {
                        continue;
                    }

                    tempData = getAudioData();
                    if (tempData == null) {
                        // Empty polls count only in PLAY. In READY the loop keeps waiting for the
                        // first chunk with no limit.
                        if (mPlayStatus == AudioPlayerStatus.PLAY) {
                            emptyCount++;
                            // Each empty poll sleeps 40 ms. END therefore fires after 11 empty
                            // polls (about 440 ms) when isEnd is true, and after 31 (about 1240
                            // ms) otherwise.
                            if (emptyCount > (isEnd ? MIN_RETRY_COUNT : MAX_RETRY_COUNT)) {
                                setPlayStatus(AudioPlayerStatus.END);
                                emptyCount = 0;
                                if (listen != null) {
                                    // onFinish runs on this player thread, not the caller's
                                    // thread.
                                    listen.onFinish();
                                }
                            }
                        }
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // Audio has arrived, so only an unbroken run of empty polls ends playback.
                    emptyCount = 0;
                    // Holding the lock that setPlayStatus takes, so pause() or stop() cannot come
                    // between the status check and play(). A chunk taken just before stop() is
                    // dropped; one taken before pause() waits in the paused track for resume().
                    synchronized (AudioPlayer.this) {
                        if (getPlayStatus() == AudioPlayerStatus.END) {
                            continue;
                        }
                        // READY becomes PLAY only once real audio arrives, so end-of-queue
                        // counting starts after playback begins.
                        if (getPlayStatus() == AudioPlayerStatus.READY) {
                            setPlayStatus(AudioPlayerStatus.PLAY);
                        }
                        // Restarts the track after stop() has halted it.
                        if (getPlayStatus() != AudioPlayerStatus.PAUSE
                                && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            audioTrack.play();
                        }
                    }
                    audioTrack.write(tempData, 0, tempData.length);
                }
                // Waits for release() to finish with the track before releasing it.
                synchronized (AudioPlayer.this) {
                    audioTrack.release();
                }
            }
        });

        ttsPlayerThread.start();
    }

    public synchronized void setAudioData(byte[] data) {
        audioQueue.offer(data);
    }

    public byte[] getAudioData() {
        return audioQueue.poll();
    }

    /**
     * 暂停播放
     */
    public void pause() {
        setPlayStatus(AudioPlayerStatus.PAUSE);
        // The status changes first, so the loop stops pulling chunks before the track pauses.
        audioTrack.pause();
    }

    /**
     * 恢复播放
     */
    public void resume() {
        //同步条件
        if (mPlayStatus == AudioPlayerStatus.PAUSE) {
            //播放器开始播放
            setPlayStatus(AudioPlayerStatus.PLAY);
            audioTrack.play();
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        // END is set first so the loop stops writing. The queue is cleared so stale chunks are not
        // played later. flush drops audio already buffered in the track.
        setPlayStatus(AudioPlayerStatus.END);
        audioQueue.clear();
        audioTrack.flush();
        audioTrack.pause();
        audioTrack.stop();
    }

    /**
     * 释放Player
     */
    public synchronized void release() {
        // Ends the player loop after its current pass, and the loop then releases the track; a new
        // AudioPlayer is needed to play again.
        enable = false;
        audioQueue.clear();
        audioTrack.flush();
        audioTrack.pause();
        audioTrack.stop();
    }


    /**
     * 获取播放器当前状态
     */
    public int getPlayStatus() {
        return mPlayStatus;
    }

    public synchronized void setPlayStatus(int playStatus) {
        this.mPlayStatus = playStatus;
    }



    public boolean isEnd() {
        return isEnd;
    }

    /**
     * 外部设置结束状态
     */
    public void setEnd(boolean end) {
        // Set to true when the next segment continues the same item. This shortens the empty-queue
        // wait between segments.
        isEnd = end;
    }

    public void setListen(onPlayFinishListen listen){
        this.listen = listen;
    }

    public interface onPlayFinishListen{
        void onFinish();
    }
}
