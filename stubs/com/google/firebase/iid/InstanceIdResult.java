/*
 * Stand-in for Firebase's InstanceIdResult, which can't be had here: what
 * FirebaseInstanceId.getInstanceId() completes with.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
