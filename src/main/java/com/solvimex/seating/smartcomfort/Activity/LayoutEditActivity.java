/*
 * Lets the user rearrange the connected sofa groups on a grid for the selected layout, then writes
 * the result to each group over BLE. onCreate copies each group's packed coordinate byte into
 * mSofaCoordinateTemp. The drag listeners edit that list, and SofaGridAdapter reads it back to
 * draw the grid. Save posts one coordinate write per group; the callback set in onResume counts
 * the replies, stores each byte in its model, broadcasts LAYOUT_CHANGE and finishes once every
 * group has answered. The manager's selection changes while editing and is restored in onStop.
 */
package com.solvimex.seating.smartcomfort.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solvimex.seating.smartcomfort.Manager.SofaBleConst;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.Model.SofaGroupModel;
import com.solvimex.seating.smartcomfort.R;
import com.solvimex.seating.smartcomfort.Views.DragSofaLayoutGridView;
import com.solvimex.seating.smartcomfort.Views.LoveSeatView;
import com.solvimex.seating.smartcomfort.Views.SingleSofaView;
import com.solvimex.seating.smartcomfort.Views.SofaLayoutGridAdapter;
import com.solvimex.seating.smartcomfort.Views.SofaLayoutGridView;
import com.solvimex.seating.smartcomfort.Views.SofaView;
import com.solvimex.seating.smartcomfort.Views.ThresofaNoMidView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * mSofaBleManager, context and kProgressHUD are used here without being declared in this class, so
 * they come from BaseActivity.
 */
public class LayoutEditActivity extends BaseActivity {

    /**
     * Action of the broadcast sent after each reply to a coordinate write.
     */
    public static final String LAYOUT_CHANGE = "com.solvimex.smartcomfort.LAYOUT_CHANGE";


    /**
     * Holds one packed coordinate per connected group, in the order of getConnectedSofaLists. Bits
     * 0–2 are the column, bits 3–5 the row and bits 6–7 the orientation; 255 marks a group with no
     * coordinate yet in this layout.
     */
    private List<Integer> mSofaCoordinateTemp = new ArrayList<>();
    /**
     * Read once in onCreate, and used both to read the coordinates and to write them back.
     */
    private int selectLayout;

    private int orientation = 0;

    private DragSofaLayoutGridView mDragSofaLayoutGridView;

    private ImageButton mBackBtn;
    private ImageButton mRecliningUpBtn;
    private ImageButton mRecliningDownBtn;
    private ImageButton mSaveBtn;


    /**
     * Holds the manager's selection when the screen opened; onStop restores it because selecting
     * on the grid and saving both change it.
     */
    private int tempPosition;
    private SofaGroupModel tempSofa;

    /**
     * Counts the replies, successful or failed, to the writes of the current save.
     */
    private int saveCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_edit);

        mDragSofaLayoutGridView = findViewById(R.id.editDragSofaLayoutGridView);

        selectLayout = mSofaBleManager.getSelectLayoutIndex();
        Log.e("-=-=-=", "-=-=选中的布局-=-=-"+selectLayout);
        tempPosition = mSofaBleManager.getSelectPosition();
        tempSofa = mSofaBleManager.getSelectSofa();


        mBackBtn = findViewById(R.id.layouteditbackbtn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mRecliningUpBtn = findViewById(R.id.recliningupbtn);
        mRecliningUpBtn.setTag("recliningup");
        mRecliningUpBtn.setOnTouchListener(new myTouch());


        mRecliningDownBtn = findViewById(R.id.recliningdownbtn);
        mRecliningDownBtn.setTag("recliningdown");
        mRecliningDownBtn.setOnTouchListener(new myTouch());

        mSaveBtn = findViewById(R.id.editsavebtn);
        mSaveBtn.setTag("save");
        mSaveBtn.setOnTouchListener(new myTouch());
        int size = mSofaBleManager.getConnectedSofaLists().size();
        for (int i = 0; i < size; i++) {
            int coordinate = mSofaBleManager.getConnectedSofaLists().get(i).getCoordinate(selectLayout);
            if (coordinate == 255) { //坐标为0xff,则为新建
                // Gives a new group orientation 1 (0x40), row i % 6 and column i / 5 * 3. For i =
                // 2 that is 0 | 16 | 0x40 = 80, column 0 and row 2; for i = 6 it is 3 | 0 | 0x40 =
                // 67, column 3 and row 0.
                coordinate = i / 5 * 3 | (i % 6 << 3 | 0x40);
                Log.e("6666", "-=-=-=-=-=新增坐标"+coordinate);
            }
            mSofaCoordinateTemp.add(coordinate);
        }
        // The adapter keeps this same list object, so edits made by the listeners below appear on
        // gridView.reload().
        mDragSofaLayoutGridView.setAdapter(new SofaGridAdapter(mSofaBleManager, context, mSofaCoordinateTemp));
        mDragSofaLayoutGridView.setOnSofaChangeListener(new DragSofaLayoutGridView.OnSofaChangeListener() {
            @Override
            public void onSofaCoordinateChange(DragSofaLayoutGridView gridView, int sofaPosition, int x, int y) {

                int coordinate = mSofaCoordinateTemp.get(sofaPosition);
                // Keeps only the orientation bits and ORs in the new position, so x and y must
                // each fit in three bits or they spill into the next field. Example: 0x51 moved to
                // x = 4, y = 5 gives 0x40 | 4 | 40 = 0x6C.
                coordinate = coordinate & 0xc0;// 取角度
                coordinate |= x;
                coordinate |= (y << 3);
                mSofaCoordinateTemp.set(sofaPosition, coordinate);
                gridView.reload();
            }

            @Override
            public void onSofaOrientation(DragSofaLayoutGridView gridView, int sofaPosition) {
                int coordinate = mSofaCoordinateTemp.get(sofaPosition);
                // Orientation cycles 0, 1, 2, 3 and back to 0, and the position bits are kept;
                // 0xC5 has orientation 3, so it becomes 0x05.
                int orientation = (coordinate & 0xc0) >> 6; // 取角度
                int step = orientation + 1;
                if (step > 3) step = 0;
                coordinate = coordinate & 0x3f;
                coordinate |= step << 6;
                mSofaCoordinateTemp.set(sofaPosition, coordinate);
                gridView.reload();
            }
        });
        mDragSofaLayoutGridView.setOnSofaSelectListener(new SofaLayoutGridView.OnSofaSelectListener() {
            @Override
            public void onSofaSelect(SofaLayoutGridView gridView, int sofaGroupIndexInConnectedList, int position) {

                // Selecting on the grid changes the manager's selection, which onStop later puts
                // back.
                mSofaBleManager.setSelectSofaGroup(sofaGroupIndexInConnectedList);
                mSofaBleManager.setSelectSofa((byte) position);
            }

            @Override
            public void onSofaRelease(SofaLayoutGridView gridView, int sofaGroupIndexInConnectedList, int sofaPosition) {
                // Looks the group up in the layout's coordinate group. If it is not connected,
                // this starts a connection and shows the progress HUD.
                final SofaGroupModel model=mSofaBleManager.getSofaGroupInCoordinateGroup(mSofaBleManager.getSelectLayoutIndex(),sofaGroupIndexInConnectedList);
                if (!model.isConnected())
                {
                    mSofaBleManager.connectSofa(model);
                    kProgressHUD.show();
                    Toast.makeText(context,"Device not connect",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so that replies to the writes from save() reach this screen.
        mSofaBleManager.setSofaOperateCallback(new SofaBleManager.SofaOperateCallback() {
            @Override
            public void onOperateSuccess(SofaGroupModel sofaGroup, int sofaIndex, int code) {
                // Only the reply to a coordinate write from save() is handled here.
                if(code==SofaBleConst.OPERATE_CODE_SETCOORDINATE){
                    saveCount++;
                    int size = mSofaBleManager.getConnectedSofaLists().size();
                    // Matches the reply's group back to its slot in mSofaCoordinateTemp by its
                    // index in the connected list, which is the order save() used.
                    int index=mSofaBleManager.getConnectedSofaLists().indexOf(sofaGroup);
                    // Masking to the low byte keeps the same 0..255 value that save() sent, so the
                    // model holds the byte the sofa received.
                    int coordinate=mSofaCoordinateTemp.get(index)&(0x00ff);
                    sofaGroup.setCoordinate(selectLayout,(byte)coordinate);
                    mSofaBleManager.updateSofaCoordinateGroup(selectLayout,sofaGroup);
                    // With size groups, finish() runs on the size-th reply, and the button stays
                    // disabled until then.
                    if (saveCount == size) {
                        finish();
                    }
                    mSaveBtn.setEnabled(saveCount >= size);
                    broadcastUpdate(LAYOUT_CHANGE);
                    kProgressHUD.dismiss();
                    Log.d("666","设置成功");

                }

            }

            @Override
            public void onOperateFailed(SofaGroupModel sofaGroup, int sofaIndex,int code) {
                // A failed write also counts as a reply, so one failing group does not keep the
                // screen open; that group's model keeps its old coordinate.
                int size = mSofaBleManager.getConnectedSofaLists().size();
                if (code == SofaBleConst.OPERATE_CODE_SETCOORDINATE) {
                    saveCount++;
                    if (saveCount == size) {
                        finish();
                    }
                    mSaveBtn.setEnabled(saveCount >= size);
                    broadcastUpdate(LAYOUT_CHANGE);
                    kProgressHUD.dismiss();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Puts back the group and seat that were selected when the screen opened.
        mSofaBleManager.setSelectSofaGroup(tempSofa);
        mSofaBleManager.setSelectSofa((byte) tempPosition);
    }

    /**
     * 监听后退按键
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    private void broadcastUpdate(String action) {
        // Carries only the action, with no extras.
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Queues one coordinate write per connected group. setCoordinate is given no group, so each
     * runnable selects its group just before writing.
     */
    private void save() {
        saveCount = 0;
        kProgressHUD.show();
        final int size = mSofaBleManager.getConnectedSofaLists().size();

        // The Handler is built on the UI thread. Every runnable gets the same 200 ms delay and
        // they run one after another in the order posted, so the select-then-write pairs never
        // interleave.
        Handler handler = new Handler();
        for (int i = 0; i < size; i++) {
            final SofaGroupModel sofa=mSofaBleManager.getConnectedSofaLists().get(i);
            // The group and the coordinate are captured now, so edits to the list after pressing
            // save do not change what is written.
            final int coordinate=(mSofaCoordinateTemp.get(i))&(0x00ff);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSofaBleManager.setSelectSofaGroup(sofa);
                    mSofaBleManager.setCoordinate(selectLayout, (byte) coordinate);
                }
            },200);
        }

    }


    /**
     * Dispatches on the view tag. The reclining buttons run the motor while held, and save acts on
     * release.
     */
    private class myTouch implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                if (v.getTag().toString().equals("recliningup")) {
                    mRecliningUpBtn.setAlpha(0.5f);
                    mSofaBleManager.currentSofaRecliningUp();
                } else if (v.getTag().toString().equals("recliningdown")) {
                    mRecliningDownBtn.setAlpha(0.5f);
                    mSofaBleManager.currentSofaRecliningDown();
                } else if (v.getTag().toString().equals("save")) {
                    mSaveBtn.setBackgroundResource(R.drawable.savebtnon);

                }
                // Consuming the down event is what makes the later up or cancel event arrive, so
                // the motor is stopped on release.
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                if (v.getTag().toString().equals("recliningup")) {
                    mRecliningUpBtn.setAlpha(1.0f);
                    // The motor is stopped on cancel as well as on up, so a gesture taken over
                    // elsewhere still halts it.
                    mSofaBleManager.stopMotor();

                } else if (v.getTag().toString().equals("recliningdown")) {
                    mRecliningDownBtn.setAlpha(1.0f);
                    mSofaBleManager.stopMotor();

                } else if (v.getTag().toString().equals("save")) {
                    mSaveBtn.setBackgroundResource(R.drawable.savebtnoff);
                    // A cancelled gesture only puts the image back.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                    save();
                    // Blocks a second save while writes are pending; a second save would reset
                    // saveCount. The button is enabled again once every group has replied.
                    mSaveBtn.setEnabled(false);
                }
                return true;

            }
            return false;
        }
    }

    /**
     * Static, holding only weak references, so it keeps no strong link to the activity; the
     * coordinate list it gets is the activity's own mSofaCoordinateTemp.
     */
    private static class SofaGridAdapter extends SofaLayoutGridAdapter {
        private final List<SofaGroupModel> sofaGroupList;
        private final WeakReference<SofaBleManager> blemanager;
        private final WeakReference<Context> mContext;
        private final WeakReference<List<Integer>> mCoordinate;


        public SofaGridAdapter(@NonNull SofaBleManager bleManager, Context context, List<Integer> coordinate) {
            blemanager = new WeakReference<>(bleManager);
            mContext = new WeakReference<>(context);
            mCoordinate = new WeakReference<>(coordinate);
            // Fetched once at construction; getSofaCount and getSofa index this reference in the
            // same order as the coordinate list.
            sofaGroupList = blemanager.get().getConnectedSofaLists();

        }

        @Override
        public int getSofaCount() {
            return sofaGroupList.size();
        }

        @Override
        public SofaView getSofa(int position) {
            SofaView sofa;
            SofaGroupModel sofaGroup = sofaGroupList.get(position);
            int sofaType = sofaGroup.getSofaType();
            // Each type gets its own view, and each seat is shown as LOCKED or CONNECTED; the
            // three-seat type without a middle seat sets only seats 0 and 2.
            switch (sofaType) {
                case SofaGroupModel.SOFA_TYPE_SINGLE:
                    sofa = new SingleSofaView(mContext.get());
                    // The disconnected state is set after the lock state and overrides it.
                    sofa.setSofaState(0, sofaGroup.getSofa(0).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                    if (!sofaGroup.isConnected())
                        sofa.setSofaState(0, SofaView.SOFA_STATE_DISCONNECTED);
                    break;
                case SofaGroupModel.SOFA_TYPE_LOVESEAT:
                    sofa = new LoveSeatView(mContext.get());
                    sofa.setSofaState(0, sofaGroup.getSofa(0).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                    sofa.setSofaState(1, sofaGroup.getSofa(1).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                    if (!sofaGroup.isConnected()) {
                        sofa.setSofaState(0, SofaView.SOFA_STATE_DISCONNECTED);
                        sofa.setSofaState(1, SofaView.SOFA_STATE_DISCONNECTED);
                    }
                    break;
                case SofaGroupModel.SOFA_TYPE_THREESEAT_NOMID:
                    sofa = new ThresofaNoMidView(mContext.get());
                    sofa.setSofaState(0, sofaGroup.getSofa(0).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                    sofa.setSofaState(2, sofaGroup.getSofa(2).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                    if (!sofaGroup.isConnected()) {
                        sofa.setSofaState(0, SofaView.SOFA_STATE_DISCONNECTED);
                        sofa.setSofaState(2, SofaView.SOFA_STATE_DISCONNECTED);
                    }
                    break;
                // An unknown type is drawn as a single sofa with no state set.
                default:
                    sofa = new SingleSofaView(mContext.get());
                    break;
            }
            return sofa;

        }

        @Override
        public int getSofaXAsix(int position) {
            int coordinate = mCoordinate.get().get(position);
            // An entry of 255 places the sofa in column 0, at a row equal to its index, with
            // orientation 1; otherwise each field is unpacked from its bits.
            return (coordinate == 255) ? 0 : (coordinate & 0x7);
        }

        @Override
        public int getSofaYAsix(int position) {
            int coordinate = mCoordinate.get().get(position);
            // Example: 0x6C gives row (0x6C & 0x38) >> 3 = 5.
            return (coordinate == 255) ? position : ((coordinate & 0x38) >> 3);
        }

        @Override
        public int getOrientation(int position) {
            int coordinate = mCoordinate.get().get(position);
            return (coordinate == 255) ? 1 : ((coordinate & 0xc0) >> 6);
        }

        @Override
        public int getSelectSofa() {
            // Both selection getters read the manager live, so the highlight follows onSofaSelect.
            return blemanager.get().getSelectSofaIndexInConnectSofas();
        }

        @Override
        public int getSelectPosition() {
            return blemanager.get().getSelectPosition();
        }
    }

}
