// Stand-in for the Firebase Cloud Messaging client: FCM needs Google Play services, which no machine
// here has. The host's part delivers a message by calling onMessageReceived with its data.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
