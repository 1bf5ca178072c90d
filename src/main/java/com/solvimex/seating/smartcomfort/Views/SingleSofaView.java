/*
 * A one-seat sofa view that inflates a layout holding a single image button and turns touches on
 * that button into callbacks for the listener inherited from SofaView. A press schedules the
 * inherited long-press runnable. A release counts taps for double clicks, reports a release and
 * selects the button if it is not yet selected. Moves report screen coordinates. Selection and
 * connection state live in two fields, so setSofaOrientation, which replaces the layout and its
 * button, can restore both onto the new button.
 */
package com.solvimex.seating.smartcomfort.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.solvimex.seating.smartcomfort.R;

public class SingleSofaView extends SofaView {

    /**
     * Replaced whenever setSofaOrientation reinflates the layout, so it is looked up again after
     * each inflate.
     */
    private ImageButton mSofaBtn;
    /**
     * Starts as connected, so a first setSofaState call with SOFA_STATE_CONNECTED returns early
     * without touching the background.
     */
    private int mSofaConnectState = SOFA_STATE_CONNECTED;
    private int mSofaSelectState = SOFA_NOTSELECTED;

    public SingleSofaView(Context context) {
        this(context, null);
    }

    public SingleSofaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.single_sofa, this, true);

        mSofaBtn = findViewById(R.id.singleSofaBtn);
        // The touch handler only selects a view carrying this tag.
        mSofaBtn.setTag("sofa");
        mSofaBtn.setOnTouchListener(new myOnTouchListener());
        // SofaLayoutGridView reads this while measuring and sizes this sofa as one cell by one.
        sofaType = SOFA_TYPE_SINGLE;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * DOWN schedules a long press after longLimit (1000 ms). UP or CANCEL cancels it; UP counts
     * taps toward a double click within doubleClickInterval (500 ms).
     */
    private class myOnTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mHandler.postDelayed(longRunnable,longLimit);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mHandler.removeCallbacks(longRunnable);

                // Example: releases at 0 ms and 300 ms are less than 500 apart, so the count
                // resets and a double click is posted; releases at 0 ms and 700 ms instead make
                // the second tap the new first tap, with the count at one.
                touchCount++;
                if (touchCount == 1) {
                    firstClickTime = System.currentTimeMillis();
                } else if (touchCount == 2) {
                    secondClickTime = System.currentTimeMillis();
                    if (secondClickTime - firstClickTime < doubleClickInterval) {
                        //两次点击小于500ms 也就是连续点击
                        firstClickTime = 0L;
                        touchCount = 0;
                        mHandler.post(doubleRunnable);
                    } else {
                        //非连续点击  第二次点击跳转成第一次点击
                        firstClickTime = secondClickTime;
                        touchCount = 1;
                    }
                    secondClickTime = 0;
                }

                // Every release is reported, with SOFA_SLECTED passed in the position slot, before
                // the selection check below.
                if (onSofaSelectListener != null )
                    onSofaSelectListener.onSofaRelease(SingleSofaView.this,SOFA_SLECTED);

                if (view.getTag().toString().equals("sofa")) {
                    Log.e("666","触摸单人位");
                    // An already selected button returns true at once, so repeated taps report
                    // onSofaSelect only once.
                    if (view.isSelected()) {
                        Log.e("", "已经被选中");
                        return true;
                    } else {
                        view.setSelected(true);
                        mSofaSelectState = SOFA_SLECTED;
                        if (onSofaSelectListener != null){
                            // Position 0 is reported because this sofa has a single seat.
                            onSofaSelectListener.onSofaSelect(SingleSofaView.this,0);
                        }
                    }
                }

            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled touch drops the pending long press and ends a drag, without a tap.
                mHandler.removeCallbacks(longRunnable);
                if (onSofaSelectListener != null)
                    onSofaSelectListener.onSofaRelease(SingleSofaView.this,SOFA_SLECTED);
            } else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE){
                Log.e("233","移动移动"+motionEvent.getX()+motionEvent.getY());

                // Screen coordinates from getRawX and getRawY are passed as the offset arguments.
                if (onSofaSelectListener != null)
                    onSofaSelectListener.onSofaMove(SingleSofaView.this,SOFA_SLECTED,motionEvent.getRawX(),motionEvent.getRawY());

            }
            // Returning false lets the button's own touch handling, such as its pressed state, run
            // as well.
            return false;
        }
    }


    @Override
    public void selectPosition(int position) {
        // The stored state guards this, so a repeated call neither moves the position nor touches
        // the button.
        if (mSofaSelectState == SOFA_NOTSELECTED){
            mSofaSelectState = SOFA_SLECTED;
            // Stored in the inherited field that the long-press and double-click runnables report.
            selectPosition = position;
            mSofaBtn.setSelected(true);
        }
    }

    @Override
    public void deselectPosition(int position) {
        if (mSofaSelectState == SOFA_SLECTED){
            mSofaSelectState = SOFA_NOTSELECTED;
            selectPosition = -1;
            mSofaBtn.setSelected(false);
        }
    }

    @Override
    public void setSofaState(int position, int state) {

        // position is ignored because there is one seat; an unchanged state leaves the background
        // as it is.
        if (state == mSofaConnectState){
            return;
        }

        mSofaConnectState = state;

        // An unknown state is still stored but keeps the previous background.
        switch (mSofaConnectState){
            case SOFA_STATE_CONNECTED:
                mSofaBtn.setBackgroundResource(R.drawable.sofasingle_selector);
                break;
            case SOFA_STATE_DISCONNECTED:
                mSofaBtn.setBackgroundResource(R.drawable.sofasingle_disconnect_selector);
                break;
            case SOFA_STATE_LOCKED:
                mSofaBtn.setBackgroundResource(R.drawable.sofasingle_locked_selector);
                break;
            default:
                break;
        }
    }

    @Override
    public int getSofaState(int positon) {
        // The argument is ignored, and the single seat's state is returned for any position.
        return mSofaConnectState;
    }

    @Override
    public void setSofaOrientation(int orientation) {

        // sofaOrientation starts at SOFA_TOP, whose layout the constructor already inflated, so an
        // initial SOFA_TOP call does nothing.
        if (sofaOrientation == orientation)
            return;

        sofaOrientation = orientation;

        this.removeAllViews();

        switch (sofaOrientation){
            case SOFA_BOTTOM:
                LayoutInflater.from(mContext).inflate(R.layout.single_sofabottom, this, true);
                break;
            case SOFA_LEFT:
                LayoutInflater.from(mContext).inflate(R.layout.single_sofaleft, this, true);
                break;
            case SOFA_RIGHT:
                LayoutInflater.from(mContext).inflate(R.layout.single_sofaright, this, true);
                break;
            case SOFA_TOP:
                LayoutInflater.from(mContext).inflate(R.layout.single_sofa, this, true);
                break;
            default:
                break;
        }

        // The new button starts in its default state, so the tag, listener, selection and
        // connection background are reapplied from the stored fields.
        mSofaBtn = findViewById(R.id.singleSofaBtn);
        mSofaBtn.setTag("sofa");
        mSofaBtn.setOnTouchListener(new myOnTouchListener());
        mSofaBtn.setSelected(mSofaSelectState == SOFA_SLECTED);

        switch (mSofaConnectState){
            case SOFA_STATE_CONNECTED:
                mSofaBtn.setBackgroundResource(R.drawable.sofasingle_selector);
                break;
            case SOFA_STATE_DISCONNECTED:
                mSofaBtn.setBackgroundResource(R.drawable.sofasingle_disconnect_selector);
                break;
            case SOFA_STATE_LOCKED:
                mSofaBtn.setBackgroundResource(R.drawable.sofasingle_locked_selector);
                break;
            default:
                break;
        }
    }

}
