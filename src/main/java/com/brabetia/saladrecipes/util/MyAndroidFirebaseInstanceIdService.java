/*
 * Forwards each refreshed Firebase instance ID token to receivers inside the app, through a local
 * broadcast with action tokenReceiver and the token under the key token.
 */
package com.brabetia.saladrecipes.util;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyAndroidFirebaseInstanceIdService extends FirebaseInstanceIdService {

    // called when the instance ID token is refreshed

    @Override
    public void onTokenRefresh(){
        // fetch updated token
        String refreshedToken =FirebaseInstanceId.getInstance().getToken();
        Log.e("MyAndroidFCMIIDService", "Refreshed token");

        // broadcast the token locally

        Intent registrationComplete = new Intent("tokenReceiver");

        registrationComplete.putExtra("token", refreshedToken);

        // LocalBroadcastManager delivers the broadcast only within this app's process.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
