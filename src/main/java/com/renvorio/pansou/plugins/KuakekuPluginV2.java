/*
 * Supplies a source plugin with fixed identity values and hands each search, by reflection, to the
 * static runBuiltinSearch, passing its own id, the key and the sink.
 */
package com.renvorio.pansou.plugins;

import com.renvorio.pansou.plugin.PluginSink;
import com.renvorio.pansou.plugin.SourcePlugin;

/**
 * 外置插件 v2：实现 SourcePlugin 接口，
 * 搜索通过反射交给 PanSouSearch 的内置实现。
 */
public final class KuakekuPluginV2 implements SourcePlugin {
    @Override public String id()          { return "kuakeku"; }
    @Override public String label()       { return "夸克库"; }
    @Override public String shortLabel()  { return "小夸·插件"; }
    @Override public int version()        { return 2; }
    @Override public boolean enabled()    { return true; }
    @Override public void search(String key, PluginSink sink) throws Exception {
        // The sink may be null; it is still passed on unchanged.
        if (sink != null) sink.onProgress("【外置插件 v2】搜索中…");
        Class<?> c = Class.forName("com.renvorio.pansou.PanSouSearch");
        java.lang.reflect.Method m = c.getMethod("runBuiltinSearch", String.class, String.class, PluginSink.class);
        // A null receiver works only for a static method, and errors thrown inside it arrive
        // wrapped in InvocationTargetException.
        m.invoke(null, id(), key, sink);
    }
}
