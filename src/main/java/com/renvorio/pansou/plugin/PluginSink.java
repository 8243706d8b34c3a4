package com.renvorio.pansou.plugin;

/**
 * Receives a source's progress text and its results. May be called from worker threads.
 */
public interface PluginSink {
    void onProgress(String message);

    void onItem(PluginItem item);
}
