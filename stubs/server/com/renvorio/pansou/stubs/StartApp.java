package com.renvorio.pansou.stubs;

import android.view.View;

import com.renvorio.pansou.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for a phone and its user, not a test: starts the app under Robolectric against the
 * stand-in server, types -Dkeyword, picks -Dsource (an id such as zhisou or all, or a label as
 * shown; default: the saved one), taps 搜索, waits for the search and its link checks and prints
 * the screen. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        User.idle(200);
        View screen = User.search(activity, System.getProperty("source", ""),
                System.getProperty("keyword", "流浪地球"));
        System.out.println("\n==== 乐网盘搜 ====\n" + User.screen(screen) + "\n==================");
    }
}
