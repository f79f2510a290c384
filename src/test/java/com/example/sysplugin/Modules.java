package com.example.sysplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Loads modules as the host does, and waits for what their threads post to the main looper. */
final class Modules {
    private Modules() {
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs as an app targeting Android 14, which must say whether a receiver is exported. */
    static void targetAndroid14() {
        // Makes Robolectric enforce the receiver export flag, as a device running Android 14 does.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 34;
    }

    static <T extends UniModule> T load(Class<T> type, Context context) throws Exception {
        T module = type.getConstructor().newInstance();
        // A null context gives a module with no SDK instance, for the paths that need one.
        module.mUniSDKInstance = context == null ? null : new UniSDKInstance(context);
        return module;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 5 s of real time. The condition is checked before each idle, and the looper is
        // drained between 10 ms sleeps.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Lets background threads and the main looper run for a while. */
    static void settle(long millis) throws InterruptedException {
        // Always idles at least once, even for 0 ms.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> logs(String tag) {
        // Message text only, in log order, for the given tag.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
