package com.alteza.notifications;

/**
 * Hears the outcome of UnityNotificationPermissionFragment's permission check or request.
 */
public interface PermissionsFragmentListener {
    void onPermissionError(String permission);

    void onPermissionResult(String permission, Boolean granted);
}
