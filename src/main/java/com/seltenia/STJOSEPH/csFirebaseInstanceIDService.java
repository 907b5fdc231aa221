/*
 * Logs each refreshed Firebase instance-ID token, reading it back from FirebaseInstanceId rather
 * than receiving it as an argument.
 */
package com.seltenia.STJOSEPH;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class csFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public csFirebaseInstanceIDService() {
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String recent_token = FirebaseInstanceId.getInstance().getToken();
        Log.d("My Refreshed Token", recent_token);
    }
}
