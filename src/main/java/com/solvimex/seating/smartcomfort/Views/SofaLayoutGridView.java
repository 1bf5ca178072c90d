/*
 * A ViewGroup that places sofa views from a SofaLayoutGridAdapter on a grid of equal cells and
 * draws dashed cell lines behind them. onMeasure creates missing sofas from the adapter and caches
 * them in mSofaList with their index as tag. It sizes each sofa to whole cells from its type and
 * orientation. onLayout then reads cell coordinates and the selection from the adapter and places
 * each cached sofa, clamped inside the grid. Sofa callbacks return through mSofaItemListener,
 * which tracks the selected sofa and forwards select and release events to this view's own
 * listener.
 */
package com.solvimex.seating.smartcomfort.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.solvimex.seating.smartcomfort.R;

import java.util.ArrayList;
import java.util.List;

public class SofaLayoutGridView extends ViewGroup {
    /**
     * mRow splits the width and mColumn splits the height into equal cells, as onMeasure and
     * onDraw use them.
     */
    protected int mRow;
    protected int mColumn;

    /**
     * Cell height and width in pixels, set in onMeasure only when both dimensions are bounded.
     */
    protected int mColumnHeight;
    protected int mRowWidth;

    protected int mSofaCount;
    protected SofaLayoutGridAdapter mAdapter;

    /**
     * Index of the selected sofa in mSofaList and the seat position within it; -1 means none.
     */
    protected int mSelectSofaId = -1;
    protected int mSelectSofaPosition = -1;

    protected OnSofaSelectListener mOnSofaSelectListener;
    /**
     * Indexed like the adapter; onMeasure asks the adapter only for indices beyond its size, so
     * reload must clear it before new sofas can appear.
     */
    protected List<SofaView> mSofaList = new ArrayList<SofaView>();

    protected boolean isDrawed = false;

    protected SofaView.OnSofaSelectListener mSofaItemListener = new SofaView.OnSofaSelectListener() {

        @Override
        public void onSofaSelect(SofaView view, int position) {
            // Clears the previous sofa's selection before recording the new one, so only one sofa
            // shows as selected.
            deSeletSofa();

            // The tag is the index set in onMeasure.
            mSelectSofaId = (Integer) view.getTag();
            mSelectSofaPosition = position;

            if (mOnSofaSelectListener != null)
                mOnSofaSelectListener.onSofaSelect(SofaLayoutGridView.this, mSelectSofaId, position);
        }

        // Long clicks, double clicks and moves stop here and are not forwarded.
        @Override
        public void onSofaLongClick(SofaView view, int position) {

        }

        @Override
        public void onSofaDoubleClick(SofaView view, int position) {

        }

        @Override
        public void onSofaMove(SofaView view, int postion, float offsetX, float offsetY) {

        }

        @Override
        public void onSofaRelease(SofaView view, int position) {
            if (mOnSofaSelectListener != null) {
                // position is whatever the sofa passed; SingleSofaView passes SOFA_SLECTED here.
                mOnSofaSelectListener.onSofaRelease(SofaLayoutGridView.this, (int) view.getTag(), position);
            }
        }
    };

    public SofaLayoutGridView(Context context, int column, int row) {
        super(context);

        mRow = row;
        mColumn = column;

        // ViewGroups skip onDraw by default; this turns it on for the grid lines.
        this.setWillNotDraw(false);
    }

    public SofaLayoutGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SofaLayoutGridView, defStyleAttr, 0);
        // Styleable index 1 gives mRow (default 6) and index 0 gives mColumn (default 5).
        mRow = array.getInteger(1, 6);
        mColumn = array.getInteger(0, 5);

        this.setWillNotDraw(false);

        array.recycle();
    }

    public SofaLayoutGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        isDrawed = true;

        Paint myPaint = new Paint();
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint.setColor(getContext().getResources().getColor(R.color.textColor));
        myPaint.setPathEffect(new DashPathEffect(new float[]{2, 6}, 2));
        // Integer division places the lines, e.g. width 500 with mRow 6 puts them every 83 pixels,
        // leaving the last cell slightly wider.
        for (int i = 1; i < mRow; i++) {
            canvas.drawLine(this.getWidth() / mRow * i, 0, this.getWidth() / mRow * i, this.getHeight(), myPaint);
        }

        for (int i = 1; i < mColumn; ++i) {
            canvas.drawLine(0, this.getHeight() / mColumn * i, this.getWidth(), this.getHeight() / mColumn * i, myPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size this measures is replaced by the setMeasuredDimension call at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        // sofas are only measured when both dimensions are bounded
        if (!((wMode == MeasureSpec.EXACTLY || wMode == MeasureSpec.AT_MOST)
                && (hMode == MeasureSpec.EXACTLY || hMode == MeasureSpec.AT_MOST))) {
            // With an UNSPECIFIED dimension the grid reports 0 by 0 and creates or measures no
            // sofas.
            sizeWidth = sizeHeight = 0;
        } else {
            // Example: 500 by 600 with mRow 5 and mColumn 6 gives cells 100 wide and 100 tall.
            mColumnHeight = sizeHeight / mColumn;
            mRowWidth = sizeWidth / mRow;
            mSofaCount = mAdapter == null ? 0 : mAdapter.getSofaCount();

            int maxWidthUnit = 0;
            int maxHeightUnit = 0;

            for (int j = 0; j < mSofaCount; ++j){

                SofaView sofa = null;
                // Only indices not yet cached are requested; a null sofa is skipped and not
                // cached.
                if (j >= mSofaList.size()) {
                    sofa = mAdapter.getSofa(j);
                    if (sofa == null)
                        continue;

                    // The index tag lets mSofaItemListener map callbacks back to a sofa id.
                    sofa.setTag(j);
                    sofa.setOnSofaSelectListener(mSofaItemListener);
                    mSofaList.add(sofa);
                    this.addView(sofa);
                } else {
                    sofa = mSofaList.get(j);
                }

                int widthUnit = 0;
                int heightUnit = 0;
                switch (sofa.sofaType){
                    case SofaView.SOFA_TYPE_SINGLE:
                        widthUnit = 1;
                        heightUnit = 1;
                        break;
                    case SofaView.SOFA_TYPE_LOVESEAT:
                        widthUnit = 1;
                        heightUnit = 2;
                        break;
                    case SofaView.SOFA_TYPE_THREESEAT_NOMID:
                        widthUnit = 1;
                        heightUnit = 3;
                        break;
                    default:
                        // An unrecognised type takes the previous sofa's units swapped, which the
                        // TOP/BOTTOM swap below turns back; for the first sofa both are 0, giving
                        // a zero-sized view.
                        widthUnit = maxHeightUnit;
                        heightUnit = maxWidthUnit;
                        break;
                }

                sofa.setSofaOrientation(mAdapter.getOrientation(j));

                // Units above describe a sideways sofa: LEFT and RIGHT keep them, while TOP,
                // BOTTOM and any other value swap them. A loveseat facing top is 2 cells wide by 1
                // tall, 200 by 100 pixels with the cells above.
                switch (sofa.getSofaOrientation()){
                    case SofaView.SOFA_LEFT:
                    case SofaView.SOFA_RIGHT:
                        break;
                    case SofaView.SOFA_BOTTOM:
                    case SofaView.SOFA_TOP:
                    default:
                        int temp = widthUnit;
                        widthUnit = heightUnit;
                        heightUnit = temp;
                        break;
                }


                // Kept for the next sofa's default case.
                maxHeightUnit = heightUnit;
                maxWidthUnit = widthUnit;

                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mColumnHeight * heightUnit, MeasureSpec.EXACTLY);
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mRowWidth * widthUnit, MeasureSpec.EXACTLY);

                sofa.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }

        setMeasuredDimension(sizeWidth, sizeHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Selection is reread from the adapter on every layout pass, replacing the local state.
        // Without an adapter there is nothing to place, as in onMeasure.
        if (mAdapter == null) return;
        // The adapter's selection overrides the local fields on every layout pass.
        mSelectSofaId = mAdapter.getSelectSofa();
        mSelectSofaPosition = mAdapter.getSelectPosition();

        for (int i = 0; i < mSofaCount; ++i){

            final SofaView sofa = mSofaList.get(i);

            final int xAsix = mAdapter.getSofaXAsix(i);
            final int yAsix = mAdapter.getSofaYAsix(i);

            int left = xAsix * mRowWidth;
            int top = yAsix * mColumnHeight;

            // Only the sofa whose index matches the adapter's selected sofa gets its seat position
            // selected.
            if (mSelectSofaPosition >= 0 && mSelectSofaId == i){
                sofa.selectPosition(mSelectSofaPosition);
            }

            int sofaWidth = sofa.getMeasuredWidth();
            int sofaHeight = sofa.getMeasuredHeight();

            // 保证不会超出该ViewGroup的边界
            if (left + sofaWidth >= mRow * mRowWidth)
                left = mRow * mRowWidth - sofaWidth;
            if (top + sofaHeight >= mColumn * mColumnHeight)
                top = mColumn * mColumnHeight - sofaHeight;

            // Example: x 4, cells 100 wide, mRow 5 and a sofa 200 wide give left 400; 600 >= 500
            // pulls left back to 300. A sofa wider than the grid gets a negative left.
            sofa.layout(left, top, left + sofaWidth, top + sofaHeight);
        }
    }

    /**
     * Setting the same adapter instance keeps the cached sofas; a new one reloads, dropping the old
     * sofas, their views and the selection.
     */
    public void setAdapter(SofaLayoutGridAdapter adapter) {
        // A different adapter, null included, triggers reload, and the next measure pass rebuilds
        // the sofas from it.
        if (mAdapter != adapter){
            mAdapter = adapter;
            reload();
        }
    }

    public void selectSofa(int sofaId, int position) {

        // Ids past the cached list are ignored, as are calls that repeat the current selection.
        if (sofaId >= mSofaList.size())
            return;

        if (mSelectSofaId == sofaId && position == mSelectSofaPosition)
            return;

        SofaView sofa = mSofaList.get(sofaId);

        // The old sofa is cleared before the new one is marked, both as a selected view and at its
        // seat position.
        deSeletSofa();
        sofa.setSelected(true);

        sofa.selectPosition(position);

        mSelectSofaId = sofaId;
        mSelectSofaPosition = position;
    }

    public void deSeletSofa() {
        // Acts only when both an id and a position are set; the fields themselves are kept, and
        // both callers shown overwrite them right after.
        if (mSelectSofaId >= 0 && mSelectSofaPosition >= 0) {
            mSofaList.get(mSelectSofaId).setSelected(false);
            mSofaList.get(mSelectSofaId).deselectPosition(mSelectSofaPosition);
        }
    }

    public void reload() {
        // Dropping the cache, selection and child views makes the next measure pass request every
        // sofa from the adapter again.
        mSofaList.clear();
        mSelectSofaPosition = -1;
        mSelectSofaId = -1;
        this.removeAllViews();
        this.invalidate();
    }

    public void setOnSofaSelectListener(OnSofaSelectListener listener) {
        mOnSofaSelectListener = listener;
    }

    public SofaLayoutGridAdapter getAdapter() {
        return mAdapter;
    }

    public SofaView getSofaView(int i) {
        // Returns null for indices that no measure pass has created yet.
        return i < mSofaList.size() ? mSofaList.get(i) : null;
    }

    // 用于监听沙发选中
    public interface OnSofaSelectListener {
        void onSofaSelect(SofaLayoutGridView gridView, int sofaId, int position);

        void onSofaRelease(SofaLayoutGridView gridView, int sofaId, int position);
    }
}
