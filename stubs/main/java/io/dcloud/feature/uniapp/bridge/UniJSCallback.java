package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app SDK's JavaScript callback (the host program, served by no registry):
 * the host hands one in for each callback argument, and invoke passes a result back to JS.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
