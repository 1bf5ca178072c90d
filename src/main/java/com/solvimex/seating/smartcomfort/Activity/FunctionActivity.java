/*
 * Shows the control pages for the seat currently selected through the inherited mSofaBleManager,
 * together with a header view of that seat's group and an overlay grid for picking another group.
 * A ViewPager holds motor and light fragments, plus a cup fragment that refreshSofaConfig adds or
 * drops by group type. mListener tracks the fragment at mCurrentPosition, so selections and device
 * events can ask it to refresh and re-query. Picking an unconnected group starts a connection and
 * shows the progress HUD, which the connect callbacks registered in onResume dismiss.
 * reloadHeaderView swaps the header for a class that matches the group type, then repaints it and
 * reattaches its listener.
 */
package com.solvimex.seating.smartcomfort.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solvimex.seating.smartcomfort.Adapter.FunctionPagerAdapter;
import com.solvimex.seating.smartcomfort.Adapter.MySofaGridAdapter;
import com.solvimex.seating.smartcomfort.Fragment.CupFragment;
import com.solvimex.seating.smartcomfort.Fragment.LightFragment;
import com.solvimex.seating.smartcomfort.Fragment.MotorFragment;
import com.solvimex.seating.smartcomfort.Manager.SofaBleConst;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.Model.SofaGroupModel;
import com.solvimex.seating.smartcomfort.R;
import com.solvimex.seating.smartcomfort.Views.LoveSeatView;
import com.solvimex.seating.smartcomfort.Views.SingleSofaView;
import com.solvimex.seating.smartcomfort.Views.SofaLayoutGridAdapter;
import com.solvimex.seating.smartcomfort.Views.SofaLayoutGridView;
import com.solvimex.seating.smartcomfort.Views.SofaView;
import com.solvimex.seating.smartcomfort.Views.ThresofaNoMidView;
import com.rd.PageIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FunctionActivity extends BaseActivity {


    private ViewPager mViewPager;
    private FunctionPagerAdapter pagerAdapter;
    private PageIndicatorView pageIndicatorView;
    /**
     * Page order is fixed: motor at 0, light at 1 and, when present, cup at 2. The status
     * callbacks compare mCurrentPosition with 1 and 2 based on that order.
     */
    private List<Fragment> mFragmentList;

    /**
     * The shown fragment cast to FunctionCallback; it is the one every selection and status event
     * notifies.
     */
    private FunctionCallback mListener;
    private int mCurrentPosition = 0;

    private ImageButton mLayoutBtn;
    private ImageButton mSettingBtn;

    /**
     * A new instance replaces this view whenever the group type changes, so anything set on it,
     * such as its listener, must be set again after reloadHeaderView swaps it.
     */
    private SofaView mHeaderSofaSelectView;

    private RelativeLayout mSofaGridBackground;
    private SofaLayoutGridView mSofaGrid;
    private MySofaGridAdapter mSofaGridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);


        // Built for the layout index selected in the manager at creation time, and attached to the
        // grid below.
        mSofaGridAdapter = new MySofaGridAdapter(mSofaBleManager, context, mSofaBleManager.getSelectLayoutIndex(), true);

        mViewPager = findViewById(R.id.functionviewpager);
        // A limit of 2 keeps every page of a three-page set alive while any one of them is shown,
        // so the cup page at index 2 stays created while page 0 is visible.
        mViewPager.setOffscreenPageLimit(2);

        mSofaGridBackground = findViewById(R.id.functionSofagridbackground);
        // Consuming every event stops touches on the open grid overlay from reaching the pager and
        // header beneath it.
        mSofaGridBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //intercept all touch event
                return true;
            }
        });

        mSofaGrid = findViewById(R.id.functionSofaGrid);
        mSofaGrid.setAdapter(mSofaGridAdapter);
        pageIndicatorView = findViewById(R.id.functionpageIndicatorView);

        // The code uses x as the group's index in the selected coordinate group and y as the seat
        // within that group.
        mSofaGrid.setOnSofaSelectListener(new SofaLayoutGridView.OnSofaSelectListener() {
            @Override
            public void onSofaSelect(SofaLayoutGridView sofa, int x, int y) {
                // The group must be selected before the seat, and the header reloaded after both,
                // because reloadHeaderView reads getSelectSofa to choose the header class.
                mSofaBleManager.setSelectSofaGroupInSelectCoordinateGroup(x);
                mSofaBleManager.setSelectSofa((byte) y);
                reloadHeaderView(y);

                SofaGroupModel sofaGroupModel = mSofaBleManager.getSofaGroupInCoordinateGroup(mSofaBleManager.getSelectLayoutIndex(), x);
                // An unconnected group only starts connecting here. The page is refreshed later by
                // onConnectSuccessed, and either connect callback dismisses the HUD shown here.
                if (!sofaGroupModel.isConnected()) {
                    mSofaBleManager.connectSofa(sofaGroupModel);
                    kProgressHUD.show();
                    Toast.makeText(context, "Device not connect", Toast.LENGTH_SHORT).show();
                } else {
                    // The page list is matched to the group type first, so the listener asked next
                    // belongs to the current page set.
                    refreshSofaConfig();
                    if (mListener != null) {
                        mListener.needRefreshState();
                        mListener.needQueryState();
                    }
                }
            }

            @Override
            public void onSofaRelease(SofaLayoutGridView sofa, int x, int y) {
                // Release only repeats the connect attempt; the selection made on press is left as
                // it is.
                SofaGroupModel sofaGroupModel = mSofaBleManager.getSofaGroupInCoordinateGroup(mSofaBleManager.getSelectLayoutIndex(), x);
                if (!sofaGroupModel.isConnected()) {
                    mSofaBleManager.connectSofa(sofaGroupModel);
                    kProgressHUD.show();
                    Toast.makeText(context, "Device not connect", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mFragmentList = new ArrayList<Fragment>();
        mFragmentList.add(new MotorFragment());
        mFragmentList.add(new LightFragment());


        // Matches the starting value 0 of mCurrentPosition, so the motor page receives events
        // before any swipe.
        mListener = (MotorFragment) mFragmentList.get(0);
        pagerAdapter = new FunctionPagerAdapter(getSupportFragmentManager(), mFragmentList);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
                // Every page is cast to FunctionCallback, so each fragment placed in mFragmentList
                // has to implement it. The new page is then refreshed and re-queried so it shows
                // the selected seat.
                mListener = (FunctionCallback) mFragmentList.get(mCurrentPosition);
                if (mListener != null) {
                    mListener.needRefreshState();
                    mListener.needQueryState();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        mLayoutBtn = findViewById(R.id.layoutbtn);
        // The tag strings must equal the ones myTouch compares against, since one listener class
        // serves both buttons.
        mLayoutBtn.setTag("layout");
        mLayoutBtn.setOnTouchListener(new myTouch());

        mSettingBtn = findViewById(R.id.settingbtn);
        mSettingBtn.setTag("setting");
        mSettingBtn.setOnTouchListener(new myTouch());

        mHeaderSofaSelectView = findViewById(R.id.functionSofaSelect);
        // When no group is selected this returns early and the header from the layout stays in
        // place.
        reloadHeaderView(mSofaBleManager.getSelectPosition());
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open layout overlay and restores the button's unselected image.
        // Only when the overlay is already closed does it leave the screen and destroy the
        // manager.
        if (mLayoutBtn.isSelected()) {
            mLayoutBtn.setSelected(false);
            mLayoutBtn.setBackgroundResource(R.drawable.layoutbtn);
            mSofaGridBackground.setVisibility(View.INVISIBLE);
        } else {
            super.onBackPressed();
            mSofaBleManager.destroy();
        }

    }

    @Override
    protected void onResume() {
        Log.e("function", "onresume");
        super.onResume();
        // Pages are matched to the selected group before the callbacks are registered, so a
        // refresh they trigger sees the right page set.
        refreshSofaConfig();

        // All three manager callbacks are installed on every resume, not once in onCreate.
        mSofaBleManager.setSofaOperateCallback(new SofaBleManager.SofaOperateCallback() {
            @Override
            public void onOperateSuccess(SofaGroupModel sofaGroupModel, int position, int operateTag) {
                // Only the two memory-save codes produce a message; other codes and every failure
                // are ignored.
                switch (operateTag) {
                    case SofaBleConst.OPERATE_CODE_SAVEMEMORYA:
                        Toast.makeText(context, "Memory position save success", Toast.LENGTH_SHORT).show();
                        break;
                    case SofaBleConst.OPERATE_CODE_SAVEMEMORYB:
                        Toast.makeText(context, "Memory position save success", Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onOperateFailed(SofaGroupModel sofaGroupModel, int position, int operateTag) {
            }
        });

        mSofaBleManager.setSofaConnectCallback(new SofaBleManager.SofaConnectCallback() {
            @Override
            public void onConnectSuccessed(SofaGroupModel sofaGroupModel) {
                // The page set is matched to the newly connected type, then the selected page is
                // asked to refresh and re-query. mListener is assigned in onCreate, so it is set by
                // then.
                refreshHeaderViewStatus();
                mSofaGrid.reload();
                // Dismisses the HUD that was shown when a grid or header selection started this
                // connection.
                kProgressHUD.dismiss();
                refreshSofaConfig();
                mListener.needRefreshState();
                mListener.needQueryState();
                Toast.makeText(context, "Device connect success", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnectFailed(SofaGroupModel sofaGroupModel) {
                kProgressHUD.dismiss();
                Toast.makeText(context, "Device connect failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDisconnect(SofaGroupModel sofaGroupModel) {
                // A disconnection only redraws the grid and header; the shown page is not
                // notified.
                refreshHeaderViewStatus();
                mSofaGrid.reload();
                Toast.makeText(context, "Device disconnect", Toast.LENGTH_SHORT).show();
            }
        });

        mSofaBleManager.setSofaStatusCallback(new SofaBleManager.SofaStatusCallback() {
            @Override
            public void onLockStatusChanged(SofaGroupModel sofaGroupModel, int index) {
                // The grid and header redraw for a lock change on any group. The page refreshes
                // only when the change is on the selected group and seat, whichever page is shown.
                mSofaGrid.reload();
                refreshHeaderViewStatus();
                if (sofaGroupModel.equals(mSofaBleManager.getSelectSofa()) && index == mSofaBleManager.getSelectPosition()) {
                    if (mListener != null) {
                        mListener.needRefreshState();
                    }
                }
            }

            @Override
            public void onLightStatusChanged(SofaGroupModel sofaGroupModel, int index) {
                if (sofaGroupModel.equals(mSofaBleManager.getSelectSofa()) && index == mSofaBleManager.getSelectPosition()) {
                    // A light change refreshes only while the light page at index 1 is visible. On
                    // other pages it is dropped, and the refresh in onPageSelected shows it later.
                    if (mCurrentPosition == 1 && mListener != null) {
                        mListener.needRefreshState();
                    }
                }
            }

            @Override
            public void onCupStatusChanged(SofaGroupModel sofaGroupModel, int index) {
                if (sofaGroupModel.equals(mSofaBleManager.getSelectSofa()) && index == mSofaBleManager.getSelectPosition()) {
                    // The same rule applies to the cup page at index 2, which exists only while
                    // refreshSofaConfig keeps it.
                    if (mCurrentPosition == 2 && mListener != null) {
                        mListener.needRefreshState();
                    }

                }
            }
        });

        // Paints the current connection and lock states, which may have changed while the screen
        // was paused.
        refreshHeaderViewStatus();
        mSofaGrid.reload();
    }

    /**
     * Puts newView into the old view's parent at the same child index with the same layout params,
     * so the header keeps its place. When newView is the current view, it is removed and added
     * back at the same index.
     */
    private void replaceHeaderView(SofaView newView) {
        ViewGroup headerViewGroup = (ViewGroup) mHeaderSofaSelectView.getParent();
        ConstraintLayout mainLayout = findViewById(R.id.functionContainer);
        SofaView oldView = mHeaderSofaSelectView;
        mHeaderSofaSelectView = newView;

        // The index is read before the removal, because removing the child shifts the indices
        // after it.
        int position = headerViewGroup.indexOfChild(oldView);

        mHeaderSofaSelectView.setLayoutParams(oldView.getLayoutParams());

        if (oldView != null) {
            headerViewGroup.removeView(oldView);
        }
        headerViewGroup.addView(mHeaderSofaSelectView, position);
    }

    /**
     * Writes each shown slot as locked or connected from the seat's lock flag. For example, a
     * connected loveseat whose seat 1 is locked shows slot 0 connected and slot 1 locked. The
     * header class must match the type, which reloadHeaderView ensures before calling this.
     */
    private void refreshHeaderViewStatus() {
        SofaGroupModel model = mSofaBleManager.getSelectSofa();
        if (model == null) {
            return;
        }
        // The disconnected state is written after the lock state, so it wins. The three-seat type
        // writes only slots 0 and 2. An unknown type leaves the header unchanged.
        switch (model.getSofaType()) {
            case SofaGroupModel.SOFA_TYPE_SINGLE: {
                mHeaderSofaSelectView.setSofaState(0, model.getSofa(0).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                if (!model.isConnected()) {
                    mHeaderSofaSelectView.setSofaState(0, SofaView.SOFA_STATE_DISCONNECTED);
                }
                break;
            }

            case SofaGroupModel.SOFA_TYPE_LOVESEAT: {
                mHeaderSofaSelectView.setSofaState(0, model.getSofa(0).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                mHeaderSofaSelectView.setSofaState(1, model.getSofa(1).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                if (!model.isConnected()) {
                    mHeaderSofaSelectView.setSofaState(0, SofaView.SOFA_STATE_DISCONNECTED);
                    mHeaderSofaSelectView.setSofaState(1, SofaView.SOFA_STATE_DISCONNECTED);
                }
                break;
            }

            case SofaGroupModel.SOFA_TYPE_THREESEAT_NOMID: {
                mHeaderSofaSelectView.setSofaState(0, model.getSofa(0).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                mHeaderSofaSelectView.setSofaState(2, model.getSofa(2).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                if (!model.isConnected()) {
                    mHeaderSofaSelectView.setSofaState(0, SofaView.SOFA_STATE_DISCONNECTED);
                    mHeaderSofaSelectView.setSofaState(2, SofaView.SOFA_STATE_DISCONNECTED);
                }
                break;
            }
        }
    }

    /**
     * Keeps the current header when its class already fits the group type and builds a new one
     * otherwise; an unknown type also keeps the current view. The view is then put back in place,
     * repainted, highlighted at selectPosition and given a fresh listener.
     */
    private void reloadHeaderView(int selectPosition) {

        SofaGroupModel model = mSofaBleManager.getSelectSofa();
        if (model == null) {
            return;
        }
        SofaView newView = mHeaderSofaSelectView;
        switch (model.getSofaType()) {
            case SofaGroupModel.SOFA_TYPE_SINGLE:
                if (!(mHeaderSofaSelectView instanceof SingleSofaView)) {
                    newView = new SingleSofaView(context);
                }
                break;

            case SofaGroupModel.SOFA_TYPE_LOVESEAT:
                if (!(mHeaderSofaSelectView instanceof LoveSeatView)) {
                    newView = new LoveSeatView(context);
                }
                break;

            case SofaGroupModel.SOFA_TYPE_THREESEAT_NOMID:
                if (!(mHeaderSofaSelectView instanceof ThresofaNoMidView)) {
                    newView = new ThresofaNoMidView(context);
                }
                break;
        }

        // Replacement comes first so that the state and selection below go to the view that ends
        // up on screen.
        replaceHeaderView(newView);
        refreshHeaderViewStatus();
        mHeaderSofaSelectView.selectPosition(selectPosition);
        // A newly built view has no listener, so one is set on every reload, including when the
        // view was kept.
        mHeaderSofaSelectView.setOnSofaSelectListener(new SofaView.OnSofaSelectListener() {
            @Override
            public void onSofaSelect(SofaView sofaView, int position) {
                Log.e("666", "选中" + position);
                // A header tap changes only the seat within the selected group; the grid is
                // reloaded so its highlight follows.
                mSofaBleManager.setSelectSofa((byte) position);
                mSofaGrid.reload();

                // Same path as the grid: connect and show the HUD, or notify the page when already
                // connected.
                if (!mSofaBleManager.getSelectSofa().isConnected()) {
                    mSofaBleManager.connectSofa(mSofaBleManager.getSelectSofa());
                    kProgressHUD.show();
                    Toast.makeText(context, "Device not connect", Toast.LENGTH_SHORT).show();
                } else {
                    if (mListener != null) {
                        mListener.needRefreshState();
                        mListener.needQueryState();
                    }
                }
            }

            @Override
            public void onSofaRelease(SofaView sofaView, int position) {
                // As in the grid, release only retries connecting an unconnected group.
                if (!mSofaBleManager.getSelectSofa().isConnected()) {
                    mSofaBleManager.connectSofa(mSofaBleManager.getSelectSofa());
                    kProgressHUD.show();
                    Toast.makeText(context, "Device not connect", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSofaMove(SofaView sofaView, int sofaIndex, float dx, float dy) {
            }

            @Override
            public void onSofaDoubleClick(SofaView sofaView, int position) {

            }

            @Override
            public void onSofaLongClick(SofaView sofaView, int position) {

            }
        });
    }

    /**
     * Matches the page set to the selected group's type, then sets the indicator's dot count to
     * the list size. For example, switching from a loveseat with pages motor, light and cup to a
     * single seat removes index 2, leaving two pages and two dots. Switching back appends a new
     * CupFragment.
     */
    private void refreshSofaConfig() {
        SofaGroupModel model = mSofaBleManager.getSelectSofa();
        if (model == null) {
            return;
        }
        // The cup page is present for the loveseat and any unknown type, and removed for the single
        // and the three-seat types.
        // The size checks keep at most one cup page, so repeated calls leave the list as is.
        switch (model.getSofaType()) {
            case SofaGroupModel.SOFA_TYPE_SINGLE:
                if (mFragmentList.size() > 2) {
                    mFragmentList.remove(2);
                }
                // Every branch hands the list to the adapter again and notifies it, even when
                // nothing was added or removed.
                pagerAdapter.setFragmentList(mFragmentList);
                pagerAdapter.notifyDataSetChanged();
                break;

            case SofaGroupModel.SOFA_TYPE_LOVESEAT:
                if (mFragmentList.size() < 3) {
                    mFragmentList.add(new CupFragment());
                }
                pagerAdapter.setFragmentList(mFragmentList);
                pagerAdapter.notifyDataSetChanged();
                break;

            case SofaGroupModel.SOFA_TYPE_THREESEAT_NOMID:
                if (mFragmentList.size() > 2) {
                    mFragmentList.remove(2);
                }
                pagerAdapter.setFragmentList(mFragmentList);
                pagerAdapter.notifyDataSetChanged();
                break;

            default:
                if (mFragmentList.size() < 3) {
                    mFragmentList.add(new CupFragment());
                }
                pagerAdapter.setFragmentList(mFragmentList);
                pagerAdapter.notifyDataSetChanged();
                break;
        }
        pageIndicatorView.setCount(mFragmentList.size());
    }

    /**
     * Supplies a layout grid with one view per group in coordinate group layoutIndex, each placed
     * by its packed coordinate byte. Manager and context are held through weak references and read
     * with get() on each use.
     */
    private static class SofaGridAdapter extends SofaLayoutGridAdapter {

        private final WeakReference<SofaBleManager> blemanager;
        private final WeakReference<Context> mContext;
        private int layoutIndex = 0;
        private List<SofaGroupModel> sofaGroupList;

        public SofaGridAdapter(@NonNull SofaBleManager manger, Context context, int selectCoordinateIndex) {
            this.blemanager = new WeakReference<>(manger);
            this.mContext = new WeakReference<>(context);
            layoutIndex = selectCoordinateIndex;
            // The list reference is taken once, here, so the adapter stays tied to the coordinate
            // index given at construction.
            sofaGroupList = blemanager.get().getSofaCoordinateGroup(layoutIndex);
        }

        @Override
        public int getSofaCount() {
            return sofaGroupList.size();
        }

        /**
         * Builds a new view on every call and paints it by the same lock and connection rule as
         * the header. An unknown type yields a plain single-seat view with no state set.
         */
        @Override
        public SofaView getSofa(int position) {
            SofaView sofaView = null;
            SofaGroupModel model = sofaGroupList.get(position);
            switch (model.getSofaType()) {
                case SofaGroupModel.SOFA_TYPE_SINGLE: {
                    sofaView = new SingleSofaView(mContext.get());
                    sofaView.setSofaState(0, model.getSofa(0).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                    if (!model.isConnected()) {
                        sofaView.setSofaState(0, SofaView.SOFA_STATE_DISCONNECTED);
                    }
                    break;
                }

                case SofaGroupModel.SOFA_TYPE_LOVESEAT: {
                    sofaView = new LoveSeatView(mContext.get());
                    sofaView.setSofaState(0, model.getSofa(0).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                    sofaView.setSofaState(1, model.getSofa(1).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                    if (!model.isConnected()) {
                        sofaView.setSofaState(0, SofaView.SOFA_STATE_DISCONNECTED);
                        sofaView.setSofaState(1, SofaView.SOFA_STATE_DISCONNECTED);
                    }
                    break;
                }
                case SofaGroupModel.SOFA_TYPE_THREESEAT_NOMID: {
                    sofaView = new ThresofaNoMidView(mContext.get());
                    sofaView.setSofaState(0, model.getSofa(0).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                    sofaView.setSofaState(2, model.getSofa(2).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                    if (!model.isConnected()) {
                        sofaView.setSofaState(0, SofaView.SOFA_STATE_DISCONNECTED);
                        sofaView.setSofaState(2, SofaView.SOFA_STATE_DISCONNECTED);
                    }
                    break;
                }

                default: {
                    sofaView = new SingleSofaView(mContext.get());
                    break;
                }
            }
            return sofaView;
        }

        /**
         * The coordinate packs three fields: bits 0 to 2 hold X, bits 3 to 5 hold Y, and bits 6
         * and 7 hold the orientation. For 0x5A, X is 0x5A & 0x07 = 2.
         */
        @Override
        public int getSofaXAsix(int position) {
            return sofaGroupList.get(position).getCoordinate(layoutIndex) & 0x07;
        }

        @Override
        public int getSofaYAsix(int position) {
            // For 0x5A, 0x5A & 0x38 = 0x18, and shifting right by 3 gives Y = 3.
            return (sofaGroupList.get(position).getCoordinate(layoutIndex) & 0x38) >> 3;
        }

        @Override
        public int getOrientation(int position) {
            // For 0x5A, 0x5A & 0xC0 = 0x40, and shifting right by 6 gives orientation 1; the
            // result ranges from 0 to 3.
            return (sofaGroupList.get(position).getCoordinate(layoutIndex) & 0xc0) >> 6;
        }

        /**
         * Returns the selected group's index within this coordinate group, read from the manager
         * on each call.
         */
        @Override
        public int getSelectSofa() {
            Log.d("23232", "选中的沙发" + blemanager.get().getSelectSofaIndexInCoordinateGroup(layoutIndex));
            return blemanager.get().getSelectSofaIndexInCoordinateGroup(layoutIndex);
        }

        @Override
        public int getSelectPosition() {
            return blemanager.get().getSelectPosition();
        }
    }

    /**
     * The page fragments implement this. Every call site that uses both calls needRefreshState
     * before needQueryState, while status changes call only needRefreshState.
     */
    public interface FunctionCallback {
        void needRefreshState();

        void needQueryState();
    }

    /**
     * One instance is created per button, and it tells the buttons apart by the tag set in
     * onCreate.
     */
    private class myTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Settings opens on press, while the layout toggle acts on release; a cancelled gesture
            // toggles nothing. Returning true for DOWN is what lets the later UP reach this
            // listener.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v.getTag().toString().equals("layout")) {
                } else if (v.getTag().toString().equals("setting")) {
                    Intent intent = new Intent(context, SettingsActivity.class);
                    startActivity(intent);
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (v.getTag().toString().equals("layout")) {
                    // The selected flag records whether the overlay is open; onBackPressed reads
                    // it to decide whether back closes the overlay.
                    if (v.isSelected()) {
                        v.setSelected(false);
                        mSofaGridBackground.setVisibility(View.INVISIBLE);
                        v.setBackgroundResource(R.drawable.layoutbtn);
                    } else {
                        v.setSelected(true);
                        mSofaGridBackground.setVisibility(View.VISIBLE);
                        v.setBackgroundResource(R.drawable.layoutbtn_on);
                    }
                } else if (v.getTag().toString().equals("setting")) {

                }
                return true;
            } else {
                // Other actions, such as move and cancel, are not consumed.
                return false;
            }

        }
    }
}
