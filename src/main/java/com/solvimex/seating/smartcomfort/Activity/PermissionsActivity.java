/*
 * Runs a runtime permission request on behalf of another activity and reports the outcome as its
 * own result. startActivityForResult packs the permission names into the intent. onCreate hands
 * them to the system request, and onRequestPermissionsResult folds the grant codes into one result
 * before finishing.
 */
package com.solvimex.seating.smartcomfort.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Asks for the permissions it is started with and finishes with result 0 when all are granted,
 * 1 when any is denied.
 */
public class PermissionsActivity extends AppCompatActivity {
    public static final int PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_DENIED = 1;

    private static final String EXTRA_PERMISSIONS = "com.solvimex.seating.smartcomfort.permissions";
    private static final int PERMISSION_REQUEST_CODE = 0;

    /**
     * The caller gets the outcome in its onActivityResult under its own requestCode;
     * PERMISSION_REQUEST_CODE is only used between this activity and the system.
     */
    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance skips the request, so a rotation while the system dialog is open
        // does not ask a second time.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an empty answer means the request was cancelled
        int result = grantResults.length > 0 ? PERMISSIONS_GRANTED : PERMISSIONS_DENIED;
        // A single non-granted entry is enough: answers {GRANTED, DENIED} give PERMISSIONS_DENIED.
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                result = PERMISSIONS_DENIED;
            }
        }
        setResult(result);
        finish();
    }
}
