/*
 * Abstract base for the seat views that SofaLayoutGridView lays out. It holds the sofa type,
 * orientation, selected seat position and listener, plus timing state that subclass touch handlers
 * use. Those handlers post its two runnables on mHandler, which deliver long-click and
 * double-click callbacks carrying selectPosition. Subclasses supply selection, connection state
 * and orientation changes.
 */
package com.solvimex.seating.smartcomfort.Views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class SofaView extends LinearLayout {

    public static final int SOFA_TYPE_SINGLE = 0;
    public static final int SOFA_TYPE_LOVESEAT = 1;
    public static final int SOFA_TYPE_THREESEAT_NOMID = 2;

    public static final int SOFA_LEFT = 0;
    public static final int SOFA_TOP = 1;
    public static final int SOFA_RIGHT = 2;
    public static final int SOFA_BOTTOM = 3;

    public static final int SOFA_STATE_CONNECTED = 0;
    public static final int SOFA_STATE_DISCONNECTED = 1;
    public static final int SOFA_STATE_LOCKED = 3;

    public static final int SOFA_NOTSELECTED   = 0x0000;
    public static final int SOFA_SLECTED            = 0x0001;

    /**
     * Public so the grid can read it while measuring; SingleSofaView sets it in its constructor.
     */
    public int sofaType ;
    protected int sofaOrientation = SOFA_TOP;
    public int selectPosition;
    protected OnSofaSelectListener onSofaSelectListener;

    protected Context mContext;

    /**
     * Created on the constructing thread, so posted runnables run on that thread's looper.
     */
    protected Handler mHandler = new Handler();
    /**
     * Both delays are in milliseconds.
     */
    protected int longLimit = 1000;
    protected int doubleClickInterval = 500;
    protected int touchCount = 0;
    protected long firstClickTime = 0L;
    protected long secondClickTime = 0L;

    protected Runnable longRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the count makes the release that ends a hold start a fresh tap count at
            // one.
            touchCount = 0;
            if (onSofaSelectListener != null)
                onSofaSelectListener.onSofaLongClick(SofaView.this,selectPosition);
        }
    };
    protected Runnable doubleRunnable = new Runnable() {
        @Override
        public void run() {
            if (onSofaSelectListener != null)
                onSofaSelectListener.onSofaDoubleClick(SofaView.this,selectPosition);
        }
    };

    public SofaView(Context context) {
        this(context,null);
        mContext = context;
    }

    public SofaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public abstract void selectPosition(int position);

    public abstract void deselectPosition(int position);

    public abstract void setSofaState(int position, int state);

    public abstract int getSofaState(int positon);

    public abstract void setSofaOrientation(int orientation);

    public int getSofaOrientation(){
        return sofaOrientation;
    }

    public void setOnSofaSelectListener(OnSofaSelectListener listener){
        onSofaSelectListener = listener;
    }

    public interface OnSofaSelectListener{
        public void onSofaSelect(SofaView view, int position);

        public void onSofaLongClick(SofaView view, int Position);

        public void onSofaDoubleClick(SofaView view, int position);

        public void onSofaMove(SofaView view,int postion,float offsetX,float offsetY);

        public void onSofaRelease(SofaView view, int postion);
    }
}
