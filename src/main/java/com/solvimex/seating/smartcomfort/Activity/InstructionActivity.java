/*
 * Shows eight instruction images as swipeable pages, with a back button that closes the screen.
 * onCreate builds one ImageView per image into mImageViewList and hands that list to a
 * SofaLayoutAdapter on the pager; onDestroy empties the list.
 */
package com.solvimex.seating.smartcomfort.Activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.solvimex.seating.smartcomfort.Adapter.SofaLayoutAdapter;
import com.solvimex.seating.smartcomfort.R;

import java.util.ArrayList;
import java.util.List;

public class InstructionActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private ImageButton mBackBtn;//返回按钮
    /**
     * Page views in display order; filled once in onCreate before the adapter is built, so list
     * index equals page index.
     */
    private List<View> mImageViewList = new ArrayList<>();
    private SofaLayoutAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
        mBackBtn = findViewById(R.id.instructionbackbtn);
        //back
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }

        });

        mViewPager = findViewById(R.id.instructionviewPager);

        // Gap of 10 pixels between neighbouring pages while swiping.
        mViewPager.setPageMargin(10);

        // Eight pages, instruction01 through instruction08, each added right after it is made so
        // the pages keep that order.
        ImageView view1 = new ImageView(this);
        view1.setImageResource(R.drawable.instruction01);
        mImageViewList.add(view1);
        ImageView view2 = new ImageView(this);
        view2.setImageResource(R.drawable.instruction02);
        mImageViewList.add(view2);
        ImageView view3 = new ImageView(this);
        view3.setImageResource(R.drawable.instruction03);
        mImageViewList.add(view3);
        ImageView view4 = new ImageView(this);
        view4.setImageResource(R.drawable.instruction04);
        mImageViewList.add(view4);
        ImageView view5 = new ImageView(this);
        view5.setImageResource(R.drawable.instruction05);
        mImageViewList.add(view5);
        ImageView view6 = new ImageView(this);
        view6.setImageResource(R.drawable.instruction06);
        mImageViewList.add(view6);
        ImageView view7 = new ImageView(this);
        view7.setImageResource(R.drawable.instruction07);
        mImageViewList.add(view7);
        ImageView view8 = new ImageView(this);
        view8.setImageResource(R.drawable.instruction08);
        mImageViewList.add(view8);


        // The adapter is built only after all eight views are in the list, so the pager shows
        // every page from its first layout pass.
        mAdapter=new SofaLayoutAdapter(mImageViewList);
        mViewPager.setAdapter(mAdapter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The page views are dropped from the list when the screen goes away.
        mImageViewList.clear();
        Log.e("556565","销毁activity,当前数量-===-=-=-=-=");
    }
}
