package com.quabelio.android.lazarus.imt.core.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.quabelio.android.lazarus.imt.core.tools.IntentListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Checks and requests runtime permissions, running the request through PermissionRequestActivity
 * and collecting its result broadcast.
 */
public class PermissionUtils {
    /**
     * Verify if the specified permission is accepted.
     *
     * @param context    The context.
     * @param permission The permission.
     * @return True: if the permission is accepted by the user.
     */
    public static boolean checkPermission(final Context context, final String permission) {
        return checkPermissions(context, new String[]{permission});
    }

    /**
     * Verify if the permission array is accepted.
     *
     * @param context     The context.
     * @param permissions The list of permission.
     * @return True: if all permissions are accepted by the user.
     */
    public static boolean checkPermissions(final Context context, final String[] permissions) {
        // An empty array returns true.
        for (final String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // At least one permission is not accepted by the user
                return false;
            }
        }
        // All permission are granted
        return true;
    }

    /**
     * Returns the permission status for the specified permission.
     *
     * @param context    The context.
     * @param permission The permission.
     * @param callback   The callback to return the permission results.
     */
    public static void requestPermission(final Context context, final String permission, final PermissionUtils.Callback callback) {
        requestPermissions(context, new String[]{permission}, callback);
    }

    /**
     * Returns the permission status for the specified permissions.
     *
     * @param context     The context.
     * @param permissions The list of permissions requested.
     * @param callback    The callback to return the permission results.
     */
    public static void requestPermissions(final Context context, final String[] permissions, final PermissionUtils.Callback callback) {
        // The listener to retrieve the permissions requested.
        final IntentListener listener = new IntentListener(context, PermissionRequestActivity.ACTION_PREFERENCE_CHANGED);
        // Already granted permissions go straight into the result as true; only the rest are
        // requested, so the callback map covers every input permission.
        final HashMap<String, Boolean> responses = new HashMap<>();
        final ArrayList<String> request = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkPermission(context, permission)) {
                // Add permission to request
                request.add(permission);
            } else {
                // Permission already accepted. No reason to request
                responses.put(permission, true);
            }
        }

        // Add on intent listener before starts the activity
        final IntentListener.OnIntentReceived receiver = new IntentListener.OnIntentReceived() {
            @Override
            public void onIntentReceived(Intent intent) {
                // Stops after the first broadcast, so later broadcasts on the same action cannot
                // fire the callback again.
                listener.stopListening();

                // With a null intent the pending permissions stay absent from the map, leaving
                // only the ones already granted.
                if (intent != null) {
                    // Intent received permission request
                    for (String permission : request) {
                        responses.put(permission, isEnabledExtra(permission, intent));
                    }
                }

                if (callback != null) {
                    // Return the values to the source call
                    callback.onPermissionGranted(responses);
                }
            }
        };

        // The listener has to be registered before the activity starts, or the result broadcast
        // could arrive with no one listening.
        if (request.size() > 0) {
            // Start listen for the activity response.
            listener.setOnIntentReceived(receiver).startListening();

            // Request the permissions that are not granted yet.
            context.startActivity(new Intent(context, PermissionRequestActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(PermissionRequestActivity.EXTRA_PERMISSION, request
                            .toArray(new String[request.size()])));
        } else {
            // When nothing needs requesting the callback runs synchronously, before this method
            // returns.
            listener.stopListening();
            // All the permissions were accepted.
            if (callback != null) {
                callback.onPermissionGranted(responses);
            }
        }
    }

    /**
     * Requests a permission with a rationale explanation to the user.
     *
     * @param context   The context.
     * @param permission The permission.
     * @param rationale The string value of the rationale.
     * @param callback  The callback to return the permission results.
     */
    public static void requestPermissionWithRationale(final Context context, final String permission,
                                                      final String rationale, final Callback callback) {
        // Unlike requestPermissions, a null callback here throws.
        final HashMap<String, Boolean> response = new HashMap<>();
        if (checkPermission(context, permission)) {
            // Permission already granted
            response.put(permission, true);
            callback.onPermissionGranted(response);
        } else {
            // Show explanation dialog
            final IntentListener listener = new IntentListener(context, PermissionRequestActivity.ACTION_PREFERENCE_CHANGED);
            // Add on intent listener before starts the activity
            final IntentListener.OnIntentReceived receiver = new IntentListener.OnIntentReceived() {
                @Override
                public void onIntentReceived(Intent intent) {
                    listener.stopListening();
                    // Does not check the intent for null, unlike requestPermissions.
                    response.put(permission, isEnabledExtra(permission, intent));
                    callback.onPermissionGranted(response);
                }
            };
            // Start listen for the activity response.
            listener.setOnIntentReceived(receiver).startListening();
            // Starts the activity
            context.startActivity(new Intent(context, PermissionRequestActivity.class)
                    .putExtra(PermissionRequestActivity.EXTRA_PERMISSION, new String[]{permission})
                    .putExtra(PermissionRequestActivity.EXTRA_RATIONALE, new String[]{rationale})
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Read the boolean value from the intent extra.
     *
     * @param permission The permission value.
     * @param intent     The original intent.
     * @return The boolean value of the permission. Returns Null if the value is not found or is
     * null.
     */
    private static Boolean isEnabledExtra(final String permission, final Intent intent) {
        // Null if the value is not found or the extras doesn't contain the permission
        final Boolean response;
        // Returns true or false only when the key is present with a non-null value; a missing key
        // or a null value both give null.
        if (intent.hasExtra(permission)) {
            final Object extra = intent.getExtras().get(permission);
            if (extra != null) {
                // Permission was added to the list
                response = intent.getBooleanExtra(permission, false);
            } else {
                // User denied the permission, and had select the Don't ask again option.
                response = null;
            }
        } else {
            // No extras for the key
            response = null;
        }
        return response;
    }

    /**
     * Callback to manage the result of the permission request.
     */
    public interface Callback {
        /**
         * Callback to handle the permission requests.
         *
         * @param response List of permissions with their results.
         */
        void onPermissionGranted(final HashMap<String, Boolean> response);
    }
}
