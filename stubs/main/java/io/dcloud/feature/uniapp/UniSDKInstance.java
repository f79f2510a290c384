package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Stand-in for the uni-app SDK instance (the host program, served by no registry): it holds the
 * Context the host hands to each module, which is the app's Activity.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
