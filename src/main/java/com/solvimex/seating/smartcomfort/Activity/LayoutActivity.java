/*
 * Shows each saved sofa layout as one page of a pager, with a grid per layout key taken from
 * mSofaBleManager, plus an add page while there are fewer than four layouts. Tapping a sofa
 * selects it in the manager and either opens FunctionActivity or starts a connection. The edit and
 * delete buttons act on the layout of the current page, found through selectPager as an index into
 * keyList. Deleting clears that layout's coordinate on each sofa, and the coordinate callbacks
 * count down saveCount before the group is dropped. Broadcasts, connection changes and lock
 * changes call reloadLayout, which rebuilds the pages and reapplies button and text visibility;
 * mSofaBleManager, context and kProgressHUD are inherited from BaseActivity.
 */
package com.solvimex.seating.smartcomfort.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvimex.seating.smartcomfort.Adapter.MySofaGridAdapter;
import com.solvimex.seating.smartcomfort.Adapter.SofaLayoutAdapter;
import com.solvimex.seating.smartcomfort.Manager.SofaBleConst;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.Model.SofaGroupModel;
import com.solvimex.seating.smartcomfort.R;
import com.solvimex.seating.smartcomfort.Views.SofaLayoutGridView;

import java.util.ArrayList;
import java.util.List;

public class LayoutActivity extends BaseActivity {
    /**
     * Built once in onCreate; reloadLayout gives it the rebuilt page list and refreshes it.
     */
    private SofaLayoutAdapter sofaLayoutAdapter;
    private ViewPager mViewPager; //横向滑动window
    private ImageButton mEditBtn;
    private ImageButton mDeleteBtn;
    private TextView mTitleText;
    //设置的公用pager
    private int selectPager = 0;
    /**
     * Layout keys in page order, replaced on every createLayoutItem: page i below keyList.size()
     * shows layout keyList.get(i), and page keyList.size() is the add page when it exists.
     */
    private List<Integer> keyList;
    /**
     * Kept in a field so reloadLayout can rerun the same visibility rules through onPageSelected.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;
    /**
     * Counts the per-sofa updates started by deleteLayout that are still outstanding. Each
     * coordinate-setting callback, success or failure, lowers it, and at zero the whole layout
     * group is deleted.
     */
    private int saveCount = 0;//待完成的设置数量
    /**
     * The layout that deleteLayout is clearing, kept so the callbacks delete that group whichever
     * page is current when they arrive.
     */
    private int deleteKey;

    /**
     * Pager pages; createLayoutItem clears and refills it, so it always matches the current
     * keyList.
     */
    private List<View> mItem = new ArrayList<>();//可修改

    /**
     * Any LAYOUT_CHANGE broadcast rebuilds the pages so layouts saved elsewhere appear here.
     */
    private final BroadcastReceiver mLayoutUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("", "action = " + action);
            if (LayoutEditActivity.LAYOUT_CHANGE.equals(action)) {
                //更新界面
                Log.e("ContentValues", "更新状态");
                reloadLayout();

            }
        }
    };


    /**
     * 创建布局更新的IntentFilter
     */
    private static IntentFilter makeLayoutUpdateIntentFilter() {
        // Matches only the layout-change action, so the receiver is called for nothing else.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LayoutEditActivity.LAYOUT_CHANGE);
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout);
        //注册Receiver
        // Released in onDestroy, so it is registered once, here; it still hears the edit screen.
        registerReceiver(mLayoutUpdateReceiver, makeLayoutUpdateIntentFilter());
        mViewPager = findViewById(R.id.layoutviewPager);
        mViewPager.setPageMargin(10);

        mEditBtn = findViewById(R.id.layouteditbtn);
        mEditBtn.setTag("edit");
        mEditBtn.setOnTouchListener(new myTouch());

        mDeleteBtn = findViewById(R.id.layoutdeletebtn);
        mDeleteBtn.setTag("delete");
        mDeleteBtn.setOnTouchListener(new myTouch());

        mTitleText = findViewById(R.id.layoutexplaintext);

        createLayoutItem();
        // One page or fewer means keyList is empty and only the add page exists, because the add
        // page is added whenever there are fewer than four keys; edit, delete and the text are
        // hidden then.
        if (mItem.size() <= 1) {
            hideEditBtn();
            hideText();
        } else {
            showEditBtn();
            if (selectPager < keyList.size()) {
                // The text shows only when more sofas are connected than the layout places: for
                // example, 3 connected and a layout holding 2 shows it, while 2 and 2 hides it. A
                // layout with no group also hides it.
                if (mSofaBleManager.getSofaCoordinateGroup(keyList.get(selectPager)) != null) {
                    if (mSofaBleManager.getConnectedSofaLists().size() > mSofaBleManager.getSofaCoordinateGroup(keyList.get(selectPager)).size()) {
                        showText();
                    } else {
                        hideText();
                    }
                } else {
                    hideText();

                }

            } else {
                hideText();

            }

        }

        // The adapter is attached after the first visibility choice, which was made for page 0,
        // the pager's starting page.
        sofaLayoutAdapter = new SofaLayoutAdapter(mItem);
        mViewPager.setAdapter(sofaLayoutAdapter);
        mViewPager.addOnPageChangeListener(mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("ds", "选中了");
                selectPager = position;
                // A position at or past keyList.size() is the add page, which has no layout to
                // edit or delete.
                if (selectPager >= keyList.size()) {
                    //没创建过layout
                    hideEditBtn();
                    hideText();

                } else {
                    //创建过layout
                    showEditBtn();
                    if (selectPager < keyList.size()) {
                        if (mSofaBleManager.getSofaCoordinateGroup(keyList.get(selectPager)) != null) {
                            if (mSofaBleManager.getConnectedSofaLists().size() > mSofaBleManager.getSofaCoordinateGroup(keyList.get(selectPager)).size()) {
                                showText();
                            } else {
                                hideText();
                            }
                        } else {
                            hideText();

                        }

                    } else {
                        hideText();

                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The buttons and text are hidden during a drag. At rest they are reapplied with
                // the rule from onPageSelected, using the selectPager it last stored.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    hideEditBtn();
                    hideText();
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (selectPager >= keyList.size()) {
                        //没创建过layout
                        hideEditBtn();
                        hideText();

                    } else {
                        //创建过layout
                        showEditBtn();
                        if (selectPager < keyList.size()) {
                            if (mSofaBleManager.getSofaCoordinateGroup(keyList.get(selectPager)) != null) {
                                if (mSofaBleManager.getConnectedSofaLists().size() > mSofaBleManager.getSofaCoordinateGroup(keyList.get(selectPager)).size()) {
                                    showText();
                                } else {
                                    hideText();
                                }
                            } else {
                                hideText();

                            }
                        } else {
                            hideText();
                        }
                    }
                }
            }
        });

    }

    /**
     * 创建基本设置项目
     */
    private void createLayoutItem() {
        //创建设置数据


        mItem.clear();

        // Rebuilds all pages from the manager's current keys: one grid page per key, then the add
        // page.
        keyList = mSofaBleManager.getSofaCoordinatesCountKey();
        Log.e("keylist", keyList.toString());
        for (final Integer key : keyList) {
            // Inflated without a parent; the pager adapter places the view later.
            RelativeLayout mSofaLayoutItemContentView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.sofagrid_item, null, false);
            SofaLayoutGridView sofaLayoutGridView = mSofaLayoutItemContentView.findViewById(R.id.sofagriditem);
            sofaLayoutGridView.setAdapter(new MySofaGridAdapter(mSofaBleManager, context, key, false));
            sofaLayoutGridView.setOnSofaSelectListener(new SofaLayoutGridView.OnSofaSelectListener() {
                                                           @Override
                                                           public void onSofaSelect(SofaLayoutGridView gridView, int col, int row) {
                                                               // The grid's selection is cleared before any check,
                                                               // so nothing stays highlighted even when Bluetooth
                                                               // is off and the tap is refused.
                                                               gridView.deSeletSofa();
                                                               if (!mSofaBleManager.isBleEnable()) {
                                                                   Toast.makeText(context, "Bluetooth poweroff", Toast.LENGTH_SHORT).show();
                                                                   return;
                                                               }
                                                               // The layout comes from the page that is current at
                                                               // tap time. The grid column picks the sofa group
                                                               // within that layout and the row, cast to a byte,
                                                               // picks the sofa.
                                                               mSofaBleManager.setSelectSofaGroupInCoordinateGroup(keyList.get(selectPager), col);
                                                               mSofaBleManager.setSelectSofa((byte) row);
                                                               mSofaBleManager.setSelectLayoutIndex(keyList.get(selectPager));
                                                               // An unconnected sofa starts a connection and shows
                                                               // the progress HUD; the connect callbacks set in
                                                               // onResume dismiss it and reload the pages.
                                                               if ((!mSofaBleManager.getSelectSofa().isConnected())) {
                                                                   //连接
                                                                   mSofaBleManager.connectSofa(mSofaBleManager.getSelectSofa());
                                                                   kProgressHUD.show();
                                                                   Toast.makeText(context, "Device not connect", Toast.LENGTH_SHORT).show();

                                                               } else {
                                                                   Intent intent = new Intent(context, FunctionActivity.class);
                                                                   startActivity(intent);
                                                                   // This screen closes once FunctionActivity is
                                                                   // started for the connected sofa.
                                                                   finish();
                                                               }
                                                           }

                                                           @Override
                                                           public void onSofaRelease(SofaLayoutGridView griView, int col, int row) {


                                                           }
                                                       }
            );
            mItem.add(mSofaLayoutItemContentView);
        }
        // There is room for at most four layouts, so the add page is offered only below that
        // count.
        if (keyList.size() < 4) {
            RelativeLayout mSofaLayoutAddItemContentView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.sofagridadd_item, null, false);
            ImageButton addbtm = mSofaLayoutAddItemContentView.findViewById(R.id.sofagrid_addbtn);
            addbtm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //查找第一个未使用的布局编号
                    Integer index = 0;
                    int i;
                    // Picks the lowest free key from 0 to 3: with keyList [0, 1, 3] the loop stops
                    // at i = 2, so layout 2 is created.
                    for (i = 0; i < 4; i++) {
                        if (!keyList.contains(i)) {
                            index = i;
                            break;
                        }
                    }
                    // The chosen key is stored in the manager before the edit screen starts.
                    mSofaBleManager.setSelectLayoutIndex(index);
                    Intent intent = new Intent(context, LayoutEditActivity.class);
                    startActivity(intent);
                }
            });
            Log.d("23232", "视图数量" + mItem.size());
            // The add page goes last, so its index equals keyList.size(), which is what the
            // selectPager >= keyList.size() checks test for.
            mItem.add(mSofaLayoutAddItemContentView);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        // These callbacks are set again on every resume, so they are in place whenever this screen
        // returns to the front.
        mSofaBleManager.setSofaOperateCallback(new SofaBleManager.SofaOperateCallback() {
            @Override
            public void onOperateSuccess(SofaGroupModel sofa, int position, int operateType) {

                // Only the coordinate setting counts against saveCount; other types are ignored.
                if (operateType == SofaBleConst.OPERATE_CODE_SETCOORDINATE) {
                    saveCount--;
                    Log.e("-==", "设置layout" + deleteKey);

                    // For a layout on 3 sofas, deleteLayout sets saveCount to 3, and the group is
                    // deleted only at the third callback. Using <= 0 also covers callbacks that
                    // arrive after the count has reached zero.
                    if (saveCount <= 0) {
                        mSofaBleManager.deleteCoordinateGroup(deleteKey);//删除次布局
                        reloadLayout();
                        // Deleting can remove the page that was shown. With keys [0, 2] and page 1
                        // selected, deleting key 2 leaves keyList as [0], so selectPager 1 is now
                        // the add page and the buttons and text are hidden.
                        if (selectPager >= keyList.size()) {
                            selectPager = keyList.size();
                            hideEditBtn();
                            hideText();
                        }
                    }
                    // The HUD is dismissed on every coordinate callback, not only on the last one.
                    kProgressHUD.dismiss();
                    Log.d("666", "设置成功");
                }
            }

            @Override
            public void onOperateFailed(SofaGroupModel sofa, int position, int operateType) {
                // A failure counts down exactly like a success, so the layout group is still
                // deleted once every sofa has answered, whatever the result.
                if (operateType == SofaBleConst.OPERATE_CODE_SETCOORDINATE) {
                    saveCount--;
                    if (saveCount <= 0) {
                        mSofaBleManager.deleteCoordinateGroup(deleteKey);//删除次布局
                        reloadLayout();
                        if (selectPager >= keyList.size()) {
                            selectPager = keyList.size();
                            hideEditBtn();
                            hideText();
                        }
                    }
                    kProgressHUD.dismiss();
                    Log.d("666", "设置失败");
                }
            }
        });

        // Each connection outcome rebuilds the pages so the grids reflect the new state; both
        // success and failure dismiss the HUD shown by a sofa tap.
        mSofaBleManager.setSofaConnectCallback(new SofaBleManager.SofaConnectCallback() {
            @Override
            public void onConnectSuccessed(SofaGroupModel sofaGroupModel) {
                reloadLayout();
                kProgressHUD.dismiss();
                Toast.makeText(context, "Device connect success", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnectFailed(SofaGroupModel sofaGroupModel) {
                kProgressHUD.dismiss();
                reloadLayout();
                Toast.makeText(context, "Device connect failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDisconnect(SofaGroupModel sofaGroupModel) {
                reloadLayout();
            }
        });

        // Only lock changes rebuild the pages; cup and light changes leave this screen as it is.
        mSofaBleManager.setSofaStatusCallback(new SofaBleManager.SofaStatusCallback() {
            @Override
            public void onLockStatusChanged(SofaGroupModel sofaGroupModel, int position) {
                reloadLayout();
            }

            @Override
            public void onCupStatusChanged(SofaGroupModel sofaGroupModel, int position) {

            }

            @Override
            public void onLightStatusChanged(SofaGroupModel sofaGroupModel, int position) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销Receiver
        unregisterReceiver(mLayoutUpdateReceiver);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The manager's destroy runs after the default back handling has finished this screen.
        mSofaBleManager.destroy();
    }

    /**
     * 刷新
     */
    private void reloadLayout() {
        //重新获取
        createLayoutItem(); //需要重新生成一份
        //重新设置
        sofaLayoutAdapter.setViewList(mItem);
        //刷新
        sofaLayoutAdapter.notifyDataSetChanged();
        // the current page may now be another layout or the add page: show its buttons and text
        mPageChangeListener.onPageSelected(selectPager);
    }

    /**
     * 隐藏删除和编辑按钮
     */
    private void hideEditBtn() {
        // GONE rather than INVISIBLE, so the buttons take no space while hidden.
        mEditBtn.setVisibility(View.GONE);
        mDeleteBtn.setVisibility(View.GONE);

    }

    /**
     * 显示删除和编辑按钮
     */
    private void showEditBtn() {
        mEditBtn.setVisibility(View.VISIBLE);
        mDeleteBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The text is shown when a layout places fewer sofas than are connected.
     */
    private void showText() {
        mTitleText.setVisibility(View.VISIBLE);
    }

    private void hideText() {
        mTitleText.setVisibility(View.GONE);
    }


    /**
     * 删除Layout
     */
    private void deleteLayout() {
        // Acts only when the current page is a layout; on the add page nothing happens.
        if (selectPager < keyList.size()) {
            final int select = keyList.get(selectPager);
            deleteKey = select;
            final List<SofaGroupModel> sofaArrayList = mSofaBleManager.getSofaCoordinateGroup(select);
            int size = sofaArrayList.size();
            // saveCount is set to the full sofa count before any update is posted, so the
            // callbacks count down from that number.
            saveCount = size;
            kProgressHUD.show();
            // The handler is tied to the main thread, where onTouch runs. Each sofa's update is
            // posted with the same 200 ms delay, in list order.
            Handler handler = new Handler();
            for (int i = 0; i < size; i++) {
                final SofaGroupModel sofa = sofaArrayList.get(i);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Each runnable selects its own sofa first, so the manager's selection is
                        // that sofa when setCoordinate is called.
                        mSofaBleManager.setSelectSofaGroup(sofa);//需要修改Layout的沙发段

                        // (byte) -1 has the same bits as 0xFF on the next line, so the device call
                        // and the model both get the same cleared value for this layout key.
                        mSofaBleManager.setCoordinate(select, (byte) -1);//清楚之前Layout
                        sofa.setCoordinate(select, 0xFF);//清楚Layout综合

                        // The manager's stored group for this layout gets the cleared sofa.
                        mSofaBleManager.updateSofaCoordinateGroup(select, sofa);
                    }
                }, 200);
            }
        }
    }


    //按钮事件
    private class myTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // On press the tapped button's image changes, and returning true keeps the UP or
            // CANCEL event coming to this listener.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (view.getTag().toString().equals("delete")) {
                    mDeleteBtn.setBackgroundResource(R.drawable.deletebtnoff);
                } else if (view.getTag().toString().equals("edit")) {
                    mEditBtn.setBackgroundResource(R.drawable.editbtnon);
                }
                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                    motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // The tags set in onCreate route this shared listener. CANCEL only puts the image
                // back; the action runs on UP.
                if (view.getTag().toString().equals("delete")) {
                    mDeleteBtn.setBackgroundResource(R.drawable.deletebtnon);
                    if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) return true;
                    deleteLayout();
                } else if (view.getTag().toString().equals("edit")) {
                    mEditBtn.setBackgroundResource(R.drawable.editbtnoff);
                    if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) return true;
                    //编辑
                    Log.e("-=-=-=", "-=-=选中的布局" + keyList.get(selectPager));
                    //设置当前编辑的布局
                    mSofaBleManager.setSelectLayoutIndex(keyList.get(selectPager));
                    // Opens the edit screen after the current page's layout key has been stored in
                    // the manager.
                    Intent intent = new Intent(context, LayoutEditActivity.class);
                    startActivity(intent);
                }
                return true;
            }
            // Other actions, such as MOVE, are not consumed.
            return false;
        }
    }
}
