package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app SDK's module base class (the host program, served by no registry):
 * the host sets mUniSDKInstance when it loads the module and calls onActivityDestroy when the
 * Activity goes away.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityDestroy() {
    }
}
