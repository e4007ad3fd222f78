package com.quabelio.android.lazarus.imt.core.permissions;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.quabelio.android.lazarus.imt.R;
import com.quabelio.android.lazarus.imt.core.device.DeviceUtils;

/**
 * Activity used to request the desired permission from the user.
 * <p>Use the {@link PermissionUtils} to specify the permissions you want to retrieve.</p>
 */
public class PermissionRequestActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Defines the permission value. This value is required.
     */
    public static final String EXTRA_PERMISSION = "extra_permission";

    /**
     * Defines the rationale value. This value is optional. If you include it, a dialog showing the
     * first rationale will be displayed before the permissions are requested.
     */
    public static final String EXTRA_RATIONALE = "extra_rationale";

    /**
     * Request code passed to requestPermissions; this activity uses it only to issue the request
     * and does not check it on the result.
     */
    public static int BOLETUS_PERMISSION_REQUEST = 5;

    /**
     * This activity broadcast is used to return the permissions requested to user. Use the key of
     * the permissions to read the response from user.
     */
    public static final String ACTION_PREFERENCE_CHANGED =
            "com.boletus.app.utils.permissions.PermissionRequestActivity.ACTION_PREFERENCE_CHANGED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_request);

        // Hides the keyboard and show this activity clean.
        DeviceUtils.INSTANCE.hideKeyboard(findViewById(android.R.id.content));

        // Both extras are string arrays. The rationale array is optional and only its first entry
        // is shown.
        final String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSION);
        final String[] rationales = getIntent().getStringArrayExtra(EXTRA_RATIONALE);

        // Verify the payload to request the permissions
        if (rationales != null) {
            // We need to show a rationale dialog because we have also an extra value called
            // rationale
            new AlertDialog.Builder(this)
                    .setTitle(R.string.permissions)
                    .setMessage(rationales[0])
                    .setCancelable(false)
                    .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request the permissions. The result of each permission is returned
                            // in onRequestPermissionsResult as a Boolean value:
                            //   * True: If permission was granted.
                            //   * False: If user has denied the permission and you need to show an
                            //     explanation dialog.
                            //   * null: If user has denied the permission and no explanation
                            //     dialog should be shown.
                            ActivityCompat.requestPermissions(PermissionRequestActivity.this,
                                    permissions, BOLETUS_PERMISSION_REQUEST);
                        }
                    }).show();
        } else {
            // Request the permissions. The result of each permission is returned in
            // onRequestPermissionsResult as a Boolean value:
            //   * True: If permission was granted.
            //   * False: If user has denied the permission and you need to show an explanation
            //     dialog.
            //   * null: If user has denied the permission and no explanation dialog should be
            //     shown.
            ActivityCompat.requestPermissions(this, permissions, BOLETUS_PERMISSION_REQUEST);
        }
    }

    /**
     * Builds one broadcast with an extra per permission: true when granted, false when denied but
     * a rationale may still be shown, null when denied and the rationale should not be shown. The
     * activity finishes once the broadcast is sent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final Intent permissionIntent = new Intent(ACTION_PREFERENCE_CHANGED);
        // Assumes grantResults has the same length and order as permissions, as the framework
        // delivers them.
        final int permissionsSize = permissions.length;

        // Iterate the permissions values to return in the broadcast the results.
        for (int counter = 0; counter < permissionsSize; counter = counter + 1) {
            final String permission = permissions[counter];
            final Boolean response;
            if (grantResults[counter] == PackageManager.PERMISSION_GRANTED) {
                // The permission was accepted
                response = true;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // The permission was denied and we need to request again with rationale
                // explanation because user didn't check the "Don't ask again" from the
                // Android default dialog.
                response = false;
            } else {
                // The permission was denied and we don't need to show the rationale dialogue
                // because user selected the Don't ask again option.
                response = null;
            }

            // A null Boolean still creates the key, so receivers can tell a null result apart from
            // a missing one.
            permissionIntent.putExtra(permission, response);
        }
        // Broadcast the response.
        sendBroadcast(permissionIntent);

        // Close this activity.
        finish();
    }
}
