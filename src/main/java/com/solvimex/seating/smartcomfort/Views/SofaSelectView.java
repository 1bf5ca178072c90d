/*
 * A LinearLayout that inflates one of three sofa layouts once, at construction, chosen by an
 * integer styled attribute.
 */
package com.solvimex.seating.smartcomfort.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.solvimex.seating.smartcomfort.R;

public class SofaSelectView extends LinearLayout {

    /**
     * These type values start at 1, unlike SofaView's type constants, which start at 0.
     */
    public static final int SOFA_TYPE_SINGLE = 1;
    public static final int SOFA_TYPE_LOVESEAT = 2;
    public static final int SOFA_TYPE_THREESEAT_NOMID = 3;

    private int mSofaType;

    public SofaSelectView(Context context) {
        this(context, null);
    }

    public SofaSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SofaSelectView);
        // Styleable index 0 picks the type and defaults to single; a value outside 1 to 3 inflates
        // nothing and leaves the view empty.
        mSofaType = a.getInteger(0, SOFA_TYPE_SINGLE);
        a.recycle();

        switch (mSofaType){
            case SOFA_TYPE_SINGLE:
                LayoutInflater.from(context).inflate(R.layout.single_sofa, this, true);
                break;
            case SOFA_TYPE_LOVESEAT:
                LayoutInflater.from(context).inflate(R.layout.loveseat, this, true);
                break;
            case SOFA_TYPE_THREESEAT_NOMID:
                LayoutInflater.from(context).inflate(R.layout.three_sofa_nomid, this, true);
                break;
            default:
                break;
        }

    }

    public interface OnSelectListener{

    }
}
