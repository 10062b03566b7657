// Stand-in for Firebase's FirebaseApp: the real one needs Google Play services and Google's servers.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
    private FirebaseApp() { }

    /** One app when the google_app_id string resource is set, else none. */
    public static List<FirebaseApp> getApps(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        return id == 0 || context.getString(id).isEmpty()
                ? Collections.emptyList() : Collections.singletonList(new FirebaseApp());
    }
}
