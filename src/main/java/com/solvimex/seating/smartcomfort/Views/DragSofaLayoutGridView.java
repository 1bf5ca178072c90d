/*
 * Turns the sofa grid into a drag surface. After the first measure, each sofa in the inherited
 * mSofaList reports taps, double taps, long presses, moves and releases to the one listener
 * defined here. A single tap updates the inherited selection and forwards it. A double tap goes to
 * OnSofaChangeListener.onSofaOrientation, and a long press starts a drag. During a drag, a
 * translucent snapshot of the pressed sofa is added through WindowManager and follows the finger,
 * clamped to the grid. On release the snapshot is removed and its position is turned into cell
 * indices for onSofaCoordinateChange. The long press sets up isDrag, tapSofa, mtapSofaId and
 * mWindowLayoutParams, which every later move and release depends on.
 */
package com.solvimex.seating.smartcomfort.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * This class is sofa layout of interactive respond control.
 * The sofa layout can select sofa, double click sofa, long press sofa...etc.
 * Also, after sofa be selected on layout, sofa can be moved.
 * For sofa long press taken action,use interface(mSofaItemListener) callback control.
 */
public class DragSofaLayoutGridView extends SofaLayoutGridView
{
    /**
     * True only between a long press and the next release. Move and release callbacks are ignored
     * while it is false.
     */
    private boolean isDrag = false;
    /**
     * Guards onMeasure so the item listener is attached once per load; reload clears it.
     */
    private boolean isInit = false;

    private WindowManager mWindowManager;                                               //This field describes the WindowManager.
    private WindowManager.LayoutParams mWindowLayoutParams;                     //This field describes the WindowManager's LayoutParams.
    private int mStatusHeight;                                                          //This field describes the status height.
    private SofaView tapSofa;                                                           //This field describes tap sofa.

    private ImageView mDragImageView;                                                   //This field describes the drag image view.
    /**
     * Set from the sofa's tag by a single tap, a double tap or a long press. stopDrag reports this
     * id, so it must still hold the long-pressed sofa when the drag ends.
     */
    private int mtapSofaId;                                                             //This field describes tap sofa's id.
    private float mDownX;                                                               //This field describes down x.
    private float mDownY;                                                               //This field describes down y.

    /**
     * Unlike the attribute constructor, this one leaves mStatusHeight at 0, so the overlay offsets
     * below subtract nothing.
     */
    public DragSofaLayoutGridView(Context context, int column, int row)
    {
        super(context, column, row);
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    public DragSofaLayoutGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // getStatusHeight casts the context to Activity, so this constructor needs an Activity
        // context.
        mStatusHeight = getStatusHeight(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!isInit)
        {
            isInit = true;
            // Runs on the first measure after construction or reload, so only the sofas present at
            // that point get the listener.
            for (SofaView sofaIter : mSofaList)
            {
                sofaIter.setOnSofaSelectListener(mSofaItemListener);
            }
        }

    }

    //Reset drag sofa layout.
    public void reload()
    {
        super.reload();
        // Clearing the flag makes the next onMeasure attach mSofaItemListener again to whatever
        // mSofaList then holds.
        isInit = false;
    }

    /**
     * Sofa item single click/double click listener.
     */
    protected SofaView.OnSofaSelectListener mSofaItemListener = new SofaView.OnSofaSelectListener()
    {
        @Override
        public void onSofaSelect(SofaView view, int singleClickSofaPosition)
        {
            // The previous selection is cleared before the new one is recorded, so only the tapped
            // sofa is reported as selected.
            deSeletSofa();
            // The tag is cast to int, so every sofa must carry an Integer tag or this throws.
            mSelectSofaId = (int) view.getTag();
            mtapSofaId = mSelectSofaId;
            mSelectSofaPosition = singleClickSofaPosition;
            if (mOnSofaSelectListener != null) mOnSofaSelectListener.onSofaSelect(DragSofaLayoutGridView.this, mSelectSofaId, mSelectSofaPosition);
        }

        @Override
        public void onSofaDoubleClick(SofaView view, int doubleClickSofaPosition)
        {
            Log.d("2323", "沙发双击"+view.toString());
            mtapSofaId = (int) view.getTag();
            if (mOnSofaChangeListener != null) mOnSofaChangeListener.onSofaOrientation(DragSofaLayoutGridView.this,mtapSofaId);
        }

        @Override
        public void onSofaLongClick(SofaView view, int longClickSofaPosition)
        {
            Log.d("2323", "沙发长按"+view.toString());
            // The sofa is recorded and isDrag set before the overlay is built, because
            // createDragImage and the later move and release callbacks all read tapSofa.
            mtapSofaId = (int) view.getTag();
            tapSofa = view;
            isDrag=true;
            createDragImage();
        }

        @Override
        public void onSofaRelease(SofaView mSofaView, int offSofaPosition) {
            // A release with no preceding long press does nothing here.
            if(isDrag)
            stopDrag();
        }

        @Override
        public void onSofaMove(SofaView mSofaView, int offSofaPosition, float moveX, float moveY) {
            // Coordinates arrive as raw screen positions and are truncated to int.
            if(isDrag)
            onDragItem((int)moveX,(int)moveY);
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Raw coordinates are recorded for every event, not only ACTION_DOWN, and getTouchTarget
        // compares them with screen locations.
        mDownX = ev.getRawX();
        mDownY = ev.getRawY();

        // The hit test is only logged. Dispatch continues normally and returns whatever the
        // superclass returns.
        View touchView =
                getTouchTarget(this, (int) mDownX, (int) mDownY);

        if (touchView != null)
        {
            Log.e("233",touchView.toString());
        }

        return super.dispatchTouchEvent(ev);
    }

    private boolean isTouchPointInView(View view, int x, int y)
    {
        if (view == null)
            return false;

        // Uses screen position plus measured size. The bounds are inclusive, so a point on the
        // right or bottom edge counts as inside.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        if (y >= top && y <= bottom && x >= left && x <= right)
        {
            return true;
        }
        return false;
    }

    /**
     * get touch target
     */
    private View getTouchTarget(ViewGroup view, int x, int y)
    {

        // Only direct children are tested, in index order, and the first that contains the point
        // is returned. The result is null when none does.
        for (int i = 0; i < view.getChildCount(); i++)
        {
            View child = view.getChildAt(i);
            if (isTouchPointInView(child, x, y))
            {
                return child;
            }
        }
        return null;
    }

    private static int getStatusHeight(Context context)
    {
        // Takes the top of the visible display frame first. If that is 0, the status bar dimension
        // is read by reflection, and any failure there leaves 0.
        int statusHeight = 0;
        Rect  localRect = new Rect();
        ((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
        statusHeight = localRect.top;
        if (0 == statusHeight)
        {
            try
            {
                Class<?> localClass = Class.forName("com.android.internal.R$dimen");
                Object localObject = localClass.newInstance();
                int statusBarHeightId = Integer.parseInt(localClass.getField("status_bar_height").get(localObject).toString());
                statusHeight = context.getResources().getDimensionPixelSize(statusBarHeightId);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return statusHeight;
    }

    /**
     * create the drag overly on the view
     */
    private void createDragImage() {
        // Snapshots the pressed sofa from its drawing cache, which is enabled only long enough to
        // build the bitmap.
        tapSofa.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(tapSofa.getDrawingCache());
        tapSofa.setDrawingCacheEnabled(false);

        mWindowLayoutParams = new WindowManager.LayoutParams();
        mWindowLayoutParams.format = PixelFormat.TRANSLUCENT;           //图片之外的其他地方透明
        mWindowLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The start position is the sofa's offset inside this grid plus the grid's offset in its
        // parent. Its y has mStatusHeight removed, the same shift onDragItem applies and stopDrag
        // adds back.
        mWindowLayoutParams.x = tapSofa.getLeft()+this.getLeft();
        mWindowLayoutParams.y = tapSofa.getTop()+this.getTop() - mStatusHeight;
        mWindowLayoutParams.alpha = 0.55f;                              //透明度
        mWindowLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_TOUCHABLE lets touches pass through the overlay, so the hidden sofa keeps
        // receiving the move and release events that drive the drag.
        mWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mDragImageView = new ImageView(getContext());
        mDragImageView.setImageBitmap(b);
        // INVISIBLE keeps the sofa's space in the layout while the overlay stands in for it;
        // stopDrag shows it again.
        tapSofa.setVisibility(View.INVISIBLE);
        mWindowManager.addView(mDragImageView, mWindowLayoutParams);
    }

    /**
     * View move with finger.
     */
    private void onDragItem( int rawX, int rawY) {

        //X
        mWindowLayoutParams.x = rawX - (int)((tapSofa.getWidth() ) * 0.5);
        // The x computed above centres the overlay on the finger and is then clamped to the grid.
        // With getX() 0, grid width 500 and sofa width 100: rawX 30 gives -20, clamped to 0. rawX
        // 480 gives 430, and since 430 + 100 > 500, x becomes 400.
        if(mWindowLayoutParams.x<(int)this.getX())
        {
            mWindowLayoutParams.x=(int)this.getX();
        }
        if(mWindowLayoutParams.x+tapSofa.getWidth()>(int)this.getX()+this.getWidth())
        {
            mWindowLayoutParams.x=(int)this.getX()+this.getWidth()-tapSofa.getWidth();
        }

        //Y
        mWindowLayoutParams.y = rawY - (int)((tapSofa.getHeight() ) *0.5) - mStatusHeight;
        // Same clamp vertically, with mStatusHeight subtracted from both bounds so they match the
        // shifted y.
        if(mWindowLayoutParams.y<(int)this.getY()-mStatusHeight)
        {
            mWindowLayoutParams.y=(int)this.getY()-mStatusHeight;
        }
        if(mWindowLayoutParams.y+tapSofa.getHeight()+mStatusHeight>(int)this.getY()+this.getHeight())
        {
            mWindowLayoutParams.y=(int)this.getY()+this.getHeight()-tapSofa.getHeight()-mStatusHeight;
        }
        Log.d("23232",mWindowLayoutParams.x/mColumnHeight+""+mWindowLayoutParams.y/mRowWidth);

        mWindowManager.updateViewLayout(mDragImageView, mWindowLayoutParams); //更新ImageView的位置
    }

    /**
     * hide the drag view
     *
     */
    private void stopDrag() {
        // isDrag is cleared first, so later release callbacks cannot reach this method again until
        // a new long press.
        isDrag = false;
        mWindowManager.removeView(mDragImageView);
        mDragImageView = null;
        tapSofa.setVisibility(View.VISIBLE);
        Log.d("23232",Math.round((mWindowLayoutParams.x-this.getX())/mRowWidth)+""+
                Math.round((mWindowLayoutParams.y-this.getY()+mStatusHeight)/mColumnHeight));

        // Cell indices are the overlay's offset from the grid divided by the inherited cell size,
        // then rounded. With getX() 0, x 250 and mRowWidth 100, 2.5 rounds to 3. y gets
        // mStatusHeight back before dividing by mColumnHeight.
        if (mOnSofaChangeListener != null) mOnSofaChangeListener.onSofaCoordinateChange(DragSofaLayoutGridView.this, mtapSofaId,Math.round((mWindowLayoutParams.x-this.getX())/mRowWidth), Math.round((mWindowLayoutParams.y-this.getY()+mStatusHeight)/mColumnHeight));
    }

    public void setOnSofaChangeListener(OnSofaChangeListener mOnSofaChangeListener)
    {
        this.mOnSofaChangeListener = mOnSofaChangeListener;
    }

    /**
     * When left null, double taps and drag ends are not reported anywhere.
     */
    public OnSofaChangeListener mOnSofaChangeListener;
    /**
     * Listener interface, for sofa layout interactive respond control.
     */
    public interface OnSofaChangeListener
    {
        /**
         * Event of sofa double clicked.
         * @param parent The DragSofaLayoutGridView where the click happened.
         * @param sofaId The sofa double clicked
         */
        void onSofaOrientation(DragSofaLayoutGridView parent, int sofaId);

        /**
         * Event of drag sofa ended.
         * @param parent The DragSofaLayoutGridView where the moved happened.
         * @param sofaId sofa drag ended
         * @param sofaX sofa current position x
         * @param sofaY sofa current position y
         */
        void onSofaCoordinateChange(DragSofaLayoutGridView parent, int sofaId, int sofaX,int sofaY);

    }

}
