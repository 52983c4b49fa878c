/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult, the answer of the stand-in
 * FirebaseInstanceId: the device token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
