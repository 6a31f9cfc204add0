/*
 * Runs permission requests through a single tagged fragment added to the given activity; the
 * constructor finds or adds it, and requestPermissions hands it the listener before the
 * permissions.
 */
package com.tencent.tmgp.pkbroswer;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class PermissionUtil {

    private static final String TAG = "PermissionsUtil";
    private PermissionFragment fragment;

    public PermissionUtil(FragmentActivity activity) {
        fragment = getPermissionsFragment(activity);
    }

    private PermissionFragment getPermissionsFragment(FragmentActivity activity) {
        // Looked up by tag so repeated PermissionUtil instances on one activity reuse the fragment
        // already added.
        PermissionFragment fragment = (PermissionFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionFragment();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.beginTransaction().add(fragment, TAG).commit();
            // commit only schedules the add; executing pending transactions attaches the fragment
            // now, before requestPermissions can use it.
            fragmentManager.executePendingTransactions();
        }
        return fragment;
    }

    public void requestPermissions(String[] permissions, PermissionListener listener) {
        // The listener is set before the request so the fragment has a target for its callbacks.
        fragment.setListener(listener);
        fragment.requestPermissions(permissions);
    }


}
