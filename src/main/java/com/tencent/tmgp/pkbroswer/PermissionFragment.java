/*
 * Keeps only the permissions not yet granted, asks the system for just those, and reduces the
 * answer to one callback on the listener. setListener must run before requestPermissions, because
 * both paths call the listener. When every permission is already held, onGranted fires at once and
 * no system dialog appears.
 */
package com.tencent.tmgp.pkbroswer;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that PermissionUtil adds under its tag. It asks for the permissions not yet
 * granted and tells its listener the outcome.
 */
public class PermissionFragment extends Fragment {

    private static final int REQUEST_CODE = 1;
    private PermissionListener listener;

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    /**
     * Overloads the Fragment method; the two-argument call below is the framework one, whose
     * answer arrives in onRequestPermissionsResult.
     */
    public void requestPermissions(String[] permissions) {
        List<String> notGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        if (notGranted.isEmpty()) {
            listener.onGranted();
        } else {
            requestPermissions(notGranted.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        List<String> rationale = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                if (shouldShowRequestPermissionRationale(permissions[i])) {
                    rationale.add(permissions[i]);
                }
            }
        }
        // A denial where any permission allows a rationale wins over plain denial; e.g. two
        // denied, one of them eligible, gives onShouldShowRationale with just that one.
        if (denied.isEmpty()) {
            listener.onGranted();
        } else if (!rationale.isEmpty()) {
            listener.onShouldShowRationale(rationale);
        } else {
            listener.onDenied(denied);
        }
    }
}
