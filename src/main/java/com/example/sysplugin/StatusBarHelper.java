/*
 * Shows, hides and queries the status bar for an activity. On Android R and above it uses
 * WindowInsetsController and root window insets; on older versions it falls back to
 * systemUiVisibility flags. applyStatusBar works asynchronously on the UI thread, while
 * isStatusBarVisible reads the state at once, so a query made straight after applying may still
 * see the old state.
 */
package com.example.sysplugin;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

// 状态栏工具类：优先使用 WindowInsetsController(API30+)，否则回退到 systemUiVisibility
public final class StatusBarHelper {
    private static final String TAG = "StatusBarHelper";

    /**
     * Only static helpers, so no instances.
     */
    private StatusBarHelper() {}

    /**
     * 在主线程显示或隐藏状态栏
     * @param activity 要操作的 Activity
     * @param show     true=显示 false=隐藏
     */
    public static void applyStatusBar(Activity activity, boolean show) {
        // A missing activity or window is ignored silently.
        if (activity == null || activity.getWindow() == null) {
            return;
        }

        // 切到主线程执行
        activity.getWindow().getDecorView().post(() -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController c = activity.getWindow().getInsetsController();
                    // A null controller leaves the bar unchanged without reporting anything.
                    if (c != null) {
                        if (show) {
                            c.show(WindowInsets.Type.statusBars());
                        } else {
                            c.hide(WindowInsets.Type.statusBars());
                        }
                    }
                } else {
                    View decor = activity.getWindow().getDecorView();
                    int flags;
                    if (show) {
                        // 恢复可见：清除所有 flag
                        flags = 0;
                    } else {
                        // 隐藏状态栏，内容布局延伸到全屏
                        flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                              | View.SYSTEM_UI_FLAG_FULLSCREEN;
                    }
                    decor.setSystemUiVisibility(flags);
                }
            } catch (Throwable e) {
                // Catching Throwable keeps a failure inside the posted runnable from crashing the
                // main thread.
                Log.e(TAG, "applyStatusBar", e);
            }
        });
    }

    /**
     * 查询当前状态栏是否可见
     */
    public static boolean isStatusBarVisible(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            // Without a window the bar is reported as visible.
            return true;
        }
        View decor = activity.getWindow().getDecorView();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets insets = decor.getRootWindowInsets();
                // Insets are null before the view is attached, and in that case the check falls
                // through to the legacy flag test.
                if (insets != null) {
                    return insets.isVisible(WindowInsets.Type.statusBars());
                }
            }
            int vis = decor.getSystemUiVisibility();
            // The bar counts as visible when the FULLSCREEN bit is clear; after
            // applyStatusBar(activity, false) on older versions that bit is set, so this returns
            // false.
            return (vis & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
        } catch (Throwable e) {
            Log.e(TAG, "isStatusBarVisible", e);
            // Any error is treated as visible, matching the null-window default.
            return true;
        }
    }
}
