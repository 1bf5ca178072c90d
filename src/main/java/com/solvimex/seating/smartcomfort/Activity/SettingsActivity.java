/*
 * Shows the settings buttons, each tagged with a string, and one touch handler acts on that tag
 * when the finger lifts. Back closes the screen, scene restarts LayoutActivity in a fresh task,
 * and report opens CheckActivity. Instruction opens a web page in a viewer app. Reconnect
 * disconnects every sofa and, after 1.5 s, opens SearchActivity in a fresh task.
 */
package com.solvimex.seating.smartcomfort.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.solvimex.seating.smartcomfort.R;

public class SettingsActivity extends BaseActivity {

    private ImageButton mBackbtn;
    private Button mSceneBtn;
    private Button mReportBtn;
    private Button mInstructionBtn;
    private Button mReconnectBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mBackbtn = findViewById(R.id.settingbackbtn);
        mBackbtn.setTag("back");
        mBackbtn.setOnTouchListener(new myTouch());

        mSceneBtn = findViewById(R.id.scenebtn);
        mSceneBtn.setTag("scene");
        mSceneBtn.setOnTouchListener(new myTouch());

        mReportBtn = findViewById(R.id.reportbtn);
        mReportBtn.setTag("report");
        mReportBtn.setOnTouchListener(new myTouch());

        mInstructionBtn = findViewById(R.id.instructionbtn);
        mInstructionBtn.setTag("instruction");
        mInstructionBtn.setOnTouchListener(new myTouch());

        mReconnectBtn = findViewById(R.id.reconnectbtn);
        mReconnectBtn.setTag("reconnect");
        mReconnectBtn.setOnTouchListener(new myTouch());
    }

    /**
     * The tag strings compared here must match the ones set in onCreate exactly. Returning true on
     * DOWN keeps the UP of the same gesture coming to this view. Other actions, such as MOVE,
     * return false.
     */
    private class myTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if(v.getTag().toString().equals("back")) {
                }
                else if(v.getTag().toString().equals("scene")) {
                }
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // Actions fire on UP only; a gesture cancelled by the system triggers nothing.
                if(v.getTag().toString().equals("back")) {
                    finish();
                }
                else if(v.getTag().toString().equals("scene")) {
                    Intent i = new Intent(SettingsActivity.this, LayoutActivity.class);
                    // NEW_TASK with CLEAR_TASK removes the existing activities, so LayoutActivity
                    // becomes the only one in the task.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
                else if(v.getTag().toString().equals("report")) {
                    Intent i = new Intent(SettingsActivity.this, CheckActivity.class);
                    startActivity(i);
                }
                else if(v.getTag().toString().equals("instruction")) {
                    // A generic VIEW intent, handled by whichever installed app opens web links.
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://furniture-maker.example/app/instructions/"));
                    startActivity(intent);
                }
                else if(v.getTag().toString().equals("reconnect")){//重连,--当前所有连接的断开----到搜索页面
                    // The disconnect is requested first. The HUD then covers the 1500 ms before
                    // SearchActivity starts in a cleared task.
                    mSofaBleManager.disconnectAllSofa();
                    final Intent i = new Intent(SettingsActivity.this, SearchActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    kProgressHUD.show();
                    // A Handler created without a looper uses the current thread's; touch events
                    // run on the main thread, so the runnable does too.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            kProgressHUD.dismiss();
                            startActivity(i);
                            finish();

                        }
                    },1500);
                }
                return true;
            }
            return false;
        }
    }
}
