/*
 * A headless fragment that checks one runtime permission for the hosting activity, reports the
 * outcome through PermissionsFragmentListener and then removes itself. setPermission and
 * setListener must be called before the fragment is created, because onCreate reads both. If the
 * permission is already granted, onCreate reports and closes at once. Otherwise it calls
 * requestPermissions, and onRequestPermissionsResult reports the matching grant result and closes.
 * reportPermissionResult clears the listener after calling it, so each listener is notified at
 * most once.
 */
package com.alteza.notifications;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class UnityNotificationPermissionFragment extends Fragment {
  private static final String TAG = "PermissionsFragment";

  /**
   * Results that arrive with any other request code are ignored by onRequestPermissionsResult, and
   * the fragment stays attached.
   */
  private static final int REQUEST_CODE = 1;

  private PermissionsFragmentListener listener;
  private String permission;

  public void setPermission(String permission){
    this.permission = permission;
  }

  public void setListener(PermissionsFragmentListener listener){
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(TAG, "onCreate");

    // Without a permission there is nothing to check, so the error goes to the listener if one is
    // set, and the fragment removes itself either way.
    if (permission == null){
      if (listener != null){
        listener.onPermissionError("No permission specified, call setPermission.");
      }
      closeFragment();
      return;
    }

    boolean allowed = getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    if (allowed) {
      Log.i(TAG, "Permission: " + permission + ", already granted.");
      reportPermissionResult(permission, true);
      closeFragment();
      return;
    }

    // The outcome arrives asynchronously in onRequestPermissionsResult, which is what closes the
    // fragment on this path.
    requestPermissions(new String[]{ permission }, REQUEST_CODE);
  }

  @Override
  public void onRequestPermissionsResult (int requestCode, String[]permissions, int[] grantResults) {
    if (requestCode != REQUEST_CODE) return;

    for(int j = 0; j < permissions.length; j++) {
      Log.i(TAG, j + " permission: " + permissions[j]);
    }

    for(int j = 0; j < grantResults.length; j++) {
      Log.i(TAG, j + " grantResults: " + grantResults[j]);
    }

    // Only the entry equal to the stored permission is reported. For example, with permissions {A,
    // B}, grantResults {0} and permission B, j=1 is not below length 1, so nothing is reported,
    // but the fragment still closes.
    for(int j = 0; j < permissions.length; j++) {
      if (permissions[j].equals(permission)){
        Log.i(TAG, "Matched permission: " + permission);
        if (j < grantResults.length){
          Log.i(TAG, "Found permission result (int): " + grantResults[j]);
          if (listener != null){
            reportPermissionResult(permissions[j], grantResults[j] == PackageManager.PERMISSION_GRANTED);
          }
          break;
        }
      }
    }

    closeFragment();
  }

  private void reportPermissionResult(String permission, boolean result){
    if (listener != null){
      listener.onPermissionResult(permission, result);
      listener = null;
    }
  }

  private void closeFragment() {
    getFragmentManager().beginTransaction().remove(this).commit();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    Log.i(TAG, "onDetach");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "onDestroy");
  }
}
