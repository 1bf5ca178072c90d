/*
 * Seat self-test screen. It shows the sofa layout that the shared manager has selected. Touching a
 * seat makes it the current selection, and releasing a seat in a group that is not connected
 * starts a connection. The check button either connects the selected group or, once it is
 * connected, starts a self-inspection. The result arrives asynchronously through the callbacks
 * that onResume installs and is written into the result text. The selection held when the screen
 * was created is put back in onStop.
 */
package com.solvimex.seating.smartcomfort.Activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solvimex.seating.smartcomfort.Adapter.MySofaGridAdapter;
import com.solvimex.seating.smartcomfort.Manager.SofaBleConst;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.Model.SofaGroupModel;
import com.solvimex.seating.smartcomfort.Model.SofaModel;
import com.solvimex.seating.smartcomfort.R;
import com.solvimex.seating.smartcomfort.Views.SofaLayoutGridView;

public class CheckActivity extends BaseActivity {

    private TextView mResultText;
    private ImageButton mBackbtn;
    private ImageButton mCheckBtn;
    private SofaLayoutGridView mSofaLayot;

    /**
     * Snapshot of the manager's selected position and group, taken in onCreate so onStop can
     * restore them.
     */
    private int tempPosition;
    private SofaGroupModel tempSofa;

    private MySofaGridAdapter mySofaGridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);

        mSofaLayot = findViewById(R.id.checkSofaLayout);
        // Adapter for the layout index currently selected in the manager.
        mySofaGridAdapter = new MySofaGridAdapter(mSofaBleManager, context, mSofaBleManager.getSelectLayoutIndex(), true);
        mSofaLayot.setAdapter(mySofaGridAdapter);
        mSofaLayot.setOnSofaSelectListener(new SofaLayoutGridView.OnSofaSelectListener() {
            @Override
            public void onSofaSelect(SofaLayoutGridView shapeGridView, final int groupIndex, final int sofaIndex) {
                // Makes the touched seat the selection, so the check button and the result
                // callback act on it.
                mSofaBleManager.setSelectSofaGroupInCoordinateGroup(mSofaBleManager.getSelectLayoutIndex(), groupIndex);
                mSofaBleManager.setSelectSofa((byte) sofaIndex);
            }

            @Override
            public void onSofaRelease(SofaLayoutGridView shapeGridView, int groupIndex, int sofaIndex) {
                // The group is looked up by the same layout index the adapter uses; the HUD shown
                // here is dismissed by the connect callback set in onResume.
                final SofaGroupModel _group = mSofaBleManager.getSofaGroupInCoordinateGroup(mSofaBleManager.getSelectLayoutIndex(), groupIndex);
                if(!_group.isConnected()){
                    mSofaBleManager.connectSofa(_group);
                    kProgressHUD.show();
                    Toast.makeText(context, "Device not connect", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mBackbtn = findViewById(R.id.checkbackbtn);
        mBackbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckActivity.this.finish();
            }
        });


        mCheckBtn = findViewById(R.id.checkbtn);
        mCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With Bluetooth off, only a toast is shown and no request is sent.
                if(!mSofaBleManager.isBleEnable()){
                    Toast.makeText(context, "Bluetooth poweroff", Toast.LENGTH_SHORT).show();
                    return;
                }

                // When the group is not connected, the button connects it instead of testing it,
                // and the user has to press again after the connection succeeds.
                if(!mSofaBleManager.getSelectSofa().isConnected()){
                    mSofaBleManager.connectSofa(mSofaBleManager.getSelectSofa());
                    kProgressHUD.show();
                    Toast.makeText(context, "Device not connect", Toast.LENGTH_SHORT).show();
                }else{
                    // Clears the previous result so that a stale report isn't left showing while
                    // the new test runs.
                    mResultText.setText("");
                    mSofaBleManager.selfInspection();
                    kProgressHUD.show();
                }
            }
        });

        tempPosition = mSofaBleManager.getSelectPosition();
        tempSofa = mSofaBleManager.getSelectSofa();


        // Assigned after the click listeners are set, which works because they only read it when
        // clicked, after onCreate has returned.
        mResultText = findViewById(R.id.checkresultext);
        Log.e(toString(), "onCreate");
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Installed in onResume, so this screen receives manager events each time it comes to the
        // front.
        mSofaBleManager.setSofaOperateCallback(new SofaBleManager.SofaOperateCallback() {
            @Override
            public void onOperateSuccess(SofaGroupModel group, int position, int type) {

                Log.e("666", "自检成功");
                // The HUD is dismissed for any operation type, but the text is updated only for
                // OPERATE_CODE_CHECK.
                if(kProgressHUD.isShowing()){
                    kProgressHUD.dismiss();
                }
                if(type == SofaBleConst.OPERATE_CODE_CHECK){
                    SofaModel model = group.getSofa(position);
                    // A locked seat gets only the unlock notice and no motor report.
                    if(model.isLocked()){
                        mResultText.setText("The sofa has been locked.\nPlease try again after unlocking it");
                    }else {
                        // Four lines, for power, head motor, reclining motor and lumbar motor,
                        // each showing Connected or Disconnected from the matching flag.
                        mResultText.setText(new StringBuilder().append("Power is")
                                                               .append(model.isPowerOn() ? "Connected" : "Disconnected")
                                                               .append("\nHeadMotor is")
                                                               .append(model.isHeadMotorConnected() ? "Connected" : "Disconnected")
                                                               .append("\nRecliningMotor is")
                                                               .append(model.isRecliningMotorConnected() ? "Connected" : "Disconnected")
                                                               .append("\nLumbarMotor is")
                                                               .append(model.isLumbarMotorConnected() ? "Connected" : "Disconnected")
                                                               .toString());
                    }
                }
            }

            @Override
            public void onOperateFailed(SofaGroupModel group, int position, int type) {
                // Failures of other operation types are ignored, and any HUD they showed stays up.
                if(type == SofaBleConst.OPERATE_CODE_CHECK) {
                    Log.e("666", "自检失败");
                    Toast.makeText(context, "Timeout", Toast.LENGTH_SHORT).show();
                    if(kProgressHUD.isShowing()){
                        kProgressHUD.dismiss();
                    }
                }
            }
        });

        mSofaBleManager.setSofaConnectCallback(new SofaBleManager.SofaConnectCallback() {
            @Override
            public void onConnectSuccessed(SofaGroupModel group) {
                // Reloads the grid so the seats redraw with their new connection state.
                mSofaLayot.reload();
                kProgressHUD.dismiss();
                Toast.makeText(context, "Device connect success", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnectFailed(SofaGroupModel group) {
                kProgressHUD.dismiss();
                Toast.makeText(context, "Device connect failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDisconnect(SofaGroupModel group) {
                mSofaLayot.reload();
            }
        });

        // Only lock changes redraw the grid; cup and light changes have no effect on this screen.
        mSofaBleManager.setSofaStatusCallback(new SofaBleManager.SofaStatusCallback() {
            @Override
            public void onLockStatusChanged(SofaGroupModel group, int position) {
                mSofaLayot.reload();
            }

            @Override
            public void onCupStatusChanged(SofaGroupModel group, int position) {

            }

            @Override
            public void onLightStatusChanged(SofaGroupModel group, int position) {

            }
        });

        Log.e(toString(), "Onresume");

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Puts the group back first and then the seat index, so seats touched here don't change
        // the selection seen by other screens.
        mSofaBleManager.setSelectSofaGroup(tempSofa);
        mSofaBleManager.setSelectSofa((byte) tempPosition);
    }
}
