package com.renvorio.pansou.plugin;

/**
 * A search source. Of two plug-ins with the same id, the one with the higher version is used.
 */
public interface SourcePlugin {
    String id();

    String label();

    String shortLabel();

    int version();

    boolean enabled();

    void search(String key, PluginSink sink) throws Exception;
}
