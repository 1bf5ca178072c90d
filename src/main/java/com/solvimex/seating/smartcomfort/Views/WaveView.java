package com.solvimex.seating.smartcomfort.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The search screen's wave: while started, circles grow from the centre and fade out as they
 * reach the edge.
 */
public class WaveView extends View {
    private static final long FRAME_MS = 40;
    private static final float STEP = 0.01f;      // growth per frame, as a share of the radius
    private static final float SPACING = 0.3f;    // a new circle once the newest reached this

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The circles' radii, as a share (0..1) of the largest radius. */
    private final List<Float> mWaves = new ArrayList<>();
    private boolean mRunning = false;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            List<Float> grown = new ArrayList<>();
            for (float r : mWaves) {
                if (r + STEP < 1f) {
                    grown.add(r + STEP);
                }
            }
            if (grown.isEmpty() || grown.get(grown.size() - 1) >= SPACING) {
                grown.add(0f);
            }
            mWaves.clear();
            mWaves.addAll(grown);
            invalidate();
            if (mRunning) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mWaves.clear();
        post(mFrame);
    }

    public void stop() {
        mRunning = false;
        removeCallbacks(mFrame);
        mWaves.clear();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mFrame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float max = Math.min(cx, cy);
        int alpha = mPaint.getAlpha();
        for (float r : mWaves) {
            // fades from 40% to nothing on the way out
            mPaint.setAlpha((int) (alpha * 0.4f * (1f - r)));
            canvas.drawCircle(cx, cy, max * r, mPaint);
        }
        mPaint.setAlpha(alpha);
    }
}
