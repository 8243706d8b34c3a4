package com.renvorio.pansou.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvorio.pansou.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourcePluginManagerTest {
    private final List<String> progress = new ArrayList<String>();
    private final List<PluginItem> items = new ArrayList<PluginItem>();
    private final PluginSink sink = new PluginSink() {
        @Override public synchronized void onProgress(String message) {
            progress.add(message);
        }

        @Override public synchronized void onItem(PluginItem item) {
            items.add(item);
        }
    };

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void theV2PluginTakesKuakekusPlaceAndUnknownIdsFallBackToIt() throws Exception {
        assertArrayEquals(new String[]{"kuakeku", "zhisou", "sosop", "wangpansou", "wpan"},
                SourcePluginManager.singleSourceIds());
        assertEquals("小夸·插件", SourcePluginManager.shortLabel("kuakeku"));
        assertEquals("外置插件 小夸·插件 v2", SourcePluginManager.statusText());
        assertEquals("kuakeku", SourcePluginManager.normalize("baidu"));
        assertEquals("kuakeku", SourcePluginManager.normalize(null));
        assertEquals("wpan", SourcePluginManager.normalize("wpan"));
        assertEquals("聚合", SourcePluginManager.label("all"));
        assertEquals("网盘搜", SourcePluginManager.label("wangpansou"));

        SourcePluginManager.search("no-such-source", "三体", sink);
        assertEquals("【外置插件 v2】搜索中…", progress.get(0));
        assertEquals(1, items.size());
        assertEquals("https://pan.quark.cn/s/3b1c4d2e5f6a", items.get(0).url);
    }

    @Test
    public void searchAllLabelsEachItemBySourceAndOutlivesAFailingOne() throws Exception {
        StubServer.fail("sosop.cn", 500);
        SourcePluginManager.searchAll("流浪地球", sink);
        Set<String> sources = new TreeSet<String>();
        for (PluginItem it : items) {
            sources.add(it.source);
        }
        assertEquals(new TreeSet<String>(List.of("夸克库", "直搜", "网盘搜", "W盘搜")), sources);
        assertEquals(11, items.size());
        assertTrue(progress.contains("搜盘：HTTP 500"));
        assertEquals("全源搜索完成", progress.get(progress.size() - 1));
    }
}
