/*
 * Base activity for the app's screens that keeps Bluetooth and location usable. onCreate sets up
 * the shared BLE manager, a progress HUD and a location prompt. Each onResume walks a fixed chain
 * of checks: location services first, then runtime permissions, then Bluetooth enabled. Each step
 * runs only when the one before it passes, so the user sees one prompt at a time. Coming back from
 * a prompt resumes the activity again and moves on to the next step. dispatchTouchEvent repeats
 * the Bluetooth and location checks on every new touch and blocks the touch while either is off.
 */
package com.solvimex.seating.smartcomfort.Activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.Utils.PermissionsChecker;

public class BaseActivity extends AppCompatActivity {
    /**
     * Request code handed to PermissionsActivity; onActivityResult closes this activity when a
     * result with this code reports PERMISSIONS_DENIED.
     */
    private static final int PERMISSIONS_REQUESTCODE = 233;
    private static final int BLUETOOTH_REQUESTCODE = 666;
    /**
     * Permissions checked on API 23 to 30, where Bluetooth scanning needs fine location.
     */
    final static String[] PERMISSIONS = new String[] {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Permissions checked above API 30, where Bluetooth scanning and connecting are runtime
     * permissions of their own.
     */
    final static String[] PERMISSIONS2 = new String[] {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };




    /**
     * Process-wide singleton, so every subclass screen reads and changes the same selection and
     * connection state.
     */
    protected SofaBleManager mSofaBleManager = SofaBleManager.getInstance();

    protected Context context;
    protected KProgressHUD kProgressHUD;

    private AlertDialog tipDialog;
    private LocationManager lm;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isInit is an instance field that starts false, so this block runs on the first onCreate
        // of each activity instance.
        if(!isInit) {
            isInit = true;
            context = this;
            kProgressHUD = KProgressHUD.create(context);
            // Not cancellable, so only code can dismiss it; subclasses show it before an
            // asynchronous BLE request and dismiss it in their callbacks.
            kProgressHUD.setCancellable(false);
            // Given the application context, which outlives this activity.
            mSofaBleManager.init(getApplication());

            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Built once and reused by onResume; Exit finishes this activity and Setting opens the
            // system location settings.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Tips");
            builder.setMessage("We need open location to work.");
            builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaseActivity.this.finish();
                }
            });

            builder.setPositiveButton("Setting", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            tipDialog = builder.create();
            Log.e("56565", "初始化-=-=-=-=-=-=");
        }
        activityCount++;

        Log.e("556565", "新建activity,当前数量"+activityCount);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSofaBleManager.isBleSupport();

        // Above API 30 the chain checks PERMISSIONS2; from API 23 to 30 it checks PERMISSIONS;
        // below API 23 nothing is checked.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                tipDialog.show();
            }else{

                if (new PermissionsChecker(this).lacksPermissions(PERMISSIONS2)) {
                    // The outcome comes back through onActivityResult with
                    // PERMISSIONS_REQUESTCODE.
                    startPermissionsActivity(PERMISSIONS2);
                } else {
                    if(!mSofaBleManager.isBleEnable()){
                        // Launches the system prompt that asks the user to turn Bluetooth on.
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }

            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                tipDialog.show();
            }else{

                if (new PermissionsChecker(this).lacksPermissions(PERMISSIONS)) {
                    startPermissionsActivity(PERMISSIONS);
                } else {
                    if(!mSofaBleManager.isBleEnable()){
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }

            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){

        // Only ACTION_DOWN is checked, so a gesture is judged once, when it starts.
        if(event.getAction()== MotionEvent.ACTION_DOWN){

            if(!mSofaBleManager.isBleEnable()){
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Returning without calling super means the touch never reaches this screen's
                // views.
                return false;
            }


            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // A new dialog is built and shown here on each blocked touch; tipDialog is not
                    // reused.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Tips");
                    builder.setMessage("We need open location to work.");
                    builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BaseActivity.this.finish();
                        }
                    });

                    builder.setPositiveButton("Setting", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });

                    builder.show();
                    return false;
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }


    private boolean isInit = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(activityCount == 0){
            Log.e("56656", "销毁-=-=-=-=");
        }
        activityCount--;

        Log.e("556565", "销毁activity,当前数量"+activityCount);
    }

    private int activityCount = 0;


    /**
     * Forwards the given permission list together with PERMISSIONS_REQUESTCODE.
     */
    private void startPermissionsActivity(String ...permissions) {
        PermissionsActivity.startActivityForResult(this, PERMISSIONS_REQUESTCODE, permissions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied permission request closes the screen, because the BLE features cannot work
        // without it.
        if (requestCode == PERMISSIONS_REQUESTCODE && resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
            finish();
        }


        // If the Bluetooth request did not return RESULT_OK, the enable prompt is launched again.
        if(requestCode == BLUETOOTH_REQUESTCODE && resultCode != RESULT_OK){
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


}
