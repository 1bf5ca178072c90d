/*
 * Draws a two-seat sofa as two image buttons: position 0 on the left and 1 on the right. Four
 * fields hold each side's selection and connection state. Selection is kept to at most one side,
 * whether it comes from selectPosition, deselectPosition or a tap. Connection state picks each
 * button's background drawable. setSofaOrientation inflates a layout for the new orientation,
 * looks the buttons up again and reapplies both kinds of state. Touches on either button go
 * through myOnTouchListener, which schedules the inherited long-press runnable, counts releases to
 * detect double taps, and reports select, release and move events to the inherited
 * onSofaSelectListener.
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

/**
 * This class to implement love seat UI desgin and MVC.
 * The design of love seat with two double button,change the love seat button
 * selection status control with mLeftSofaSelectState and mRightSofaSelectState.
 * Also change the what state of love seat button'background,such as locked,
 * forbiden or others with mLeftSofaConnectState and mRightSofaConnectState.
 */
public class LoveSeatView extends SofaView
{
    /**
     * At most one side is selected. The connect states choose the normal, disconnect and locked
     * drawables. Other values are stored but leave the background as it is.
     */
    private int mLeftSofaSelectState = SOFA_NOTSELECTED;
    private int mRightSofaSelectState = SOFA_NOTSELECTED;
    private int mLeftSofaConnectState = SOFA_STATE_CONNECTED;
    private int mRightSofaConnectState = SOFA_STATE_CONNECTED;

    private ImageButton mLeftBtn;
    private ImageButton mRightBtn;

    public LoveSeatView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Inflates the same layout that SOFA_TOP uses. The tags set below are how the touch
        // listener tells the two buttons apart.
        LayoutInflater.from(context).inflate(R.layout.loveseat, this, true);
        mLeftBtn = findViewById(R.id.loveseatleftbtn);
        mLeftBtn.setTag("left");
        // Each button gets its own listener instance, but touchCount and the click times are not
        // declared in the listener. Both buttons therefore share one click count, so a left tap
        // then a right tap within the interval counts as a double tap.
        mLeftBtn.setOnTouchListener(new myOnTouchListener());
        mRightBtn = findViewById(R.id.loveseatrightbtn);
        mRightBtn.setTag("right");
        mRightBtn.setOnTouchListener(new myOnTouchListener());
        sofaType=SOFA_TYPE_LOVESEAT;
    }

    public LoveSeatView(Context context)
    {
        this(context,null);
    }

    @Override
    public void selectPosition(int position) {
        // Positions outside 0 and 1 are ignored, and selectPosition is left unchanged.
        if (position < 0 || position > 1)
        {
            return;
        }
        this.selectPosition = position;
        switch (position)
        {
            case 0:
            {
                // The other side is cleared first. A side that is already selected is left as is,
                // so repeating the call changes nothing.
                if (mRightSofaSelectState==SOFA_SLECTED)
                {
                    mRightSofaSelectState = SOFA_NOTSELECTED;
                    mRightBtn.setSelected(false);
                }
                if (mLeftSofaSelectState == SOFA_NOTSELECTED) {
                    mLeftSofaSelectState = SOFA_SLECTED;
                    mLeftBtn.setSelected(true);
                }
                break;
            }
            case 1:
            {
                if (mLeftSofaSelectState == SOFA_SLECTED)
                {
                    mLeftSofaSelectState = SOFA_NOTSELECTED;
                    mLeftBtn.setSelected(false);
                }
                if(mRightSofaSelectState == SOFA_NOTSELECTED)
                {
                    mRightSofaSelectState = SOFA_SLECTED;
                    mRightBtn.setSelected(true);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void deselectPosition(int deselectPosition) {
        // Out-of-range positions return before selectPosition is touched.
        if (deselectPosition < 0 || deselectPosition > 1)
        {
            return;
        }
        // selectPosition becomes -1 for any valid position, even when the given side was not the
        // selected one.
        selectPosition=-1;
        switch (deselectPosition)
        {
            case 0:
            {
                if (mLeftSofaSelectState == SOFA_SLECTED) {
                    mLeftSofaSelectState = SOFA_NOTSELECTED;
                    mLeftBtn.setSelected(false);
                }
                break;
            }
            case 1:
            {
                if (mRightSofaSelectState == SOFA_SLECTED)
                {
                    mRightSofaSelectState = SOFA_NOTSELECTED;
                    mRightBtn.setSelected(false);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void setSofaState(int setSofaPosition, int sofaState) {
        // Positions outside 0 and 1 are ignored.
        if (setSofaPosition < 0 || setSofaPosition > 1)
        {
            return;
        }
        switch (setSofaPosition)
        {
            case 0:
            {
                // An unchanged state returns early, so the background is not set again.
                // setSofaOrientation therefore applies backgrounds itself instead of calling this
                // method.
                if (mLeftSofaConnectState == sofaState)
                {
                    return;
                }
                mLeftSofaConnectState = sofaState;
                switch (sofaState)
                {
                    case SOFA_STATE_CONNECTED:
                    {
                        // The left button uses the sofaleft drawables and the right button the
                        // sofaright ones; the state only chooses the variant.
                        mLeftBtn.setBackgroundResource(R.drawable.sofaleft_selector);
                        break;
                    }
                    case SOFA_STATE_DISCONNECTED:
                    {
                        mLeftBtn.setBackgroundResource(R.drawable.sofaleft_disconnect_selector);
                        break;
                    }
                    case SOFA_STATE_LOCKED:
                    {
                        mLeftBtn.setBackgroundResource(R.drawable.sofaleft_locked_selector);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            case 1:
            {
                // Same early return and drawable choice as the left side, using the right-hand
                // drawables.
                if (mRightSofaConnectState == sofaState)
                {
                    return;
                }
                mRightSofaConnectState = sofaState;
                switch (sofaState)
                {
                    case SOFA_STATE_CONNECTED:
                    {
                        mRightBtn.setBackgroundResource(R.drawable.sofaright_selector);
                        break;
                    }
                    case SOFA_STATE_DISCONNECTED:
                    {
                        mRightBtn.setBackgroundResource(R.drawable.sofaright_disconnect_selector);
                        break;
                    }
                    case SOFA_STATE_LOCKED:
                    {
                        mRightBtn.setBackgroundResource(R.drawable.sofaright_locked_selector);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A position outside 0..1 returns the default connect state.
     */
    public int getSofaState(int getSofaPosition)
    {
        int sofaState = SOFA_STATE_CONNECTED;
        switch (getSofaPosition)
        {
            case 0:{sofaState = mLeftSofaConnectState;break;}
            case 1:{sofaState = mRightSofaConnectState;break;}
            default:
                break;
        }
        return sofaState;
    }

    @Override
    public void setSofaOrientation(int sofaOrientationType)
    {
        // The same orientation returns early and keeps the current buttons and their state.
        if (sofaOrientation == sofaOrientationType)
        {
            return;
        }
        sofaOrientation = sofaOrientationType;
        // All children are removed before inflating, so the old buttons are gone and both fields
        // must be looked up again below.
        removeAllViews();
        switch (sofaOrientation)
        {
            case SOFA_LEFT:
                // Each orientation has its own layout; SOFA_TOP reuses the constructor's layout.
                LayoutInflater.from(mContext).inflate(R.layout.loveseat_left, this, true);
                break;
            case SOFA_TOP:
                LayoutInflater.from(mContext).inflate(R.layout.loveseat, this, true);
                break;
            case SOFA_RIGHT:
                LayoutInflater.from(mContext).inflate(R.layout.loveseat_right, this, true);
                break;
            case SOFA_BOTTOM:
                LayoutInflater.from(mContext).inflate(R.layout.loveseat_bottom, this, true);
                break;
            default:
                break;
        }
        // The inflated buttons are new views, so tags, touch listeners, selected flags and
        // backgrounds are all reapplied from the stored fields.
        mLeftBtn = findViewById(R.id.loveseatleftbtn);
        mLeftBtn.setTag("left");
        mLeftBtn.setOnTouchListener(new myOnTouchListener());
        mRightBtn = findViewById(R.id.loveseatrightbtn);
        mRightBtn.setTag("right");
        mRightBtn.setOnTouchListener(new myOnTouchListener());
        mLeftBtn.setSelected(mLeftSofaSelectState == SOFA_SLECTED);
        mRightBtn.setSelected(mRightSofaSelectState == SOFA_SLECTED);

        // Same mapping as setSofaState, applied regardless of whether the state changed.
        switch (mLeftSofaConnectState)
        {
            case SOFA_STATE_CONNECTED:
            {
                mLeftBtn.setBackgroundResource(R.drawable.sofaleft_selector);
                break;
            }
            case SOFA_STATE_DISCONNECTED:
            {
                mLeftBtn.setBackgroundResource(R.drawable.sofaleft_disconnect_selector);
                break;
            }
            case SOFA_STATE_LOCKED:
            {
                mLeftBtn.setBackgroundResource(R.drawable.sofaleft_locked_selector);
                break;
            }
            default:
                break;
        }

        switch (mRightSofaConnectState)
        {
            case SOFA_STATE_CONNECTED:
            {
                mRightBtn.setBackgroundResource(R.drawable.sofaright_selector);
                break;
            }
            case SOFA_STATE_DISCONNECTED:
            {
                mRightBtn.setBackgroundResource(R.drawable.sofaright_disconnect_selector);
                break;
            }
            case SOFA_STATE_LOCKED:
            {
                mRightBtn.setBackgroundResource(R.drawable.sofaright_locked_selector);
                break;
            }
            default:
                break;
        }
    }


    /**
     * Takes care of the two type listening callback implement,once to
     * two time double click.
     * selectSofaPosition = 0 for left position,1 for right position.
     */
    private class myOnTouchListener implements OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Down schedules the long-press runnable and up or cancel removes it. A press released
            // before longLimit never triggers a long press.
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                mHandler.postDelayed(longRunnable, longLimit);
            }else if (event.getAction()==MotionEvent.ACTION_UP){
                mHandler.removeCallbacks(longRunnable);
                // Releases on either button count toward a double tap, timed in wall-clock
                // milliseconds. With a 300 ms interval: a release at 1000 sets touchCount to 1 and
                // firstClickTime to 1000. A release at 1200 is 200 ms later, so both reset and
                // doubleRunnable is posted. A release at 1500 instead becomes the new first click,
                // with touchCount 1.
                touchCount++;
                if (touchCount == 1)
                {
                    firstClickTime = System.currentTimeMillis();
                }
                else if (touchCount == 2)
                {
                    secondClickTime = System.currentTimeMillis();
                    if (secondClickTime - firstClickTime < doubleClickInterval)
                    {
                        firstClickTime = 0;
                        touchCount = 0;
                        mHandler.post(doubleRunnable);
                    }
                    else
                    {
                        firstClickTime = secondClickTime;
                        touchCount = 1;
                    }
                    secondClickTime = 0;
                }
                // Release is reported on every up, before the selection logic, with position 1 for
                // both buttons. In DragSofaLayoutGridView it ends an active drag.
                if(onSofaSelectListener!=null)
                {
                    onSofaSelectListener.onSofaRelease(LoveSeatView.this,1);
                }
                // Both tag checks run, but a button carries only one tag, so at most one branch
                // acts.
                if (v.getTag().toString().equals("left"))
                {
                    Log.e("666",  "触摸双人左位");
                    if (v.isSelected())
                    {
                        Log.e("", "双人左位已经被选中");
                        // Returning true consumes the up event, so the button's own touch handling
                        // skips it. An already selected side sends no select callback.
                        return true;
                    } else
                    {
                        // The touched button is marked selected and the other side is cleared
                        // before the callback, so the listener sees exactly one selected side.
                        v.setSelected(true);
                        if (mRightSofaSelectState == SOFA_SLECTED)
                        {
                            mRightSofaSelectState = SOFA_NOTSELECTED;
                            mRightBtn.setSelected(false);
                        }
                        mLeftSofaSelectState = SOFA_SLECTED;

                        if (onSofaSelectListener != null)
                            onSofaSelectListener.onSofaSelect(LoveSeatView.this, 0);
                    }
                }
                if (v.getTag().toString().equals("right"))
                {
                    Log.e("666",  "触摸双人右位");
                    if (v.isSelected())
                    {
                        Log.e("", "双人右位已经被选中");
                        return true;
                    } else
                    {
                        v.setSelected(true);
                        if (mLeftSofaSelectState == SOFA_SLECTED)
                        {
                            mLeftSofaSelectState = SOFA_NOTSELECTED;
                            mLeftBtn.setSelected(false);
                        }
                        mRightSofaSelectState = SOFA_SLECTED;
                        if (onSofaSelectListener != null)
                            onSofaSelectListener.onSofaSelect(LoveSeatView.this, 1);
                    }
                }
            }else if (event.getAction()==MotionEvent.ACTION_CANCEL){
                // A cancelled touch drops the pending long press and ends a drag, without a tap.
                mHandler.removeCallbacks(longRunnable);
                if(onSofaSelectListener!=null)
                {
                    onSofaSelectListener.onSofaRelease(LoveSeatView.this,1);
                }
            }else if (event.getAction()==MotionEvent.ACTION_MOVE){
                Log.e("233","移动移动"+event.getX()+event.getY());
                if(onSofaSelectListener!=null){
                    // Raw screen coordinates are passed, matching the raw coordinates
                    // DragSofaLayoutGridView uses to place its overlay.
                    onSofaSelectListener.onSofaMove(LoveSeatView.this,1,event.getRawX(),event.getRawY());
                }
            }
            // Returning false leaves the event to the button's own touch handling after this
            // listener runs.
            return false;
        }
    }
}
