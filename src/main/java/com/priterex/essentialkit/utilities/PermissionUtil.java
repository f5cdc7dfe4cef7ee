package com.priterex.essentialkit.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;

import com.priterex.essentialkit.utilities.helpers.interfaces.IPermissionRequestCallback;

/**
 * Requests a runtime permission for plug-ins that do not own the Activity: a headless fragment is
 * added to the game's Activity, asks for the permission there and receives the answer.
 */
public class PermissionUtil {

    private static final String FRAGMENT_TAG = "PermissionUtil";

    /**
     * An already granted permission is reported at once; without an Activity to ask from, the
     * permission counts as denied. The reason is shown first when the system says a rationale is due.
     */
    public static void requestPermission(Context context, String permission, String reason, IPermissionRequestCallback callback) {
        // Checked first, so nothing is shown when the permission is already granted. The callback
        // then runs on the caller's thread.
        if (ApplicationUtil.hasPermission(context, permission)) {
            callback.onPermissionGrant();
            return;
        }
        // A permission can only be requested from an Activity, so an application context gets a
        // denial at once.
        if (!(context instanceof Activity)) {
            Logger.error("Cannot request " + permission + " without an Activity");
            callback.onPermissionDeny();
            return;
        }
        final Activity activity = (Activity) context;
        // Fragment transactions must run on the UI thread. The later callbacks arrive there too.
        activity.runOnUiThread(() -> {
            PermissionFragment fragment = new PermissionFragment();
            fragment.permission = permission;
            fragment.reason = reason;
            fragment.callback = callback;
            activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commit();
            // This runs the fragment's onCreate now, so the request starts before the runnable
            // returns.
            activity.getFragmentManager().executePendingTransactions();
        });
    }

    public static class PermissionFragment extends Fragment {

        private String permission;
        private String reason;
        private IPermissionRequestCallback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The reason is shown only when it is non-empty and the system reports that a
            // rationale is due.
            if (!StringUtil.isNullOrEmpty(reason) && shouldShowRequestPermissionRationale(permission)) {
                // The dialog cannot be cancelled, so OK always leads to the request and a callback
                // still arrives.
                new AlertDialog.Builder(getActivity())
                        .setMessage(reason)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissions(new String[]{permission}, 1))
                        .setCancelable(false)
                        .show();
            } else {
                // Only one permission is asked for, so its result is at index 0.
                requestPermissions(new String[]{permission}, 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The fragment is removed before the callback. Allowing state loss lets this run while
            // the Activity state is being saved.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // Empty results, as in an interrupted request, count as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionGrant();
            } else {
                callback.onPermissionDeny();
            }
        }
    }
}
