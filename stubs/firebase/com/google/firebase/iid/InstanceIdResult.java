// Stand-in for the Firebase instance id client: the result that carries the push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
