/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), which is not served any more.
 * Only the members the app calls: getInstance and register, which hands out a new random
 * registration token without any network call.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        return "stub-" + UUID.randomUUID().toString();
    }
}
