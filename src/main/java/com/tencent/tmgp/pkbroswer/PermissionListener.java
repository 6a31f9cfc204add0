/*
 * Callbacks for one request; PermissionFragment calls exactly one, passing only denied or
 * rationale-eligible names.
 */
package com.tencent.tmgp.pkbroswer;

import java.util.List;

/**
 * What PermissionFragment tells about one permission request: exactly one of these is called.
 */
public interface PermissionListener {

    void onGranted();

    void onDenied(List<String> deniedPermissions);

    void onShouldShowRationale(List<String> rationalePermissions);
}
