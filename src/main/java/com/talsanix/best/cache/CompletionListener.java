/*
 * Single no-argument callback that signals some work has finished.
 */
package com.talsanix.best.cache;

public interface CompletionListener {
    void onCompleted();
}
