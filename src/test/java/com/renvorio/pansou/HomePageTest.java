package com.renvorio.pansou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import com.renvorio.pansou.stubs.StubServer;
import com.renvorio.pansou.stubs.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchListsEverySourceAndMarksTheSavedOne() {
        PanSouPrefs.setSource(app, "wpan");
        View screen = launch().findViewById(android.R.id.content);
        assertEquals("搜索\n聚合  夸克库  直搜  搜盘  网盘搜  [W盘搜]", User.screen(screen));
    }

    @Test
    public void pickingASourceSavesItAndAllIsSavedAsKuakeku() {
        View screen = launch().findViewById(android.R.id.content);
        User.tap(screen, "搜盘");
        assertEquals("sosop", PanSouPrefs.getSource(app));
        User.tap(screen, "聚合");
        assertEquals("kuakeku", PanSouPrefs.getSource(app));
        assertTrue(User.find(screen, "聚合").isSelected());
        assertFalse(User.find(screen, "搜盘").isSelected());
    }

    @Test
    public void emptyKeywordAsksForOneAndSendsNothing() {
        View screen = launch().findViewById(android.R.id.content);
        int before = StubServer.hits("www.kuakeku.com");
        User.type(screen, "   ");
        User.tap(screen, "搜索");
        assertEquals("请先输入搜索关键词", ShadowToast.getTextOfLatestToast());
        assertNull(User.find(screen, "暂未搜到此资源"));
        assertEquals(before, StubServer.hits("www.kuakeku.com"));
    }

    @Test
    public void vpnShowsTheBlockingDialogWhoseExitClosesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        int versionChecks = StubServer.hits("backend.example");
        MainActivity activity = launch();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("无法使用\n检测到 VPN / 代理网络，请关闭后再打开乐网盘搜。\n退出", User.screen(dialog.getWindow().getDecorView()));
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(User.find(activity.findViewById(android.R.id.content), "搜索"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        User.idle(300);
        assertTrue(activity.isFinishing());
        assertEquals(versionChecks, StubServer.hits("backend.example"));
    }

    @Test
    public void newerVersionShowsAForcedUpdateDialogAndTheSameVersionNone() throws Exception {
        int checks = StubServer.hits("backend.example");
        MainActivity activity = launch();
        User.waitUntil(activity.getWindow().getDecorView(), () -> StubServer.hits("backend.example") > checks);
        assertNull(ShadowDialog.getLatestDialog());

        StubServer.setVersion(new JSONObject().put("versionCode", 2).put("versionName", "1.1")
                .put("changelog", "修复搜索").put("apkUrl", "https://backend.example/download/pansou-1.1.apk")
                .put("forceUpdate", true));
        activity = launch();
        User.waitUntil(activity.getWindow().getDecorView(), () -> ShadowDialog.getLatestDialog() != null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 V1.1\n修复搜索\n去更新", User.screen(dialog.getWindow().getDecorView()));
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        User.idle(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://backend.example/download/pansou-1.1.apk", view.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void olderEntryPointsSendTheUserToTheHomePage() {
        MainActivity activity = launch();
        PanSouSearch.open(activity, "流浪地球");
        assertEquals("请在主页搜索", ShadowToast.getTextOfLatestToast());

        PanSouSearch.promptAndOpen(activity);
        User.idle(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        User.type(dialog.getWindow().getDecorView(), "流浪地球");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("请在主页输入关键词搜索", ShadowToast.getTextOfLatestToast());
    }
}
