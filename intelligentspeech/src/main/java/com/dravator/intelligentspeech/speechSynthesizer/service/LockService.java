/*
 * Turns each screen-off broadcast into an optional launch of a lock activity. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it can fire only while the service
 * exists. On each broadcast it reads the player status from the SpeechSynthesizerManage singleton
 * and checks it against the settings. The enable flag, activity class and status mask are written
 * through LockBinder and read by the receiver with no shared lock, so all three are volatile.
 */
package com.dravator.intelligentspeech.speechSynthesizer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.dravator.intelligentspeech.speechSynthesizer.LockActivity;
import com.dravator.intelligentspeech.speechSynthesizer.SpeechSynthesizerManage;

/**
 * Bound by SpeechSynthesizerManage. While it lives it listens for the screen going off and then,
 * when lock is enabled, shows the lock activity over the lock screen.
 */
public class LockService extends Service {

    /**
     * Off by default, so a freshly created service starts nothing until the binder enables it.
     */
    private volatile boolean lockEnable = false;

    private volatile Class<?> activity = LockActivity.class;

    /**
     * 0 locks in every player status; otherwise only in the AudioPlayerStatus bits it holds.
     */
    private volatile int lockedStatus = 0;

    private final LockBinder binder = new LockBinder();

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int playStatus = SpeechSynthesizerManage.instance().getPlayStatus();
            // A status of 0, as getPlayStatus returns after release, shares no bit with any mask,
            // so with a nonzero mask nothing starts. With mask PLAY|PAUSE and the player in INIT
            // the AND is zero; adding INIT to the mask makes it match.
            if (lockEnable && (lockedStatus == 0 || (lockedStatus & playStatus) != 0)) {
                Intent lock = new Intent(LockService.this, activity);
                // A Service is not an Activity context, and Android requires NEW_TASK to start an
                // activity from one.
                lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(lock);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Screen-off broadcasts reach only receivers registered at runtime, so this one cannot be
        // declared in the manifest.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    public class LockBinder extends Binder {

        public void setLockEnable(boolean enable) {
            lockEnable = enable;
        }

        public void setActivity(Class<?> activityClass) {
            activity = activityClass;
        }

        public void setLockedStatus(int status) {
            lockedStatus = status;
        }
    }
}
