/*
 * A lazily created singleton that turns text into 16 kHz PCM through NlsClient requests and feeds
 * the received audio to one AudioPlayer. Text is cut into 300-character chunks: single-text mode
 * sends every chunk at once, while list mode keeps the chunks in speechList, each tagged with the
 * index of its source entity, and synthesizes only the chunk at currentPosition. Audio reaches the
 * player through the callback's onBinaryReceived. When the player reports that it has run out of
 * data, the finish listener advances currentPosition and requests the next chunk, firing
 * onSpeekFinish at entity boundaries and onAllFinish after the last chunk. setKey also binds
 * LockService and forwards the lock settings to it once connected.
 */
package com.dravator.intelligentspeech.speechSynthesizer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alibaba.idst.util.NlsClient;
import com.alibaba.idst.util.SpeechSynthesizer;
import com.alibaba.idst.util.SpeechSynthesizerCallback;
import com.dravator.intelligentspeech.speechSynthesizer.listener.SpeechSynthesiezrListener;
import com.dravator.intelligentspeech.speechSynthesizer.service.LockService;

import java.util.ArrayList;
import java.util.List;

public class SpeechSynthesizerManage {
    /**
     * Declared volatile so that the double-checked locking in instance() never hands out a partly
     * built object.
     */
    private static volatile SpeechSynthesizerManage manage;
    // 语音合成客户端
    private SpeechSynthesizer speechSynthesizer = null;
    NlsClient nlsClient;
    //语音播放
    private AudioPlayer audioPlayer;

    /**
     * Passed to setVoice on every new request.
     */
    private String chosenVoice = "amei";
    private final String sampleRate = SpeechSynthesizer.SAMPLE_RATE_16K;
    private final String format = "pcm";
    private int speechRate = 0;
    private String content = "";
    private SpeechSynthesiezrListener listener;
    private SpeechEntity currentSpeechEntity;
    private String appKey = "";
    private String token = "";
    private boolean lockEnable = false;
    private Context context;
    /**
     * Holds the chunks of list mode, while originalList keeps the caller's entities so that a
     * chunk's index can find its source.
     */
    private volatile List<SpeechEntity> speechList = new ArrayList<>();
    private List<SpeechEntity> originalList = new ArrayList<>();
    /**
     * currentPosition points into speechList; currentIndex is the entity index last reported
     * through onSpeekStart, and -1 means none yet.
     */
    private int currentPosition = 0;
    private int currentIndex = -1;
    private final int CONTENT_LENGTH = 300;
    private List<String> tmpList = new ArrayList<>();
    /**
     * Set by the first audio of a request and cleared on completion, so the start check in
     * onBinaryReceived runs once per request.
     */
    private boolean isSynthesizing = false;
    private Class<?> lockActivityClass;

    private SpeechSynthesizerManage() {
        init();
    }

    public static SpeechSynthesizerManage instance() {
        if (manage == null) {
            synchronized (SpeechSynthesizerManage.class) {
                if (manage == null) {
                    manage = new SpeechSynthesizerManage();
                }
            }
        }
        return manage;
    }

    // 各种配置 请参考对应的api文档和demo
    private SpeechSynthesizer getSpeechSynthesizer() {
        // A new request is created on every call and stored in the field, so callers use
        // speechSynthesizer after the null check.
        speechSynthesizer = nlsClient.createSynthesizerRequest(callback);
        if (speechSynthesizer != null) {

            // 设置发音人，必须根据实际情况来设定 否则无返回数据
            speechSynthesizer.setVoice(chosenVoice);
            // 设置发音语速
            speechSynthesizer.setSpeechRate(speechRate);
            // 设置采样率
            speechSynthesizer.setSampleRate(sampleRate);
            // 设置返回文件的格式
            speechSynthesizer.setFormat(format);
            // 设置发音语速
            speechSynthesizer.setSpeechRate(speechRate);
            //appKey
            speechSynthesizer.setAppkey(appKey);
            //token
            speechSynthesizer.setToken(token);

        } else {

            return null;

        }
        return speechSynthesizer;
    }

    private void init() {
        // Creating AudioPlayer also starts its playback thread; restart() runs init again after
        // release().
        audioPlayer = new AudioPlayer();
        nlsClient = new NlsClient();
        audioPlayer.setListen(new AudioPlayer.onPlayFinishListen() {
            @Override
            public void onFinish() {
                if (listener != null) {
                    if (speechList.size() > 0) {
                        // This is the last chunk of the list, so the current entity and the whole
                        // list are reported finished.
                        if (currentPosition == speechList.size() - 1) {
                            listener.onSpeekFinish(currentSpeechEntity.getContent(),currentSpeechEntity);
                            listener.onAllFinish();
                            audioPlayer.setEnd(false);
                        } else {
                            currentPosition++;
                            // setEnd sets how many empty 40 ms polls end the next chunk: true
                            // gives 11 (about 440 ms), false gives 31. A following chunk of the
                            // same entity gets the shorter wait, while a new entity first reports
                            // the previous one finished.
                            if (speechList.get(currentPosition).getIndex() != speechList.get(currentPosition - 1).getIndex()) {
                                listener.onSpeekFinish(currentSpeechEntity.getContent(), currentSpeechEntity);
                                audioPlayer.setEnd(false);
                            } else {
                                audioPlayer.setEnd(true);
                            }
                            currentSpeechEntity = speechList.get(currentPosition);
                            innerSpeak(currentSpeechEntity.getContent(), false);
                        }
                    }else {
                        audioPlayer.setEnd(false);
                        listener.onSpeekFinish(content, currentSpeechEntity);
                        listener.onAllFinish();
                    }
                }
            }
        });
    }

    /**
     * 合成开启
     *
     * @param speechEntity
     * @param isForce
     */
    public void speak(SpeechEntity speechEntity, boolean isForce) {

        // Clearing originalList also makes the callback take its single-text branch.
        clearList();
        currentSpeechEntity = speechEntity;
        if (speechEntity != null && speechEntity.getContent() != null) {
            content = speechEntity.getContent();
        }
        //将文本分割
        while (content.length() > CONTENT_LENGTH) {
            tmpList.add(content.substring(0, CONTENT_LENGTH));
            content = content.substring(CONTENT_LENGTH);
        }
        tmpList.add(content);
        for (String str : tmpList) {
            if (getSpeechSynthesizer() != null) {
                speechSynthesizer.setText(str);
                // Only the first chunk stops what was playing; the later ones queue after it.
                if (isForce) {
                    // stop() flushes the player's queue and fires onUserStop before the new audio
                    // arrives.
                    stop();
                    isForce = false;
                }

                // 开始合成
                if (speechSynthesizer.start() < 0 && listener != null) {
                    listener.onInitError();
                }
                // 停止合成
                speechSynthesizer.stop();
            }
        }
    }

    /**
     * Synthesizes one chunk; with isForce, current playback is stopped first through stop(), which
     * also fires onUserStop.
     */
    private void innerSpeak(String content, boolean isForce) {
        if (getSpeechSynthesizer() != null) {
            speechSynthesizer.setText(content);
            if (isForce) {
                stop();
            }
            // 开始合成
            if (speechSynthesizer.start() < 0 && listener != null) {
                listener.onInitError();
            }
            // 停止合成
            speechSynthesizer.stop();
        }
    }

    /**
     * 列表合成
     *
     * @param list
     */
    public void speak(List<SpeechEntity> list) {
        clearList();
        if (list.size() > 0) {
            currentSpeechEntity = list.get(0);
        }
        // Every entity must have non-null content, because handleList reads each content's length.
        originalList = new ArrayList<>(list);
        speechList.addAll(handleList(list));
        if (getSpeechSynthesizer() != null && speechList.size() > 0) {
            // currentPosition is 0 here because of clearList.
            speechSynthesizer.setText(speechList.get(currentPosition).getContent());
            stop();
            // 开始合成
            if (speechSynthesizer.start() < 0 && listener != null) {
                listener.onInitError();
            }
            // 停止合成
            speechSynthesizer.stop();
        }
    }

    public void speak(List<SpeechEntity> list, final int index) {
        clearList();
        // If index is out of range, currentSpeechEntity stays null.
        if (list.size() > index) {
            currentSpeechEntity = list.get(index);
        }

        originalList = new ArrayList<>(list);
        speechList.addAll(handleList(list));
        // Jumps to the first chunk of the requested entity. With entities of 650 and 100
        // characters, index 1 gives position 3, and an index with no chunks gives -1, so nothing
        // is synthesized.
        currentPosition = getPositionByIndex(index);
        if (getSpeechSynthesizer() != null && speechList.size() > 0 && currentPosition != -1) {
            speechSynthesizer.setText(speechList.get(currentPosition).getContent());
            stop();
            //开始合成
            if (speechSynthesizer.start() < 0 && listener != null) {
                listener.onInitError();
            }
            // 停止合成
            speechSynthesizer.stop();
        }
    }

    /**
     * Every entity's content must be non-null. Chunks are tagged with the entity's position as
     * index and the chunk number as piece. For example, entities of 650 and 100 characters give
     * index 0 with piece 0 to 2, then index 1 with piece 0.
     */
    private List<SpeechEntity> handleList(List<SpeechEntity> list) {
        List<SpeechEntity> mList = new ArrayList<>();
        SpeechEntity mEntity;
        String str;
        int index = 0;
        for (SpeechEntity entity : list) {
            int piece = 0;
            str = entity.getContent();
            while (str.length() > CONTENT_LENGTH) {
                mEntity = new SpeechEntity(entity.getId(), entity.getTitle(), str.substring(0, CONTENT_LENGTH));
                mEntity.setPiece(piece++);
                mEntity.setIndex(index);
                mList.add(mEntity);
                str = str.substring(CONTENT_LENGTH);
                // Runs for each entity longer than 300 characters.
                audioPlayer.setEnd(true);
            }
            mEntity = new SpeechEntity(entity.getId(), entity.getTitle(), str);
            mEntity.setPiece(piece);
            mEntity.setIndex(index);
            mList.add(mEntity);

            ++index;
        }
        return mList;
    }

    /**
     * Resets only list state; the player and the request are left as they are.
     */
    private void clearList() {
        currentPosition = 0;
        currentIndex = -1;
        speechList.clear();
        originalList.clear();
        content = "";
        tmpList.clear();
        currentSpeechEntity = null;
    }

    public void addSpeechSynthesiezrListener(SpeechSynthesiezrListener listener) {
        this.listener = listener;
    }

    public void pause() {
        // Without a request, for example before the first speak or after release, pause is
        // ignored.
        if (speechSynthesizer != null)
            audioPlayer.pause();
    }

    public void resume() {
        if (speechSynthesizer != null)
            audioPlayer.resume();
    }

    public void release() {
        // With no request, pause and resume are ignored until the next speak.
        speechSynthesizer = null;
        audioPlayer.release();
        audioPlayer = null;
        nlsClient.release();
        nlsClient = null;
    }

    public void restart() {
        // Rebuilds the objects only when release() has cleared both of them.
        if (audioPlayer == null && nlsClient == null)
            init();
    }

    public void stop() {
        // This also runs from speak, next and previous, so onUserStop fires there as well as on
        // user action.
        audioPlayer.stop();
        if (listener != null)
            listener.onUserStop();
    }

    public void setKey(String token, String appKey, Context context) {
        // The token and appKey set here are copied into every request made afterwards.
        this.context = context;
        this.token = token;
        this.appKey = appKey;
        Intent intent = new Intent(context, LockService.class);
        context.bindService(intent,connection, Context.BIND_AUTO_CREATE);
    }

    public void setLockEnable(boolean enable) {
        lockEnable = enable;
        // Before the service connects the value is only stored; onServiceConnected applies it.
        if (binder == null)
            return;
        binder.setLockEnable(lockEnable);
    }

    public void setLockActivity(Class<?> activity) {
        lockActivityClass = activity;
        if (binder == null)
            return;
        binder.setActivity(activity);
    }

    private int getPositionByIndex(int index) {
        // A linear scan that returns the first chunk whose entity index matches, which is piece 0
        // of that entity.
        for (int i = 0; i < speechList.size(); i++) {
            if (speechList.get(i).getIndex() == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 上一个
     */
    public void previous() {
        if (speechList.size() > 0) {
            // Moves to the first chunk of the previous entity; on entity 0 the search for -1 fails
            // and nothing changes.
            int position = getPositionByIndex(speechList.get(currentPosition).getIndex() - 1);
            if (position != -1) {
                currentPosition = position;
                currentSpeechEntity = speechList.get(currentPosition);
                innerSpeak(speechList.get(currentPosition).getContent(), true);
            }
        }

    }

    /**
     * 下一个
     */
    public void next() {
        if (speechList.size() > 0) {
            // From position 2 (entity 0, piece 2) of the 650 and 100 example, this jumps to
            // position 3; on the last entity the search fails and nothing changes.
            int position = getPositionByIndex(speechList.get(currentPosition).getIndex() + 1);
            if (position != -1) {
                currentPosition = position;
                currentSpeechEntity = speechList.get(currentPosition);
                innerSpeak(speechList.get(currentPosition).getContent(), true);
            }
        }
    }

    public boolean isLockEnable() {
        return lockEnable;
    }

    public int getPlayStatus() {
        if (audioPlayer != null)
            return audioPlayer.getPlayStatus();
        return -1;
    }

    SpeechSynthesizerCallback callback = new SpeechSynthesizerCallback() {

        @Override
        public void onSynthesisStarted(String taskId, int status) {}

        @Override
        public void onSynthesisCompleted(String taskId, int status) {
            if(listener!=null){
                // The completion flag is cleared so that the next request's first audio runs the
                // start check again.
                listener.onGetDataFinish();
            }
            if(isSynthesizing){
                isSynthesizing = false;
            }
        }

        @Override
        public void onBinaryReceived(byte[] data, int status) {
            if(!isSynthesizing){
                isSynthesizing = true;
                if (listener != null) {
                    if (originalList.size() > 0) {
                        // onSpeekStart fires only when the entity index changes, so chunks 0 to 2
                        // of one entity report a single start.
                        int index = speechList.get(currentPosition).getIndex();
                        if (currentIndex != index) {
                            currentIndex = index;
                            listener.onSpeekStart(originalList.get(currentIndex));
                        }
                    } else {
                        // In single-text mode the start is reported once, with an empty entity,
                        // until clearList resets currentIndex.
                        if(currentIndex == -1){
                            listener.onSpeekStart(new SpeechEntity());
                            currentIndex = 0;
                        }
                    }
                }
            }
            // Non-empty data moves the player from INIT or END to PLAY.
            audioPlayer.setAudioData(data);
        }

        @Override
        public void onTaskFailed(String errorMessage, int status) {
            if (listener != null) {
                listener.onError(status, errorMessage);
            }
        }

        @Override
        public void onChannelClosed(String message, int status) {}
    };

    public SpeechEntity getCurrentSpeechEntity() {
        return currentSpeechEntity;
    }

    public List<SpeechEntity> getOriginalList() {
        return originalList;
    }

    public int getCurrentPosition() {
        // Returns the source entity's index, not the chunk position, and 0 when the list is empty.
        if(speechList.size() > 0 && currentPosition < speechList.size())
            return speechList.get(currentPosition).getIndex();
        return 0;
    }
    private LockService.LockBinder binder;
    private ServiceConnection connection  = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Pushes the lock settings that were stored before the binding completed.
            binder = (LockService.LockBinder)service;
            binder.setLockEnable(isLockEnable());
            if(lockActivityClass!=null){
                binder.setActivity(lockActivityClass);
            }
        }
    };
    private String[] voices = {
            "amei",
            "ninger",
            "ruoxi",
            "sicheng",
            "sijia",
            "siqi",
            "sitong",
            "siyue",
            "xiaobei",
            "xiaogang",
            "xiaomei",
            "xiaomeng",
            "xiaowei",
            "xiaoxue",
            "xiaoyun",
            "yina"
    };
}
