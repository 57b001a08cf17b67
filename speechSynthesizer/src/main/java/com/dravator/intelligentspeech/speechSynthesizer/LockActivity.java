/*
 * Shows a window over the lock screen whose draggable panel, handed to UnderView, holds
 * play/pause, next and previous buttons. Each button drives the shared SpeechSynthesizerManage
 * singleton, and the activity closes when UnderView reports that its move has finished. The outer
 * and panel layouts are read through two protected methods, which a subclass may override.
 */
package com.dravator.intelligentspeech.speechSynthesizer;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.dravator.intelligentspeech.R;
import com.dravator.intelligentspeech.speechSynthesizer.widget.UnderView;

public class LockActivity extends Activity {
    protected int getLayoutId() {
        return R.layout.activity_lock_un;
    }
    protected int getSubLayoutId() {
        return R.layout.activity_lock;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window appear above the keyguard and dismiss a non-secure keyguard,
        // so the controls are usable without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(getLayoutId());
        // Runs after setContentView so that the decor view exists when its system UI flags are
        // set.
        hideBottomUIMenu();
        UnderView underView = findViewById(R.id.underView);
        underView.setMoveListen(new UnderView.MoveListen() {
            @Override
            public void onFinish() {
                // Called by UnderView once the panel has been moved far enough, which closes the
                // lock screen.
                finish();
            }
        });
        // Inflated without attaching, so UnderView takes the view through setMoveView rather than
        // as a plain child.
        View view = getLayoutInflater().inflate(getSubLayoutId(), underView,false);
        underView.setMoveView(view);
        view.findViewById(R.id.play_control_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only PAUSE and PLAY act here; INIT, END, or -1 after the manager's release leave
                // the button without effect.
                int status = SpeechSynthesizerManage.instance().getPlayStatus();
                if (status == AudioPlayerStatus.PAUSE) {
                    SpeechSynthesizerManage.instance().resume();
                } else if (status == AudioPlayerStatus.PLAY) {
                    SpeechSynthesizerManage.instance().pause();
                }
            }
        });
        view.findViewById(R.id.play_control_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeechSynthesizerManage.instance().next();
            }
        });
        view.findViewById(R.id.play_control_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeechSynthesizerManage.instance().previous();
            }
        });
    }

    protected void hideBottomUIMenu() {
        // On API 12 to 18 only the navigation bar is hidden, and that flag is cleared by the next
        // touch. Below API 12 nothing is changed.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // IMMERSIVE_STICKY keeps the bar hidden; a swipe shows it only for a moment.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
