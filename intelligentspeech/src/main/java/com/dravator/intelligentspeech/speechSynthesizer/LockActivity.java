/*
 * Shows a full-screen player over the lock screen: an outer layout holding an UnderView, into
 * which a control panel is inflated and handed over as the movable view. When the UnderView
 * reports its move finished, the activity closes. The panel's play, next and previous buttons
 * drive the shared SpeechSynthesizerManage singleton, and the play button pauses or resumes
 * depending on the player's current status. Navigation keys are hidden once, during onCreate.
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

    /**
     * Protected so a subclass can supply its own outer layout, which must contain an UnderView
     * with id underView because its listener is set without a null check.
     */
    protected int getLayoutId(){
        return R.layout.activity_lock_un;
    }

    /**
     * The inflated panel must hold play_control_play, play_control_next and play_control_previous,
     * since their click listeners are set without null checks.
     */
    protected int getSubLayoutId(){
        return R.layout.activity_lock;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window show above the lock screen and dismiss a keyguard that is not
        // secure.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
        setContentView(getLayoutId());
        hideBottomUIMenu();
        UnderView underView = findViewById(R.id.underView);
        underView.setMoveListen(new UnderView.MoveListen() {
            @Override
            public void onFinish() {
                finish();
            }
        });

        // Inflated with underView as parent for its layout params but not attached, because
        // setMoveView takes ownership of it.
        View view = getLayoutInflater().inflate(getSubLayoutId(), underView, false);
        underView.setMoveView(view);

        view.findViewById(R.id.play_control_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other status, such as READY, END, or 0 after release, makes the button do
                // nothing.
                int status = SpeechSynthesizerManage.instance().getPlayStatus();
                if(status == AudioPlayerStatus.PAUSE){
                    SpeechSynthesizerManage.instance().resume();
                }else if(status == AudioPlayerStatus.PLAY){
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

/**
 * 隐藏掉NavigationBar
 */
protected void hideBottomUIMenu() {
    //隐藏虚拟按键，并且全屏
    if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
        // For API 12 to 18 only the navigation bar is hidden; at API 11 and below neither branch
        // runs.
        View v = this.getWindow().getDecorView();
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    } else if (Build.VERSION.SDK_INT >= 19) {
        //for new api versions.
        View decorView = getWindow().getDecorView();
        // With IMMERSIVE_STICKY, a swipe shows the bars only briefly, and they hide again on their
        // own.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }
}

}
