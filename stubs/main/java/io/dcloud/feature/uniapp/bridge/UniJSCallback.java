package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app SDK's JavaScript callback (the host program, served by no registry):
 * the host hands one in for each callback argument. invoke passes a result back to JS, after which
 * the host releases the callback; invokeAndKeepAlive passes one and keeps it for later results.
 */
public interface UniJSCallback {
    void invoke(Object data);

    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
