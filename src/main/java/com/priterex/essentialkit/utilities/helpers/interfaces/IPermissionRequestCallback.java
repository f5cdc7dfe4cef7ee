package com.priterex.essentialkit.utilities.helpers.interfaces;

/**
 * Receives the outcome of PermissionUtil.requestPermission; exactly one of these is called.
 */
public interface IPermissionRequestCallback {
    /**
     * Runs on the caller's thread when already granted, otherwise on the UI thread.
     */
    void onPermissionGrant();

    /**
     * Runs on the caller's thread when no Activity was given.
     */
    void onPermissionDeny();
}
