package com.renvorio.pansou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.renvorio.pansou.stubs.StubServer;
import com.renvorio.pansou.stubs.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static final String[] HOSTS = {
            "www.kuakeku.com", "zhisou.vip", "sosop.cn", "wangpansou.net", "www.wpan.net"};

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    private static View search(String source, String keyword) {
        return User.search(Robolectric.buildActivity(MainActivity.class).setup().get(), source, keyword);
    }

    private static List<String> lines(View screen) {
        return Arrays.asList(User.screen(screen).split("\n"));
    }

    private static Set<String> cards(View screen) {
        Set<String> out = new TreeSet<String>();
        for (String line : lines(screen)) {
            if (line.endsWith("点击打开") || line.endsWith("链接已失效")) {
                out.add(line);
            }
        }
        return out;
    }

    private static Set<String> set(String... items) {
        return new TreeSet<String>(Arrays.asList(items));
    }

    @Test
    public void kuakekuChecksEachLinkSortsDeadOnesLastAndOpensTheTappedOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = User.search(activity, "kuakeku", "流浪地球");
        List<String> lines = lines(screen);
        assertEquals("关键词「流浪地球」· 夸克库 · 外置插件 小夸·插件 v2", lines.get(2));
        assertEquals("共 4 条第三方分享（失效 2）", lines.get(3));
        assertEquals("全部  夸克网盘  迅雷网盘  光鸭网盘", lines.get(4));
        assertEquals("夸克网盘  有效 · 流浪地球2 4K 高码 · 点击打开", lines.get(5));
        // A Xunlei share has no check, so it is neither dead nor dimmed.
        assertEquals("迅雷网盘 · 流浪地球 迅雷合集 · 点击打开", lines.get(6));
        assertEquals(set("夸克网盘  已失效 · 流浪地球 导演剪辑版 · 链接已失效",
                "光鸭网盘  已失效 · 流浪地球 光鸭备份 · 链接已失效"), new TreeSet<String>(lines.subList(7, 9)));
        assertEquals(0.45f, card(screen, "流浪地球 光鸭备份").getAlpha(), 0.001f);
        assertEquals(1f, card(screen, "流浪地球 迅雷合集").getAlpha(), 0.001f);

        User.tap(screen, "迅雷网盘");
        assertEquals(set("迅雷网盘 · 流浪地球 迅雷合集 · 点击打开"), cards(screen));
        assertEquals("迅雷网盘 · 1 条", lines(screen).get(3));

        User.tap(screen, "全部");
        User.tap(screen, "流浪地球 导演剪辑版");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuarkPreviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://pan.quark.cn/s/0d9e8c7b6a5f", open.getStringExtra("url"));
        assertEquals("流浪地球 导演剪辑版", open.getStringExtra("title"));
        assertEquals("夸克网盘", open.getStringExtra("netdisk"));
        assertTrue(open.getBooleanExtra("share_dead", false));
        assertFalse(open.getBooleanExtra("share_ok", true));
    }

    private static View card(View screen, String title) {
        return (View) User.find(screen, title).getParent();
    }

    @Test
    public void eachOtherSourceShowsItsMatchingSharesUnderItsNetdiskChips() {
        String[][] expected = {
                {"zhisou", "直搜", "全部  百度网盘  阿里云盘  夸克网盘",
                        "百度网盘  有效 · 流浪地球2 杜比视界 · 点击打开",
                        "阿里云盘  有效 · 流浪地球 原著有声书 · 点击打开",
                        "夸克网盘  有效 · 流浪地球 4K 修复 · 点击打开"},
                {"sosop", "搜盘", "全部  光鸭网盘  UC网盘  百度网盘",
                        "光鸭网盘  有效 · 流浪地球2 花絮 · 点击打开",
                        "UC网盘 · 流浪地球 UC 极速版 · 点击打开",
                        "百度网盘  已失效 · 流浪地球 1080P · 链接已失效"},
                {"wangpansou", "网盘搜", "全部  阿里云盘  夸克网盘",
                        "夸克网盘  有效 · 流浪地球2 杜比全景声 · 点击打开",
                        "阿里云盘  已失效 · 流浪地球2 幕后纪录片 · 链接已失效"},
                {"wpan", "W盘搜", "全部  夸克网盘  百度网盘",
                        "夸克网盘  有效 · 流浪地球2 IMAX 版 · 点击打开",
                        "百度网盘  有效 · 流浪地球 蓝光原盘 · 点击打开"},
        };
        for (String[] row : expected) {
            View screen = search(row[0], "流浪地球");
            List<String> lines = lines(screen);
            assertEquals(row[0], "关键词「流浪地球」· " + row[1] + " · 外置插件 小夸·插件 v2", lines.get(2));
            // Chips follow the order in which results arrive, which workers in parallel decide.
            assertEquals(row[0], set(row[2].split("  ")), set(lines.get(4).split("  ")));
            assertEquals(row[0], set(Arrays.copyOfRange(row, 3, row.length)), cards(screen));
        }
    }

    @Test
    public void allSourcesAtOnceThenNarrowedToOneWithoutANewRequest() {
        View screen = search("all", "流浪地球");
        assertEquals("关键词「流浪地球」· 聚合 · 外置插件 小夸·插件 v2", lines(screen).get(2));
        assertEquals("共 14 条第三方分享（失效 4）", lines(screen).get(3));
        assertEquals(14, cards(screen).size());
        int[] before = new int[HOSTS.length];
        for (int i = 0; i < HOSTS.length; i++) {
            before[i] = StubServer.hits(HOSTS[i]);
        }

        User.tap(screen, "直搜");
        assertEquals("直搜 · 共 3 条第三方分享", lines(screen).get(3));
        assertEquals(set("百度网盘  有效 · 流浪地球2 杜比视界 · 点击打开",
                "阿里云盘  有效 · 流浪地球 原著有声书 · 点击打开",
                "夸克网盘  有效 · 流浪地球 4K 修复 · 点击打开"), cards(screen));
        User.tap(screen, "夸克库");
        assertEquals("夸克库 · 共 4 条第三方分享（失效 2）", lines(screen).get(3));
        for (int i = 0; i < HOSTS.length; i++) {
            assertEquals(HOSTS[i], before[i], StubServer.hits(HOSTS[i]));
        }
    }

    @Test
    public void noMatchAndAFailingSiteSayWhatHappened() {
        View screen = search("zhisou", "没有这部片");
        assertEquals("0 条", lines(screen).get(3));
        assertNotNull(User.find(screen, "暂未搜到此资源"));

        StubServer.fail("www.kuakeku.com", 502);
        screen = search("kuakeku", "流浪地球");
        assertEquals("搜索失败", lines(screen).get(3));
        assertNotNull(User.find(screen, "搜索失败，请检查网络后重试"));
        assertTrue(cards(screen).isEmpty());
    }

    /** Threads of executors the app made since before; the stand-in server names its own. */
    private static int checkThreadsLeft(Set<Thread> before) {
        int left = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("pool-")) {
                left++;
            }
        }
        return left;
    }

    @Test
    public void aSecondSearchBeforeTheFirstEndsLeavesNoCheckThreadsRunning() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        View screen = activity.findViewById(android.R.id.content);
        User.type(screen, "流浪地球");
        User.find(screen, "搜索").performClick();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("pansou-search")) {
                t.join();
            }
        }
        // The first result is taken in and its check starts; the end of the search is still queued.
        while (User.find(screen, "全部") == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The user taps 搜索 again: the first search's end now finds it stale.
        User.search(activity, "", "流浪地球");
        assertEquals("共 4 条第三方分享（失效 2）", lines(screen).get(3));
        long end = System.currentTimeMillis() + 10000;
        while (checkThreadsLeft(before) > 0 && System.currentTimeMillis() < end) {
            User.idle(100);
        }
        assertEquals(0, checkThreadsLeft(before));
    }

    private static Set<String> urls(List<PanSouSearch.Item> items) {
        Set<String> out = new TreeSet<String>();
        for (PanSouSearch.Item it : items) {
            out.add(it.url);
        }
        return out;
    }

    @Test
    public void publicCallsListTheMatchingSharesAndCheckThem() throws Exception {
        Set<String> kuakeku = set("https://pan.quark.cn/s/7f3a9c2e1b4d", "https://pan.quark.cn/s/0d9e8c7b6a5f",
                "https://pan.xunlei.com/s/VNa1b2c3d4e5", "https://www.guangyapan.com/s/gYdead0001");
        assertEquals(kuakeku, urls(PanSouSearch.search("流浪地球")));
        assertEquals(kuakeku, urls(PanSouSearch.searchKuakeku("流浪地球")));
        assertEquals(set("https://pan.quark.cn/s/3b1c4d2e5f6a"), urls(PanSouSearch.searchKuakeku("三体")));
        // Passcodes reach the link whether the site gives a code, an extract code or a transfer token.
        assertEquals(set("https://pan.baidu.com/s/1Fq8Lw2Zx7Tn?pwd=8k3m", "https://www.alipan.com/s/Xa9Bc8Dd7Ee",
                "https://pan.quark.cn/s/c8d7e6f5a4b3"), urls(PanSouSearch.searchZhisou("流浪地球")));
        assertEquals(set("https://www.guangyapan.com/s/gYk2Lm9Pq4", "https://pan.baidu.com/s/1Hd0Gone5Xp?pwd=q2w4",
                "https://drive.uc.cn/s/c4d5e6f7a8b9"), urls(PanSouSearch.searchSosop("流浪地球")));
        assertEquals(set("https://pan.quark.cn/s/9a8b7c6d5e4f", "https://www.alipan.com/s/Zz1Yy2Xx3Ww"),
                urls(PanSouSearch.searchWangpansou("流浪地球")));
        assertEquals(set("https://pan.quark.cn/s/5e6f7a8b9c0d", "https://pan.baidu.com/s/1Bw3Rt6Yu9Io?pwd=x7p2"),
                urls(PanSouSearch.searchWpan("流浪地球")));
        assertTrue(PanSouSearch.searchWpan("没有这部片").isEmpty());

        assertTrue(PanSouSearch.checkQuarkShareAlive("https://pan.quark.cn/s/7f3a9c2e1b4d"));
        assertFalse(PanSouSearch.checkQuarkShareAlive("https://pan.quark.cn/s/0d9e8c7b6a5f"));
        String[][] states = {
                {"https://pan.baidu.com/s/1Fq8Lw2Zx7Tn?pwd=8k3m", "1"}, {"https://pan.baidu.com/s/1Hd0Gone5Xp", "2"},
                {"https://www.alipan.com/s/Xa9Bc8Dd7Ee", "1"}, {"https://www.alipan.com/s/Zz1Yy2Xx3Ww", "2"},
                {"https://www.guangyapan.com/s/gYk2Lm9Pq4", "1"}, {"https://www.guangyapan.com/s/gYdead0001", "2"},
                {"https://pan.xunlei.com/s/VNa1b2c3d4e5", "3"}, {"https://pan.quark.cn/", "2"}};
        for (String[] st : states) {
            assertEquals(st[0], Integer.parseInt(st[1]),
                    PanSouSearch.checkShareStatus(new PanSouSearch.Item("", "", st[0], "")));
        }
        StubServer.fail("pan.baidu.com", 503);
        assertEquals(3, PanSouSearch.checkBaiduShareStatus("https://pan.baidu.com/s/1Fq8Lw2Zx7Tn"));
    }
}
