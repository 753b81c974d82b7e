// Stand-in for Firebase's InstanceIdResult (firebase-iid): the instance id and token that
// FirebaseInstanceId.getInstanceId() resolves to.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
