package com.renvorio.pansou.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvorio.pansou.plugin.PluginItem;
import com.renvorio.pansou.plugin.PluginSink;
import com.renvorio.pansou.stubs.StubServer;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KuakekuPluginV2Test {
    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void searchesThroughTheBuiltInKuakekuAndPassesItsFailureOn() throws Exception {
        final List<PluginItem> items = new ArrayList<PluginItem>();
        new KuakekuPluginV2().search("流浪地球", new PluginSink() {
            @Override public void onProgress(String message) {
            }

            @Override public void onItem(PluginItem item) {
                items.add(item);
            }
        });
        assertEquals(4, items.size());
        assertEquals("流浪地球2 4K 高码", items.get(0).title);
        assertEquals("夸克网盘", items.get(0).netdisk);

        // Without a sink the built-in search still runs, and its failure arrives wrapped.
        StubServer.fail("www.kuakeku.com", 503);
        try {
            new KuakekuPluginV2().search("流浪地球", null);
            throw new AssertionError("no failure");
        } catch (InvocationTargetException e) {
            assertEquals("HTTP 503", e.getCause().getMessage());
        }
    }
}
