/*
 * Integer constants for the four player states that AudioPlayer keeps in its playStatus field and
 * that callers compare against.
 */
package com.dravator.intelligentspeech.speechSynthesizer;

public class AudioPlayerStatus {
    //播放状态
    public static final int INIT = 1;
    public static final int PLAY = 2;
    public static final int PAUSE = 3;
    public static final int END = 4;

}
