package com.renvorio.pansou.plugin;

/**
 * One share found by a source plug-in.
 */
public final class PluginItem {
    public final String source;
    public final String title;
    public final String url;
    public final String netdisk;

    public PluginItem(String source, String title, String url, String netdisk) {
        this.source = source;
        this.title = title;
        this.url = url;
        this.netdisk = netdisk;
    }
}
