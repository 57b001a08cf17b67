/*
 * Coordinates text-to-speech playback. Callers hand in a list of SpeechEntity items, which are cut
 * into segments of at most 300 characters and synthesized one at a time through an NlsClient
 * request. That request's callback queues PCM chunks into an AudioPlayer. When the player drains a
 * segment, its finish listener advances to the next segment and starts synthesis for it, reporting
 * item starts and finishes to one SpeechSynthesiezrListener. Credentials come from
 * setAppKeyAndToken or from a TokenLoader before each start. init must run first, and release
 * tears down the player and client until restart. Lock settings are stored and pushed to a bound
 * LockService binder.
 */
package com.dravator.intelligentspeech.speechSynthesizer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.alibaba.idst.util.NlsClient;
import com.alibaba.idst.util.SpeechSynthesizer;
import com.alibaba.idst.util.SpeechSynthesizerCallback;
import com.dravator.intelligentspeech.speechSynthesizer.listener.SpeechSynthesiezrListener;
import com.dravator.intelligentspeech.speechSynthesizer.service.LockService;
import com.dravator.intelligentspeech.token.Token;
import com.dravator.intelligentspeech.token.TokenLoader;
import com.dravator.intelligentspeech.token.TokenLoaderCallBack;

import java.util.ArrayList;
import java.util.List;

public class SpeechSynthesizerManage {

    /**
     * Created lazily by instance() with double-checked locking; volatile so another thread never
     * sees a partly built object.
     */
    private static volatile SpeechSynthesizerManage manage;

    private Context mContext;

    private SpeechSynthesizer speechSynthesizer = null;

    /**
     * Created in init and nulled by release; restart checks it to decide whether to run init
     * again.
     */
    NlsClient nlsClient;

    /**
     * Segments actually synthesized; each carries the index of its item in originalList and its
     * piece number within that item.
     */
    private volatile List<SpeechEntity> speechList = new ArrayList<>();

    /**
     * Items as handed in, addressed by the index stored on each segment; onSpeekStart reports
     * entries from here.
     */
    private List<SpeechEntity> originalList = new ArrayList<>();

    private SpeechSynthesiezrListener listener;

    /**
     * currentPosition is the segment being synthesized or played in speechList; currentIndex is
     * the item index last announced through onSpeekStart, and stays -1 until the first chunk
     * arrives.
     */
    private int currentPosition = 0, currentIndex = -1;

    /**
     * Longest text sent in one synthesis request; handleList cuts longer items.
     */
    private final int CONTENT_LENGTH = 300;

    private AudioPlayer audioPlayer;

    /**
     * Set on a request's first audio chunk and cleared on completion, failure or cancel, so
     * onBinaryReceived does its start bookkeeping once per request.
     */
    private volatile boolean synthesizing = false;

    /**
     * 当前播报的条目
     */
    private SpeechEntity currentSpeechEntity;

    /**
     * startSpeak treats a non-empty appKey together with a non-empty staticToken as enough to skip
     * the token loader.
     */
    private String appKey = "";

    /**
     * Filled from the TokenLoader; used only while staticToken is empty.
     */
    private String dynamictoken = "";

    private String staticToken = "";

    private boolean lockEnable = false;

    private Class<?> lockActivityClass;

    /**
     * Kept here so onServiceConnected can pass it to the binder when it was set before the service
     * bound.
     */
    private int lockedStatus = 0;

    private SpeechSynthesizerManage(){}

    private TokenLoader tokenLoader;

    public static SpeechSynthesizerManage instance(){
        if(manage == null){
            synchronized (SpeechSynthesizerManage.class){
                if(manage == null){
                    manage = new SpeechSynthesizerManage();
                }
            }
        }

        return manage;
    }

    /**
     * Must run before anything that touches audioPlayer or nlsClient; restart calls it again only
     * after release has nulled both.
     */
    public void init(Context context){
        Intent intent = new Intent(context, LockService.class);
        //绑定服务
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        mContext = context;
        audioPlayer = new AudioPlayer();
        nlsClient = new NlsClient();
        // Runs on the AudioPlayer thread after enough empty polls in PLAY status, and either moves
        // on to the next segment or reports the whole list done.
        audioPlayer.setListen(new AudioPlayer.onPlayFinishListen() {
            @Override
            public void onFinish() {
                if (speechList.size() > 0) {
                    if (currentPosition == speechList.size() - 1) {
                        if (listener != null) {
                            listener.onSpeekFinish(currentSpeechEntity.getContent(), currentSpeechEntity);
                            listener.onAllFinish();
                        }
                        // false makes AudioPlayer wait for more than 30 empty polls, 40 ms apart,
                        // before it calls the next finish.
                        audioPlayer.setEnd(false);
                    } else {
                        currentPosition++;
                        // A new item index means the current item has ended. Example: with
                        // segments indexed 0, 0, 1, moving from position 1 to 2 reports item 0
                        // finished, but moving from 0 to 1 does not.
                        if (speechList.get(currentPosition).getIndex() != speechList.get(currentPosition - 1).getIndex()) {
                            if (listener != null)
                                listener.onSpeekFinish(currentSpeechEntity.getContent(), currentSpeechEntity);
                            audioPlayer.setEnd(false);
                        } else {
                            // true lets the player end the next segment after more than 10 empty
                            // polls instead of 30, roughly 0.4 s against 1.2 s at 40 ms, so the
                            // pieces of a split item follow each other with a shorter gap.
                            audioPlayer.setEnd(true);
                        }
                        currentSpeechEntity = speechList.get(currentPosition);
                        // false leaves the player and request alone, so no onUserStop fires
                        // between segments.
                        innerSpeak(currentSpeechEntity.getContent(), false);
                    }
                }
            }
        });
    }

    /**
     * A new instance is made for each request in getSpeechSynthesizer; it feeds audio to the
     * player and reports progress to the listener.
     */
    private class CallBack implements SpeechSynthesizerCallback{
        @Override
        public void onSynthesisStarted(String taskId, int status) {
        }

        @Override
        public void onSynthesisCompleted(String taskId, int status) {
            if(listener != null){
                // Means all audio for this segment has been received, not played; playback goes on
                // from the player's queue.
                listener.onGetDataFinish();
            }
            if(isSynthesizing()){
                setSynthesizing(false);
            }
        }
        @Override
        public void onBinaryReceived(byte[] data, int status) {
            // On a request's first chunk, the item is announced only when it differs from the one
            // last announced, so later pieces of a split item do not fire onSpeekStart again.
            if(!isSynthesizing()) {
                setSynthesizing(true);
                if (listener != null) {
                    if (originalList.size() > 0) {
                        int index = speechList.get(currentPosition).getIndex();
                        if (currentIndex != index) {
                            currentIndex = index;
                            listener.onSpeekStart(originalList.get(currentIndex));
                        }
                    } else if (currentIndex == -1) {
                        listener.onSpeekStart(new SpeechEntity());
                        currentIndex = 0;
                    }

                }
            }
            // Every chunk, including the first, goes to the player's queue.
            audioPlayer.setAudioData(data);
        }

        @Override
        public void onTaskFailed(String taskId, int status) {
            if (listener != null)
                listener.onError(status, taskId);

            if(isSynthesizing()){
                setSynthesizing(false);
            }
        }

        @Override
        public void onChannelClosed(String taskId, int status) {
        }
    }

    private SpeechSynthesizer getSpeechSynthesizer() {

        // A fresh request is created on every call and replaces the field, so pause, resume and
        // cancelSynthesizer act on the latest one.
        speechSynthesizer = nlsClient.createSynthesizerRequest(new CallBack());

        if (speechSynthesizer == null) {
            return null;
        }
        // 发声音色
        speechSynthesizer.setVoice(chosenVoice);
        // 语速
        speechSynthesizer.setSpeechRate(speechRate);
        // 音频采样率
        speechSynthesizer.setSampleRate(sampleRate);
        // 音频格式
        speechSynthesizer.setFormat(format);
        speechSynthesizer.setSpeechRate(speechRate);

        speechSynthesizer.setAppkey(appKey);

        // A static token, when set, takes precedence over the loaded one.
        speechSynthesizer.setToken(TextUtils.isEmpty(staticToken)? dynamictoken : staticToken);

        return speechSynthesizer;
    }


    public void setTokenLoader(TokenLoader loader){
        this.tokenLoader = loader;
    }

    public TokenLoader getTokenLoader(){
        return tokenLoader;
    }

    /**
     * index is the position in list of the item to start from. Without both a static token and an
     * appKey, the token is loaded first and speaking starts in the loader's callback; a null token
     * or a load error means nothing is spoken and the listener hears nothing.
     */
    public void startSpeak(List<SpeechEntity> list, int index){
        //已设置静态Token和appKey时直接播放
        if(!TextUtils.isEmpty(staticToken) && !TextUtils.isEmpty(appKey)) {
            speak(list, index);
        }else{
            if(getTokenLoader() == null){
                throw new IllegalArgumentException("tokenLoader is null !");
            }
            getTokenLoader().loadToken(new TokenLoaderCallBack() {
                @Override
                public void onTokenLoadSuccess(Token mToken) {
                    if(mToken != null){
                        // An appKey that is already set, for example by setAppKeyAndToken, is
                        // kept; only the token is replaced.
                        if(TextUtils.isEmpty(appKey)) {
                            appKey = mToken.getAppKey();
                            dynamictoken = mToken.getToken();
                        }else{
                            dynamictoken = mToken.getToken();
                        }
                        speak(list, index);

                    }
                }
                @Override
                public void onTokenLoadError() {
                }
            });
        }
    }


    /**
     * Follows the same credential path as the list form, and speaks the entity as a one-item list.
     */
    public void startSpeak(SpeechEntity speechEntity){
         if(!TextUtils.isEmpty(staticToken) && !TextUtils.isEmpty(appKey)) {
            speak(speechEntity);
         }else{
             if(getTokenLoader() == null){
                 throw new IllegalArgumentException("tokenLoader is null !");
             }
             getTokenLoader().loadToken(new TokenLoaderCallBack() {
                 @Override
                 public void onTokenLoadSuccess(Token mToken) {
                     if(mToken != null){

                         if(TextUtils.isEmpty(appKey)) {
                             appKey = mToken.getAppKey();
                             dynamictoken = mToken.getToken();
                         }else{
                             dynamictoken = mToken.getToken();
                         }
                         speak(speechEntity);
                     }
                 }
                 @Override
                 public void onTokenLoadError() {
                 }
             });
         }
    }

    private void speak(SpeechEntity speechEntity){
        List<SpeechEntity> list = new ArrayList<>();
        list.add(speechEntity);
        speak(list, 0);
    }

    /**
     * Resets both lists and stops the current playback, which fires onUserStop when a listener is
     * set, before loading the new list. Example: index 2 with items of 100, 700 and 50 characters
     * gives segments indexed 0, 1, 1, 1, 2, so currentPosition becomes 4.
     */
    private void speak(List<SpeechEntity> list, int index) {
        clearList();
        stop();
        // An index past the end leaves currentSpeechEntity null, and getPositionByIndex then
        // returns -1, so nothing starts.
        if(list.size() > index)
         currentSpeechEntity = list.get(index);
        originalList.addAll(list);
        this.speechList.addAll(handleList(list));
        currentPosition = getPositionByIndex(index);
        if (getSpeechSynthesizer() != null && speechList.size() > 0 && currentPosition != -1) {
                // 设置要合成的文本，须在start方法前调用
                speechSynthesizer.setText(speechList.get(currentPosition).getContent());
                // 启动语音合成，返回值小于0表示失败
                int status = speechSynthesizer.start();

                // When a listener is set, a negative start status reports onInitError and stops
                // the request. On success the player is set to READY, so its thread switches to
                // PLAY on the first chunk.
                if (status < 0) {
                    if(listener != null) {
                        listener.onInitError();
                        speechSynthesizer.stop();
                    }else if(!isSynthesizing()){
                        setSynthesizing(true);
                    }
                }else
                    audioPlayer.setPlayStatus(AudioPlayerStatus.READY);
        }
    }

    /**
     * With isForce, playback is stopped and the current request cancelled first, as next and
     * previous need; the finish listener passes false because the player has already drained.
     */
    private void innerSpeak(String content, boolean isForce) {
        if(isForce)stop();

        if (getSpeechSynthesizer() != null) {
                // 设置要合成的文本，须在start方法前调用
                speechSynthesizer.setText(content);
                // 启动语音合成，返回值小于0表示失败
                int status = speechSynthesizer.start();

                if(status < 0){
                    if(listener != null){
                        listener.onInitError();
                        speechSynthesizer.stop();
                    }else if(!isSynthesizing()){
                        setSynthesizing(true);
                    }
                }else
                    audioPlayer.setPlayStatus(AudioPlayerStatus.READY);
        }
    }

    /**
     * 设置播报语速
     */
    private int speechRate = 0;

    /**
     * 设置发声音色
     */
    private String chosenVoice = "xiaoyun";

    /**
     * 设置音频采样率
     */
    private final String sampleRate = SpeechSynthesizer.SAMPLE_RATE_16K;

    /**
     * 设置音频格式
     */
    private final String format = "pcm";

    public void setAppKeyAndToken(String appKey, String token){
        // With both values non-empty, startSpeak skips the TokenLoader entirely.
        this.appKey = appKey;
        this.staticToken = token;
    }

    /**
     * Example: a 650-character item becomes segments of 300, 300 and 50 characters, with piece 0,
     * 1 and 2, all sharing one index. The callers add the items to originalList first, so each
     * index is the item's place there, counted after the items already held.
     */
    private List<SpeechEntity> handleList(List<SpeechEntity> list){
        List<SpeechEntity> mList = new ArrayList<>();
        int index = originalList.size() - list.size();
        for (SpeechEntity entity : list) {
            int piece = 0;
            String str = entity.getContent();
            // Text is cut with substring on UTF-16 chars, so a 600-character item gives exactly
            // two 300-character segments and no empty tail.
            while (str.length() > CONTENT_LENGTH) {
                SpeechEntity mEntity = new SpeechEntity(entity.getId(), entity.getTitle(), str.substring(0, CONTENT_LENGTH));
                mEntity.setPiece(piece++);
                mEntity.setIndex(index);
                mList.add(mEntity);
                str = str.substring(CONTENT_LENGTH);
                // Any split item switches the player to the short end wait, which the finish
                // listener then sets again for each segment.
                audioPlayer.setEnd(true);
            }
            SpeechEntity mEntity = new SpeechEntity(entity.getId(), entity.getTitle(), str);
            mEntity.setPiece(piece);
            mEntity.setIndex(index);
            mList.add(mEntity);
            index++;
        }
        return mList;
    }

    /**
     * Setting currentIndex back to -1 makes the next first chunk announce its item again.
     */
    private void clearList(){
        currentPosition = 0;
        currentIndex = -1;
        speechList.clear();
        originalList.clear();
        currentSpeechEntity = null;
    }

    /**
     * Appends without moving the current position; the appended items are numbered after the
     * items already there.
     */
    public void addList(List<SpeechEntity> list){
        if(speechList != null && originalList != null){
            originalList.addAll(list);
            speechList.addAll(handleList(list));
        }
    }

    public boolean isLockEnable() {
        return lockEnable;
    }

    /**
     * The value is stored for onServiceConnected and forwarded at once only when the binder is
     * already connected; setLockActivity and setLockedStatus do the same.
     */
    public void setLockEnable(boolean lockEnable) {
        this.lockEnable = lockEnable;
        if(binder == null)return;
        binder.setLockEnable(lockEnable);
    }

    public void setLockActivity(Class<?> activity) {
        lockActivityClass = activity;
        if(binder == null)return;
        binder.setActivity(activity);
    }

    public void addSpeechSynthesiezrListener(SpeechSynthesiezrListener listener){
        this.listener = listener;
    }

    /**
     * Only checks that a request has been created; the player pauses even when nothing is playing.
     */
    public void pause() {
        if(speechSynthesizer != null) {
            audioPlayer.pause();
        }
    }

    public void resume(){
        if(speechSynthesizer != null) {
            audioPlayer.resume();
        }
    }

    /**
     * Afterwards audioPlayer and nlsClient are null, so stop and every speak call would
     * dereference the null player until restart runs init again.
     */
    public void release(){
        cancelSynthesizer();
        // With no request, pause and resume do nothing until the next speak after restart.
        speechSynthesizer = null;
        mContext.unbindService(connection);
        audioPlayer.release();
        audioPlayer = null;
        nlsClient.release();
        nlsClient = null;
    }

    public void restart(){
        // Runs init again only after release has nulled both; if init never set mContext,
        // requireNonNull throws IllegalArgumentException.
        if(audioPlayer == null && nlsClient == null){
            init(requireNonNull( mContext , "activity maybe null !!"));
        }
    }

    private <T> T requireNonNull(T obj, String message){
        if(obj == null)throw new IllegalArgumentException(message);
        return obj;
    }

    /**
     * Empties the player's queue and halts the track, tells the listener the user stopped, then
     * cancels the request. The lists and position are kept, so next and previous still work from
     * them.
     */
    public void stop(){
        audioPlayer.stop();

        if(listener != null)
            listener.onUserStop();

        cancelSynthesizer();
    }

    /**
     * Same as stop but without onUserStop.
     */
    public void stopNoCallback(){
        audioPlayer.stop();

        cancelSynthesizer();
    }

    private LockService.LockBinder binder;
    /**
     * onServiceConnected replays the stored lock settings, so setters called before binding still
     * take effect.
     */
    private ServiceConnection connection = new ServiceConnection(){

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(service != null && service instanceof LockService.LockBinder){
                binder = (LockService.LockBinder) service;
                binder.setLockEnable(isLockEnable());
                binder.setLockedStatus(lockedStatus);
                if(lockActivityClass != null)
                    binder.setActivity(lockActivityClass);
            }
        }
    };

    public SpeechEntity getCurrentSpeechEntity() {
        return currentSpeechEntity;
    }

    public List<SpeechEntity> getOriginalList(){
        return originalList;
    }

    /**
     * Returns 0 after release, a value that none of the AudioPlayerStatus constants use.
     */
    public int getPlayStatus(){
        if(audioPlayer != null)
            return audioPlayer.getPlayStatus();
        return 0;
    }

    /**
     * Returns the item index of the current segment, not its position in speechList; 0 when the
     * list is empty.
     */
    public int getCurrentPosition(){
        return speechList.size() > 0 && currentPosition < speechList.size() ?
                speechList.get(currentPosition).getIndex() : 0;
    }

    /**
     * Returns the first segment carrying the item index, which is its piece 0, or -1 when no
     * segment has it, as for index -1 or past the last item.
     */
    private int getPositionByIndex(int index){
        for(int i = 0; i < speechList.size(); i++){
            if(speechList.get(i).getIndex() == index){
                return i;
            }
        }
        return -1;
    }

    /**
     * Jumps to piece 0 of the previous item through a forced innerSpeak, which fires onUserStop;
     * on item 0 no segment has index -1, so nothing happens.
     */
    public void previous(){
        if(speechList.size() > 0) {
            int position = getPositionByIndex(speechList.get(currentPosition).getIndex() - 1);
            if(position != -1) {
                currentPosition = position;
                currentSpeechEntity = speechList.get(currentPosition);
                innerSpeak(speechList.get(currentPosition).getContent(), true);
            }
        }
    }

    /**
     * Jumps to piece 0 of the following item; on the last item no segment has that index, so
     * nothing happens.
     */
    public void next(){
        if(speechList.size() > 0) {
            int position = getPositionByIndex(speechList.get(currentPosition).getIndex() + 1);
            if(position != -1) {
                currentPosition = position;
                currentSpeechEntity = speechList.get(currentPosition);
                innerSpeak(speechList.get(currentPosition).getContent(), true);
            }
        }
    }

    /**
     * Cancels only the latest request and clears the flag, so the next first chunk is treated as a
     * new start.
     */
    private void cancelSynthesizer(){
        if(speechSynthesizer != null) {
            speechSynthesizer.cancel();
            if(isSynthesizing()){
                setSynthesizing(false);
            }
        }
    }

    public void setLockedStatus(int lockedStatus){
        this.lockedStatus = lockedStatus;
        if(binder == null)return;
        binder.setLockedStatus(lockedStatus);
    }

    /**
     * Public list of voice names; the default chosenVoice is one of them.
     */
    public String[] voices = new String[]{"amei", "ninger", "ruoxi", "sicheng", "sijia", "siqi", "sitong", "siyue",
            "xiaobei", "xiaogang", "xiaomei", "xiaomeng", "xiaowei", "xiaoxue",
            "xiaoyun", "yina"};

    private void setSynthesizing(boolean synthesizing){
        this.synthesizing = synthesizing;
    }

    public boolean isSynthesizing(){
        return synthesizing;
    }
}
