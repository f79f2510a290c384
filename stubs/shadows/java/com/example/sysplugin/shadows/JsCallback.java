package com.example.sysplugin.shadows;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.function.Consumer;

/**
 * Stand-in for the JS function behind a uni-app callback (the host program, served by no
 * registry): as on uni-app, invoke hands it a result and releases it, so it takes no more;
 * invokeAndKeepAlive hands it a result and keeps it.
 */
public class JsCallback implements UniJSCallback {
    private final Consumer<Object> function;
    private volatile boolean released;

    public JsCallback(Consumer<Object> function) {
        this.function = function;
    }

    @Override
    public void invoke(Object data) {
        invokeAndKeepAlive(data);
        released = true;
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        if (!released) {
            function.accept(data);
        }
    }
}
