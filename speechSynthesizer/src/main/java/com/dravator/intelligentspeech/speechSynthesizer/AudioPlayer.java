package com.dravator.intelligentspeech.speechSynthesizer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays 16 kHz mono 16-bit PCM chunks from a queue on its own thread, and reports the end of
 * playback once the queue has stayed empty long enough.
 */
public class AudioPlayer {
    private static String TAG = "AudioPlayerGk:::";
    //初始化播放器
    private final int SAMPLE_RATE = 16000; //采样率
    //播放状态
    private volatile int playStatus = AudioPlayerStatus.INIT;
    //播放线程
    private Thread ttsPlayerThread;
    //音频队列
    private volatile LinkedBlockingQueue<byte[]> audioQueue;
    //AudioTrack
    private AudioTrack audioTrack;
    //最小缓冲区
    private int iMinBufSize;
    //播放标志
    private volatile boolean enable;
    //接口
    private onPlayFinishListen listen;
    //是否结束
    private volatile boolean isEnd = false;
    private volatile int emptyCount = 0;
    //重复次数
    private int MAX_RETRY_COUNT = 30;
    private int MIN_RETRY_COUNT = 10;
    //临时存储播放内容
    private volatile byte[] tempData;

    AudioPlayer() {
        audioQueue = new LinkedBlockingQueue<byte[]>();
        iMinBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);


        // The track buffer is ten times the platform minimum for this format.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinBufSize * 10,
                AudioTrack.MODE_STREAM);
        enable = true;
        ttsPlayerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (enable) {
                    if (playStatus == AudioPlayerStatus.PAUSE || playStatus == AudioPlayerStatus.END) {
                        continue;
                    } else {
                        tempData = getAudioData();
                        if (tempData == null) {
                            // Empty polls are counted only in PLAY, so in INIT, before any data
                            // has arrived, no finish is reported.
                            if (playStatus == AudioPlayerStatus.PLAY) {
                                emptyCount++;
                                // Each empty poll sleeps 40 ms. The finish is reported after more
                                // than 30 empty polls (about 1.24 s), or after more than 10 (about
                                // 0.44 s) when isEnd is set.
                                if (emptyCount > (isEnd ? MIN_RETRY_COUNT : MAX_RETRY_COUNT)) {
                                    playStatus = AudioPlayerStatus.END;
                                    emptyCount = 0;
                                    if (listen != null)
                                        listen.onFinish();
                                }
                            }
                            try {
                                Thread.sleep(40);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // Audio has arrived, so only an unbroken run of empty polls reports a
                        // finish.
                        emptyCount = 0;
                        // Holding the lock that pause() and stop() take, so neither can come
                        // between the status check and play(). A chunk taken just before stop() is
                        // dropped; one taken before pause() waits in the paused track for resume().
                        synchronized (AudioPlayer.this) {
                            if (playStatus == AudioPlayerStatus.END) {
                                continue;
                            }
                            // The track is started on the first data after creation or stop.
                            if (playStatus != AudioPlayerStatus.PAUSE
                                    && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                audioTrack.play();
                            }
                        }
                        audioTrack.write(tempData, 0, tempData.length);
                    }
                }
                // Waits for release() to finish with the track before releasing it.
                synchronized (AudioPlayer.this) {
                    audioTrack.release();
                }
            }
        });
        ttsPlayerThread.start();
    }

    /**
     * Empty arrays are still queued, but only non-empty data moves INIT or END to PLAY. The queue
     * rejects null.
     */
    public synchronized void setAudioData(byte[] bytes) {
        audioQueue.offer(bytes);
        if ((playStatus == AudioPlayerStatus.INIT || playStatus == AudioPlayerStatus.END) && bytes.length > 0) {
            playStatus = AudioPlayerStatus.PLAY;
        }
    }

    public synchronized byte[] getAudioData() {
        return audioQueue.poll();
    }

    /**
     * 暂停播放
     */
    public synchronized void pause() {
        // Queued audio is kept, so playback continues from it on resume.
        playStatus = AudioPlayerStatus.PAUSE;
        audioTrack.pause();
    }

    /**
     * 恢复播放
     */
    public void resume() {
        if (playStatus == AudioPlayerStatus.PAUSE) {
            playStatus = AudioPlayerStatus.PLAY;
            audioTrack.play();
        }
    }

    /**
     * 停止播放
     */
    public synchronized void stop() {
        // END is set first so the player thread stops polling. Being synchronized like
        // getAudioData, clearing cannot overlap a poll. The flush drops audio already written to
        // the track.
        playStatus = AudioPlayerStatus.END;
        audioQueue.clear();
        audioTrack.flush();
        audioTrack.pause();
        audioTrack.stop();
    }

    /**
     * 释放
     */
    public synchronized void release() {
        // The player thread exits after its current pass and then releases the track, and enable
        // is never set back, so this instance cannot play again.
        enable = false;
        audioQueue.clear();
        audioTrack.flush();
        audioTrack.pause();
        audioTrack.stop();
    }

    public int getPlayStatus() {
        return playStatus;
    }

    public boolean isEnd() {
        return isEnd;
    }

    /**
     * Selects the shorter empty-queue wait used before reporting a finish.
     */
    public void setEnd(boolean end) {
        isEnd = end;
    }

    /**
     * 播放完成
     */
    public interface onPlayFinishListen {
         void onFinish();
    }

    public void setListen(onPlayFinishListen listen) {
        this.listen = listen;
    }
}
