/*
 * Distinct int constants, each a different bit, for the states AudioPlayer keeps in its status
 * field and that callers compare with ==.
 */
package com.dravator.intelligentspeech.speechSynthesizer;

public class AudioPlayerStatus {

    /**
     * 初始状态
     */
    public static final int INIT = 0x01;

    /**
     * 播放状态
     */
    public static final int PLAY = 0x10;

    /**
     * 暂停状态
     */
    public static final int PAUSE = 0x100;

    /**
     * 结束状态
     */
    public static final int END = 0x1000;

    /**
     * 初始化完成
     */
    public static final int READY = 0x10000;

}
