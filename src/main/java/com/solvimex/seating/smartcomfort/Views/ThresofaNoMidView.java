/*
 * A three-seat sofa widget in which only the left (position 0) and right (position 2) seats take
 * part in selection and connect state; the middle button gets touch events but a tap on it selects
 * nothing. Each seat's connect and select state lives in fields, which selectPosition,
 * deselectPosition and setSofaState update along with the buttons' selected flag and background.
 * setSofaOrientation swaps in a different layout, then finds the buttons again and reapplies both
 * states from the fields, so the fields stay the source of truth across a relayout. One touch
 * listener class turns raw events into long-press, double-click, move, release and select
 * callbacks, using the handler, runnables and counters this class inherits.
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

public class ThresofaNoMidView extends SofaView {

	/**
	 * Starting as connected means a first setSofaState(0, SOFA_STATE_CONNECTED) returns early
	 * without setting a background.
	 */
	private int mLeftSofaConnectState = SOFA_STATE_CONNECTED;// 设置为已经连接的状态
	private int mLeftSofaSelectState = SOFA_NOTSELECTED;
	private int mRightSofaConnectState = SOFA_STATE_CONNECTED;// 设置为已经连接的状态
	private int mRightSofaSelectState = SOFA_NOTSELECTED;

	/**
	 * These references are replaced each time setSofaOrientation re-inflates, so a button held
	 * from before a relayout is detached.
	 */
	private ImageButton mLeftBtn;
	private ImageButton mRightBtn;
	private ImageButton mMid;

	public ThresofaNoMidView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attaching to this lets the findViewById calls below find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.three_sofa_nomid, this, true);
        
        mLeftBtn = findViewById(R.id.threesofaleftbtn);
        // The tag strings pick the branch in onTouch and must match the literals compared there.
        mLeftBtn.setTag("left");
        mLeftBtn.setOnTouchListener(new myOnTouchListener());
        mRightBtn = findViewById(R.id.threesofaright);
        mRightBtn.setTag("right");
        mRightBtn.setOnTouchListener(new myOnTouchListener());
        mMid = findViewById(R.id.threesofamid);
        mMid.setTag("mid");
        mMid.setOnTouchListener(new myOnTouchListener());
        sofaType = SOFA_TYPE_THREESEAT_NOMID;// 设置沙发类型
    }
	public ThresofaNoMidView(Context context) {
		this(context,null);
	}

	@Override
	public void selectPosition(int position) {
		// Position 1 passes this check and is stored in selectPosition, but it changes neither
		// button.
		if (position < 0 || position > 2)
			return;
		selectPosition = position;
		// Clearing the other seat before setting this one keeps at most one of the two seats
		// selected.
		if (position == 0) {
			if (mRightSofaSelectState == SOFA_SLECTED) {
				mRightSofaSelectState = SOFA_NOTSELECTED;
				mRightBtn.setSelected(false);
			}
			if (mLeftSofaSelectState == SOFA_NOTSELECTED) {
				mLeftSofaSelectState = SOFA_SLECTED;
				mLeftBtn.setSelected(true);
			}
		} else if (position == 2) {
			if (mLeftSofaSelectState == SOFA_SLECTED) {
				mLeftSofaSelectState = SOFA_NOTSELECTED;
				mLeftBtn.setSelected(false);
			}
			if (mRightSofaSelectState == SOFA_NOTSELECTED) {
				mRightSofaSelectState = SOFA_SLECTED;
				mRightBtn.setSelected(true);
			}
		}
	}

	// 取消位置选择
	@Override
	public void deselectPosition(int position) {
		if (position < 0 || position > 2)
			return;
		// selectPosition is reset to -1 whichever valid position is given, even when that seat was
		// not selected.
		selectPosition = -1;
		if (position == 0) {
			if (mLeftSofaSelectState == SOFA_SLECTED) {
				mLeftSofaSelectState = SOFA_NOTSELECTED;
				mLeftBtn.setSelected(false);
			}
		} else if (position == 2) {
			if (mRightSofaSelectState == SOFA_SLECTED) {
				mRightSofaSelectState = SOFA_NOTSELECTED;
				mRightBtn.setSelected(false);
			}
		}
	}

	// 设置沙发位置的连接状态(0-左,2-右)
	@Override
	public void setSofaState(int position, int state) {
		// Position 1 passes the range check but matches neither branch, so it is ignored.
		if (position < 0 || position > 2)
			return;
		if (position == 0) {
			// An unchanged state returns without redrawing. An unknown state is stored but leaves
			// the previous background.
			if (mLeftSofaConnectState == state) {
				return;
			}
			mLeftSofaConnectState = state;
			switch (mLeftSofaConnectState) {
			case SOFA_STATE_CONNECTED:
				mLeftBtn.setBackgroundResource(R.drawable.sofaleft_selector);
				break;
			case SOFA_STATE_DISCONNECTED:
				mLeftBtn.setBackgroundResource(R.drawable.sofaleft_disconnect_selector);
				break;
			case SOFA_STATE_LOCKED:
				mLeftBtn.setBackgroundResource(R.drawable.sofaleft_locked_selector);
				break;
			}
		} else if (position == 2) {
			if (mRightSofaConnectState == state) {
				return;
			}
			mRightSofaConnectState = state;
			switch (mRightSofaConnectState) {
			case SOFA_STATE_CONNECTED:
				mRightBtn.setBackgroundResource(R.drawable.sofaright_selector);
				break;
			case SOFA_STATE_DISCONNECTED:
				mRightBtn.setBackgroundResource(R.drawable.sofaright_disconnect_selector);
				break;
			case SOFA_STATE_LOCKED:
				mRightBtn.setBackgroundResource(R.drawable.sofaright_locked_selector);
				break;
			}
		}
	}

	@Override
	public int getSofaState(int position) {
		// Positions other than 0 and 2 report the default connect state.
		int state = SOFA_STATE_CONNECTED;
		if (position == 0) {
			state = mLeftSofaConnectState;
		} else if (position == 2) {
			state = mRightSofaConnectState;
		}
		return state;
	}

	@Override
	public void setSofaOrientation(int orientation) {
		// An unchanged orientation skips the rebuild, which keeps the existing views and their
		// listeners.
		if (sofaOrientation == orientation) {
			return;
		}
		sofaOrientation = orientation;
		// The old children are removed first so the new layout is not stacked on top of them.
		this.removeAllViews();

		// SOFA_TOP uses the same layout as the constructor.
		switch (sofaOrientation) {
		case SOFA_LEFT:
			LayoutInflater.from(mContext).inflate(R.layout.three_sofa_nomidleft, this, true);
			break;
		case SOFA_TOP:
			LayoutInflater.from(mContext).inflate(R.layout.three_sofa_nomid, this, true);
			break;
		case SOFA_RIGHT:
			LayoutInflater.from(mContext).inflate(R.layout.three_sofa_nomidright, this, true);
			break;
		case SOFA_BOTTOM:
			LayoutInflater.from(mContext).inflate(R.layout.three_sofa_nomidbottom, this, true);
			break;
		}
		// The new layout holds new button instances, so tags and listeners have to be attached
		// again.
		mLeftBtn = findViewById(R.id.threesofaleftbtn);
        mLeftBtn.setTag("left");
        mLeftBtn.setOnTouchListener(new myOnTouchListener());
        mRightBtn = findViewById(R.id.threesofaright);
        mRightBtn.setTag("right");
        mRightBtn.setOnTouchListener(new myOnTouchListener());
        mMid = findViewById(R.id.threesofamid);
        mMid.setTag("mid");
        mMid.setOnTouchListener(new myOnTouchListener());
        // Selection is restored from the fields because the freshly inflated buttons start
        // unselected.
        mLeftBtn.setSelected(mLeftSofaSelectState == SOFA_SLECTED);
        mRightBtn.setSelected(mRightSofaSelectState == SOFA_SLECTED);

		// setBackgroundResource replaces whatever background the new layout gives, so a
		// disconnected or locked seat keeps its look after the swap.
		switch (mLeftSofaConnectState) {
		case SOFA_STATE_CONNECTED:
			mLeftBtn.setBackgroundResource(R.drawable.sofaleft_selector);
			break;
		case SOFA_STATE_DISCONNECTED:
			mLeftBtn.setBackgroundResource(R.drawable.sofaleft_disconnect_selector);
			break;
		case SOFA_STATE_LOCKED:
			mLeftBtn.setBackgroundResource(R.drawable.sofaleft_locked_selector);
			break;
		}
		switch (mRightSofaConnectState) {
		case SOFA_STATE_CONNECTED:
			mRightBtn.setBackgroundResource(R.drawable.sofaright_selector);
			break;
		case SOFA_STATE_DISCONNECTED:
			mRightBtn.setBackgroundResource(R.drawable.sofaright_disconnect_selector);
			break;
		case SOFA_STATE_LOCKED:
			mRightBtn.setBackgroundResource(R.drawable.sofaright_locked_selector);
			break;
		}
	}
	
	/*
     * 按钮上的触摸事件
     */
    private class myOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning false below lets the button's own touch handling run as well.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	// The long-press runnable fires only if no UP or CANCEL removes it within longLimit.
            	mHandler.postDelayed(longRunnable, longLimit);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mHandler.removeCallbacks(longRunnable);// 解除长按事件
                // If doubleClickInterval were 300, UPs at 0 and 200 ms differ by 200, which is
                // below 300, so the count resets and doubleRunnable is posted; at 0 and 500 ms,
                // the second tap becomes the new first, with touchCount 1 and firstClickTime 500.
                touchCount++;// 记录点击次数
                if (touchCount == 1) {
                    firstClickTime = System.currentTimeMillis();// 记录第一次点击的时间
                } else if (touchCount == 2) {
                    secondClickTime = System.currentTimeMillis();
                    if (secondClickTime - firstClickTime < doubleClickInterval) {
                        firstClickTime = 0;
                        touchCount = 0;
                        mHandler.post(doubleRunnable);// 执行双击事件
                    } else {
                        firstClickTime = secondClickTime;
                        touchCount = 1;
                    }
                    secondClickTime = 0;
                }
                // Release is reported with seat 1 on every UP, from any of the three buttons,
                // before the selection checks run.
                if(onSofaSelectListener != null) {
                    onSofaSelectListener.onSofaRelease(ThresofaNoMidView.this, 1);
                }
                
                // The "mid" tag matches neither this branch nor the right one, so the middle
                // button never selects.
                if(view.getTag().toString().equals("left")){
                    Log.e("666", "触摸三人左位");
                    // A seat that is already selected returns here after release and double-click
                    // counting have run, so onSofaSelect is not sent again.
                    if(view.isSelected()){
                        Log.e("", "三人左位已经被选中");
                        return true;
                    }
                    // The touched seat is marked, the other seat is cleared, and only then is
                    // position 0 reported.
                    view.setSelected(true);
                    if (mRightSofaSelectState == SOFA_SLECTED) {
                        mRightSofaSelectState = SOFA_NOTSELECTED;
                        mRightBtn.setSelected(false);
                    }
                    mLeftSofaSelectState = SOFA_SLECTED;
                    
                    if(onSofaSelectListener != null) {
                        onSofaSelectListener.onSofaSelect(ThresofaNoMidView.this, 0);
                    }
                }
                if(view.getTag().toString().equals("right")){
                    Log.e("666", "触摸三人右位");
                    if(view.isSelected()){
                        Log.e("", "三人右位已经被选中");
                        return true;
                    }
                    // Mirrors the left branch: the right seat is marked, the left is cleared, and
                    // position 2 is reported.
                    view.setSelected(true);
                    if (mLeftSofaSelectState == SOFA_SLECTED) {
                        mLeftSofaSelectState = SOFA_NOTSELECTED;
                        mLeftBtn.setSelected(false);
                    }
                    mRightSofaSelectState = SOFA_SLECTED;
                    
                    if(onSofaSelectListener != null) {
                        onSofaSelectListener.onSofaSelect(ThresofaNoMidView.this, 2);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled touch drops the pending long press and ends a drag, without a tap.
                mHandler.removeCallbacks(longRunnable);
                if(onSofaSelectListener != null) {
                    onSofaSelectListener.onSofaRelease(ThresofaNoMidView.this, 1);
                }
            }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Coordinates logged here are view-relative, while the move callback below gets
                // raw screen coordinates.
                Log.e("233", "移动移动"+event.getX()+event.getY());
                
                if(onSofaSelectListener != null) {
                    // Every move reports seat 1, whichever of the three buttons is being dragged.
                    onSofaSelectListener.onSofaMove(ThresofaNoMidView.this, 1, event.getRawX(), event.getRawY());
                }
            }
            return false;
        }
    }
}
