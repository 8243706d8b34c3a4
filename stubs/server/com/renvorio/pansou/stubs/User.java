package com.renvorio.pansou.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.renvorio.pansou.PanSouPrefs;

/**
 * Stand-in for the phone and its user under Robolectric: finds what is on the screen, taps and
 * types, lets the main thread run while the app's workers talk to the stand-in server, and reads
 * the screen back as text. Every class it drives is the app's own.
 */
public final class User {
    private User() {
    }

    /** The first visible view under root showing exactly this text. */
    public static TextView find(View root, String text) {
        List<TextView> all = new ArrayList<TextView>();
        collect(root, all);
        for (TextView t : all) {
            if (t.getText().toString().equals(text)) {
                return t;
            }
        }
        return null;
    }

    /** Types into the first text field on the screen. */
    public static void type(View root, String text) {
        List<TextView> all = new ArrayList<TextView>();
        collect(root, all);
        for (TextView t : all) {
            if (t instanceof EditText) {
                t.setText(text);
                return;
            }
        }
        throw new AssertionError("no text field:\n" + screen(root));
    }

    public static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("nothing shows \"" + text + "\":\n" + screen(root));
        }
        // Like a finger: the tap lands on the nearest view that handles clicks.
        View target = v;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        idle(0);
    }

    /** Runs the main thread for ms of its clock, handing the workers some real time too. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms > 0 ? 20 : 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Picks a source (an id, a label as shown, or "" for the saved one), types and taps 搜索. */
    public static View search(Activity activity, String source, String keyword) {
        View screen = activity.findViewById(android.R.id.content);
        if (source.length() > 0) {
            tap(screen, find(screen, source) != null ? source : PanSouPrefs.label(source));
        }
        type(screen, keyword);
        tap(screen, "搜索");
        waitUntil(screen, () -> !spinning(screen) && !screen(screen).contains("检测"));
        return screen;
    }

    /** Lets the main thread and the workers run until done holds, then a little longer. */
    public static void waitUntil(View screen, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            idle(100);
            if (done.getAsBoolean()) {
                idle(500);
                return;
            }
        }
        throw new AssertionError("timed out on:\n" + screen(screen));
    }

    /** Visible text, one line per vertical child; a row's texts side by side, a card's joined by " · ". */
    public static String screen(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            return v.isSelected() ? "[" + t + "]" : t;
        }
        if (!(v instanceof ViewGroup)) {
            return "";
        }
        ViewGroup g = (ViewGroup) v;
        boolean row = g instanceof LinearLayout && ((LinearLayout) g).getOrientation() == LinearLayout.HORIZONTAL;
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < g.getChildCount(); i++) {
            String s = screen(g.getChildAt(i));
            if (s.length() > 0) {
                parts.add(s);
            }
        }
        return String.join(row ? "  " : g.hasOnClickListeners() ? " · " : "\n", parts);
    }

    private static boolean spinning(View v) {
        if (v instanceof ProgressBar) {
            return v.getVisibility() == View.VISIBLE;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (spinning(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collect(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
