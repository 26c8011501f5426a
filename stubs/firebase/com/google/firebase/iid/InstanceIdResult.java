// Stand-in for com.google.firebase.iid.InstanceIdResult (firebase-iid): the result of FirebaseInstanceId.getInstanceId.
// Only the members the app calls.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
