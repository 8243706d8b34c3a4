package com.renvorio.pansou.plugin;

import com.renvorio.pansou.PanSouSearch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the search sources: the five built-in ones, each replaced by an external plug-in
 * with the same id and a higher version.
 */
public final class SourcePluginManager {
    private static final String ALL = "all";
    private static final String FALLBACK = "kuakeku";
    private static final String[] EXTERNAL = new String[]{
            "com.renvorio.pansou.plugins.KuakekuPluginV2"
    };
    private static final Map<String, SourcePlugin> PLUGINS = new LinkedHashMap<String, SourcePlugin>();

    static {
        register(new Builtin("kuakeku", "夸克库"));
        register(new Builtin("zhisou", "直搜"));
        register(new Builtin("sosop", "搜盘"));
        register(new Builtin("wangpansou", "网盘搜"));
        register(new Builtin("wpan", "W盘搜"));
        for (int i = 0; i < EXTERNAL.length; i++) {
            try {
                register((SourcePlugin) Class.forName(EXTERNAL[i]).getDeclaredConstructor().newInstance());
            } catch (Exception ignored) {
                // A plug-in that is not installed leaves the built-in source in place.
            }
        }
    }

    private SourcePluginManager() {
    }

    private static void register(SourcePlugin plugin) {
        SourcePlugin cur = PLUGINS.get(plugin.id());
        if (cur == null || plugin.version() > cur.version()) {
            PLUGINS.put(plugin.id(), plugin);
        }
    }

    /** 已注册且启用的源 id，否则回落为夸克库。 */
    public static String normalize(String id) {
        SourcePlugin p = id != null ? PLUGINS.get(id) : null;
        return p != null && p.enabled() ? id : FALLBACK;
    }

    public static String[] singleSourceIds() {
        List<String> ids = new ArrayList<String>();
        for (SourcePlugin p : PLUGINS.values()) {
            if (p.enabled()) {
                ids.add(p.id());
            }
        }
        return ids.toArray(new String[0]);
    }

    public static String label(String id) {
        return ALL.equals(id) ? "聚合" : PLUGINS.get(normalize(id)).label();
    }

    public static String shortLabel(String id) {
        return ALL.equals(id) ? "聚合" : PLUGINS.get(normalize(id)).shortLabel();
    }

    /** 面板标题里的一句：正在使用的外置插件。 */
    public static String statusText() {
        StringBuilder sb = new StringBuilder();
        for (SourcePlugin p : PLUGINS.values()) {
            if (p instanceof Builtin || !p.enabled()) {
                continue;
            }
            sb.append(sb.length() > 0 ? "、" : "外置插件 ").append(p.shortLabel())
                    .append(" v").append(p.version());
        }
        return sb.length() > 0 ? sb.toString() : "内置源";
    }

    public static void search(String id, String key, PluginSink sink) throws Exception {
        PLUGINS.get(normalize(id)).search(key, sink);
    }

    /** 全部单源并行搜索，结果的来源改为源名。 */
    public static void searchAll(String key, PluginSink sink) throws Exception {
        PanSouSearch.searchAllSources(key, sink);
    }

    private static final class Builtin implements SourcePlugin {
        private final String id;
        private final String label;

        Builtin(String id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override public String id()          { return id; }
        @Override public String label()       { return label; }
        @Override public String shortLabel()  { return label; }
        @Override public int version()        { return 1; }
        @Override public boolean enabled()    { return true; }
        @Override public void search(String key, PluginSink sink) throws Exception {
            PanSouSearch.runBuiltinSearch(id, key, sink);
        }
    }
}
