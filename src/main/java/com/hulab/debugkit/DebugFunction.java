/*
 * An abstract String-returning Callable with an optional title; its log messages reach a
 * DevToolFragment only after one is attached through the package-private setter.
 */
package com.hulab.debugkit;

import java.util.concurrent.Callable;

public abstract class DebugFunction implements Callable<String> {
    public String title = null;
    private DevToolFragment mDevToolFragment;

    public DebugFunction() {

    }

    public DebugFunction(String title) {
        this.title = title;
    }

    protected void log(String message) {
        // Before a fragment is attached, messages are silently dropped.
        if (mDevToolFragment != null) {
            mDevToolFragment.log(message);
        }
    }

    void setDevToolFragment(DevToolFragment devToolFragment) {
        mDevToolFragment = devToolFragment;
    }

    @Override
    public abstract String call() throws Exception;
}
