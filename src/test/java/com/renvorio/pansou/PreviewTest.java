package com.renvorio.pansou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.renvorio.pansou.stubs.StubServer;
import com.renvorio.pansou.stubs.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private QuarkPreviewActivity activity;

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    private View open(String url, String title, String netdisk, boolean dead, boolean ok) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QuarkPreviewActivity.class)
                .putExtra("url", url).putExtra("title", title).putExtra("netdisk", netdisk)
                .putExtra("share_dead", dead).putExtra("share_ok", ok);
        activity = Robolectric.buildActivity(QuarkPreviewActivity.class, i).setup().get();
        return activity.findViewById(android.R.id.content);
    }

    /** Taps 转存 and returns the answer shown once the transfer has ended. */
    private static String transfer(View screen) {
        User.tap(screen, "转存");
        User.waitUntil(screen, () -> User.find(screen, "转存中…") == null);
        String[] lines = User.screen(screen).split("\n");
        return lines[lines.length - 1];
    }

    @Test
    public void showsTheShareAndOpensItsLink() {
        View screen = open("https://pan.quark.cn/s/7f3a9c2e1b4d", "流浪地球2 4K 高码", "夸克网盘", false, true);
        assertEquals("流浪地球2 4K 高码\n夸克网盘\nhttps://pan.quark.cn/s/7f3a9c2e1b4d\n有效\n打开链接\n转存\n今日已转存 0/3",
                User.screen(screen));
        User.tap(screen, "打开链接");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://pan.quark.cn/s/7f3a9c2e1b4d", view.getDataString());

        screen = open("https://drive.uc.cn/s/c4d5e6f7a8b9", "流浪地球 UC 极速版", "UC网盘", false, false);
        assertEquals("未确认", User.screen(screen).split("\n")[3]);
        assertNull(User.find(screen, "转存"));
    }

    @Test
    public void transfersAliveSharesWithTheirPasscodeAndRefusesTheFourthOfTheDay() {
        View screen = open("https://pan.quark.cn/s/7f3a9c2e1b4d", "流浪地球2 4K 高码", "夸克网盘", false, true);
        assertEquals("已转存「流浪地球2 4K 高码」到你的网盘", transfer(screen));
        assertEquals("今日已转存 1/3", User.screen(screen).split("\n")[6]);

        View baidu = open("https://pan.baidu.com/s/1Fq8Lw2Zx7Tn?pwd=8k3m", "流浪地球2 杜比视界", "百度网盘", false, true);
        assertEquals("已转存「流浪地球2 杜比视界」到你的网盘", transfer(baidu));
        View wrongPwd = open("https://pan.baidu.com/s/1Fq8Lw2Zx7Tn?pwd=0000", "流浪地球2 杜比视界", "百度网盘", false, true);
        assertEquals("转存失败：提取码错误", transfer(wrongPwd));
        View guangya = open("https://www.guangyapan.com/s/gYk2Lm9Pq4", "流浪地球2 花絮", "光鸭网盘", false, true);
        assertEquals("已转存「流浪地球2 花絮」到你的网盘", transfer(guangya));

        screen = open("https://pan.quark.cn/s/0d9e8c7b6a5f", "流浪地球 导演剪辑版", "夸克网盘", true, false);
        assertEquals("已失效", User.screen(screen).split("\n")[3]);
        assertEquals("转存失败：分享已失效", transfer(screen));
        assertEquals("已转存「流浪地球2 4K 高码」到你的网盘", transfer(
                open("https://pan.quark.cn/s/7f3a9c2e1b4d", "流浪地球2 4K 高码", "夸克网盘", false, true)));
        int served = StubServer.hits("backend.example");
        assertEquals("今日 3 次转存已用完，明天再来", transfer(screen));
        assertEquals(3, PanSouPrefs.serverTransferUsedToday(activity, PanSouPrefs.KIND_QUARK));
        assertEquals(served, StubServer.hits("backend.example"));
        assertEquals(2, PanSouPrefs.serverTransferUsedToday(activity, PanSouPrefs.KIND_BAIDU));
    }

    @Test
    public void anErrorWithNoBodySaysWhichStatus() {
        StubServer.fail("backend.example", 503);
        View screen = open("https://pan.quark.cn/s/7f3a9c2e1b4d", "流浪地球2 4K 高码", "夸克网盘", false, true);
        assertEquals("转存失败：HTTP 503 空响应", transfer(screen));
    }
}
