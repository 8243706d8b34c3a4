package com.renvorio.pansou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.pansou.plugin.PluginItem;
import com.renvorio.pansou.plugin.PluginSink;
import com.renvorio.pansou.plugin.SourcePluginManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members and a private constructor, so the state of a search lives in locals captured
 * by searchIn's runnables; the one process-wide piece is the SEARCH_SEQ map.
 */
public final class PanSouSearch {
    /**
     * searchKuakeku appends the URL-encoded, trimmed keyword directly after this prefix.
     */
    private static final String API_KUAKEKU = "https://www.kuakeku.com/api/search_stream?keyword=";
    private static final String WPAN_HOST = "https://www.wpan.net";
    /**
     * Upper bound passed to pickWpanHits, which also bounds how many transfer lookups searchWpan
     * starts for one query.
     */
    private static final int WPAN_MAX_RESULTS = 60;
    private static final String WPS_HOST = "https://wangpansou.net";
    /**
     * searchWangpansou keeps only the first this-many list hits before fetching their detail
     * pages.
     */
    private static final int WPS_MAX_RESULTS = 40;
    private static final String ZHISOU_HOST = "https://zhisou.vip";
    /**
     * searchZhisou stops at this count, checked after each added item and again after each
     * category page.
     */
    private static final int ZHISOU_MAX_RESULTS = 60;
    private static final String SOSOP_HOST = "https://sosop.cn";
    /**
     * searchSosop stops reading the event stream once this many item events have been collected,
     * before any of them is resolved.
     */
    private static final int SOSOP_MAX_RESULTS = 80;
    /**
     * Bound to the main looper. Every view change is posted through it because sink callbacks and
     * check results arrive on worker threads, and searchIn relies on its posts running in the
     * order they were made.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Latest search number per source key. Each searchIn call takes a new number and its callbacks
     * compare against this map, so only the newest search for the same key may touch the panel.
     */
    private static final ConcurrentHashMap<String, Integer> SEARCH_SEQ = new ConcurrentHashMap<String, Integer>();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Shown as the only row when there are no results at all or none pass the current filters.
     */
    private static final String EMPTY_TIP = "暂未搜到此资源";
    /**
     * Serves both as the label of the first filter chip and as the filter value meaning no netdisk
     * filter; renderFiltered and addFilterChip compare against it.
     */
    private static final String FILTER_ALL = "全部";

    /**
     * Callback used by the built-in searchers, which may invoke it from pool threads;
     * runBuiltinSearch, searchAllSources and searchIn adapt it to and from PluginSink.
     */
    private interface SearchSink {
        void onProgress(String message);
        void onItem(Item item);
    }

    /**
     * Matches a whole share link on one of the listed hosts, with an optional s/ or #/share/
     * segment, an id of letters, digits, underscores or dashes, and an optional query string that
     * ends at whitespace, a quote or an angle bracket.
     */
    private static final Pattern SHARE_ANY = Pattern.compile(
            "(https?://(?:pan\\.quark\\.cn|pan\\.baidu\\.com|yun\\.baidu\\.com|(?:www\\.)?(?:alipan|aliyundrive)\\.com|pan\\.xunlei\\.com|drive\\.uc\\.cn|(?:www\\.)?guangyapan\\.com)/(?:s/|#/share/)?[a-zA-Z0-9_-]+(?:\\?[^\\s\"'<>]*)?)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Immutable result row. Null fields become empty strings, and the netdisk label is normalized
     * with the URL as fallback, so filters and colors see a consistent name.
     */
    public static final class Item {
        public final String source;
        public final String title;
        public final String url;
        public final String netdisk;

        public Item(String source, String title, String url, String netdisk) {
            this.source = source != null ? source : "";
            this.title = title != null ? title : "";
            this.url = url != null ? url : "";
            // Uses the already defaulted url, so a blank netdisk with a Baidu URL still gets the
            // Baidu label through guessNetdisk.
            this.netdisk = normalizeNetdiskName(netdisk, this.url);
        }

        /**
         * True if either the label or the lowercased URL points to Quark; the two tests are
         * independent, so a mislabelled item can still be caught by its URL.
         */
        public boolean isQuark() {
            String n = netdisk != null ? netdisk : "";
            String u = url != null ? url.toLowerCase() : "";
            return n.contains("夸克") || u.contains("pan.quark.cn") || u.contains("quark.cn/s/");
        }

        public boolean isBaidu() {
            String n = netdisk != null ? netdisk : "";
            String u = url != null ? url.toLowerCase() : "";
            return n.contains("百度") || u.contains("pan.baidu.com") || u.contains("yun.baidu.com");
        }

        public boolean isAli() {
            String n = netdisk != null ? netdisk : "";
            String u = url != null ? url.toLowerCase() : "";
            return n.contains("阿里") || u.contains("alipan.com") || u.contains("aliyundrive.com");
        }

        public boolean isGuangya() {
            String n = netdisk != null ? netdisk : "";
            String u = url != null ? url.toLowerCase() : "";
            return n.contains("光鸭") || u.contains("guangyapan.com");
        }

        /**
         * Only these four kinds have a checker in checkShareStatus; enqueueLiveShareCheck skips
         * every other item, so those cards never get a check state.
         */
        public boolean isCheckable() {
            return isQuark() || isBaidu() || isAli() || isGuangya();
        }
    }

    /**
     * Status code and body text returned by the HTTP helpers; the body is an empty string when no
     * response stream could be opened.
     */
    private static final class HttpResult {
        final int code;
        final String body;

        HttpResult(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Captures the letters and digits after s/ in a Quark link; extractQuarkPwdId falls back to a
     * looser pattern when this one fails.
     */
    private static final Pattern QUARK_PWD =
            Pattern.compile("pan\\.quark\\.cn/s/([a-zA-Z0-9]+)", Pattern.CASE_INSENSITIVE);

    /** 校验状态：仅明确失效展示为红色；网络失败/未识别为未确认。 */
    private static final int CHECK_UNKNOWN = 0;
    /**
     * These values are stored in checkStates; checkRank puts OK first, UNKNOWN and FAIL together
     * in the middle, and DEAD last, and bindItem dims FAIL and DEAD cards.
     */
    private static final int CHECK_OK = 1;
    private static final int CHECK_DEAD = 2;
    private static final int CHECK_FAIL = 3;

    private PanSouSearch() {
    }

    /**
     * Shows a keyword dialog on the given activity. A non-empty entry closes the dialog and shows
     * a toast pointing to the home page; no search is started from here. Returns at once for a
     * null or finishing activity.
     */
    public static void promptAndOpen(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Screen density, passed to dp for every size in the dialog.
        final float dp = activity.getResources().getDisplayMetrics().density;
        final EditText input = new EditText(activity);
        input.setHint("输入影片名关键词");
        input.setSingleLine(true);
        input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0x88B0BEC5);
        input.setBackgroundColor(0xFF243447);
        input.setPadding(dp(dp, 12), dp(dp, 10), dp(dp, 12), dp(dp, 10));

        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(dp, 18), dp(dp, 8), dp(dp, 18), 0);
        wrap.addView(input, new LinearLayout.LayoutParams(-1, -2));

        // Both buttons get null listeners here; the positive button's real listener is set once
        // the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("乐网盘搜")
                .setMessage("公开网盘分享检索")
                .setView(wrap)
                .setNegativeButton("取消", null)
                .setPositiveButton("搜索", null)
                .create();
        // The positive button only exists after show, and a listener set on the builder would
        // close the dialog on every click; setting it here lets an empty query keep the dialog
        // open with a toast.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trimmed so that input of only spaces counts as empty.
                        String query = input.getText() != null ? input.getText().toString().trim() : "";
                        if (query.length() == 0) {
                            Toast.makeText(activity, "请输入搜索关键词", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        dialog.dismiss();
                        Toast.makeText(activity, "请在主页输入关键词搜索", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        dialog.show();
        input.requestFocus();
        // Asks for the soft keyboard 120 ms after the dialog is shown rather than at once; any
        // failure of the request is ignored.
        UI.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm =
                            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                } catch (Throwable ignored) {
                }
            }
        }, 120);
    }

    /**
     * Shows a toast pointing to the home page search and returns.
     */
    public static void open(Activity activity, String keyword) {
        Toast.makeText(activity, "请在主页搜索", Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the stored source preference, falling back to the kuakeku key when activity is null,
     * although the four-argument overload then returns without doing anything.
     */
    public static void searchIn(final Activity activity, final LinearLayout holder, final String keyword) {
        String activeSource = activity != null ? PanSouPrefs.getSource(activity) : "kuakeku";
        searchIn(activity, holder, keyword, activeSource);
    }

    /**
     * Rebuilds holder as a results panel and runs one search for keyword on sourceKey, or on every
     * source when the normalized key is "all". Returns early without touching the panel when
     * activity or holder is null or the trimmed keyword is empty. All view work runs on the main
     * thread; network work runs on a new thread and on a four-thread check pool that is shut down
     * when the search ends.
     */
    public static void searchIn(final Activity activity, final LinearLayout holder,
                                final String keyword, final String sourceKey) {
        if (activity == null || holder == null) {
            return;
        }
        final String query = keyword != null ? keyword.trim() : "";
        if (query.length() == 0) {
            Toast.makeText(activity, "请先输入搜索关键词", Toast.LENGTH_SHORT).show();
            return;
        }

        // The normalized key is used for the labels, the sequence number and the dispatch below,
        // so all three agree even if sourceKey came in a variant form.
        final String source = PanSouPrefs.normalizeSource(sourceKey);
        final float dp = activity.getResources().getDisplayMetrics().density;

        // Any earlier panel content is dropped; an earlier search still running for the same
        // source is cut off by the new sequence number taken below.
        holder.removeAllViews();
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setPadding(0, dp(dp, 8), 0, 0);

        LinearLayout statusBar = new LinearLayout(activity);
        statusBar.setOrientation(LinearLayout.HORIZONTAL);
        statusBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView srcHint = new TextView(activity);
        srcHint.setText("关键词「" + query + "」· " + PanSouPrefs.label(source)
                + " · " + SourcePluginManager.statusText());
        srcHint.setTextColor(0xAAB0BEC5);
        srcHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        srcHint.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        statusBar.addView(srcHint);
        holder.addView(statusBar);

        // Spinner and status text for the running search; the spinner is hidden by the final post
        // whether the search succeeded, failed or found nothing.
        LinearLayout loadingRow = new LinearLayout(activity);
        loadingRow.setOrientation(LinearLayout.HORIZONTAL);
        loadingRow.setGravity(Gravity.CENTER_VERTICAL);
        loadingRow.setPadding(0, dp(dp, 8), 0, dp(dp, 6));
        final ProgressBar spinner = new ProgressBar(activity);
        int spSize = dp(dp, 18);
        loadingRow.addView(spinner, new LinearLayout.LayoutParams(spSize, spSize));
        // Its tag is set to "busy" while the search runs; renderFiltered and refreshLiveStatus
        // read that tag to decide who owns the status text.
        final TextView statusTv = new TextView(activity);
        statusTv.setText("正在搜索（" + PanSouPrefs.label(source) + "）…");
        statusTv.setTextColor(0xCCFFFFFF);
        statusTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusTv.setPadding(dp(dp, 8), 0, 0, 0);
        loadingRow.addView(statusTv);
        holder.addView(loadingRow);

        // Hidden until buildFilterBar runs for the first item, and hidden again when the search
        // ends with no items or with an error.
        final HorizontalScrollView filterScroll = new HorizontalScrollView(activity);
        filterScroll.setHorizontalScrollBarEnabled(false);
        filterScroll.setVisibility(View.GONE);
        final LinearLayout filterBar = new LinearLayout(activity);
        filterBar.setOrientation(LinearLayout.HORIZONTAL);
        filterBar.setGravity(Gravity.CENTER_VERTICAL);
        filterBar.setPadding(0, 0, 0, dp(dp, 8));
        filterScroll.addView(filterBar);
        holder.addView(filterScroll, new LinearLayout.LayoutParams(-1, -2));

        // The results list sits in a weighted ScrollView that fills the rest of the holder;
        // renderFiltered finds this ScrollView as the list's parent to keep the scroll position
        // across re-renders.
        final ScrollView scroll = new ScrollView(activity);
        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new ViewGroup.LayoutParams(-1, -2));
        holder.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        // One-element arrays act as mutable cells that the anonymous runnables and chip listeners
        // can share; they are read and written only on the main thread.
        final List<Item>[] allHolder = new List[]{null};
        final String[] netdiskFilter = new String[]{FILTER_ALL};
        final String[] dataSourceFilter = new String[]{""};
        // Check state per URL. Pool threads write it and the main thread reads it, so every access
        // synchronizes on the map itself.
        final Map<String, Integer> checkStates = new LinkedHashMap<String, Integer>();
        final boolean[] detecting = new boolean[]{false};
        // Throttle state for scheduleListRender: the uptime of the last render and whether a
        // render is already posted.
        final long[] lastListRenderMs = new long[]{0L};
        final boolean[] listRenderQueued = new boolean[]{false};

        // Taking the number here, before any worker starts, means a later searchIn on the same key
        // makes every runnable of this call return early.
        final int searchSeq = nextSearchSeq(source);
        final boolean allSearch = "all".equals(source);
        // URLs whose check is queued or running; it is a concurrent set because pool threads
        // remove entries while the main thread adds them and reads its size.
        final Set<String> liveCheckQueued = Collections.newSetFromMap(
                new ConcurrentHashMap<String, Boolean>());
        final ExecutorService liveCheckPool = Executors.newFixedThreadPool(4);
        // Tallies of finished checks, incremented together under the lock of liveDone and shown by
        // refreshLiveStatus.
        final int[] liveOk = new int[]{0};
        final int[] liveDead = new int[]{0};
        final int[] liveFail = new int[]{0};
        final int[] liveDone = new int[]{0};
        // Writes a live summary of shown items, valid, dead, unconfirmed and still checking. It
        // does nothing once the busy tag is cleared, so after the search ends renderFiltered's
        // status text is not overwritten.
        final Runnable refreshLiveStatus = new Runnable() {
            @Override public void run() {
                if (activity.isFinishing() || !isSearchCurrent(source, searchSeq)) {
                    return;
                }
                if (!"busy".equals(statusTv.getTag())) {
                    return;
                }
                List<Item> alive = allHolder[0];
                int shown = alive != null ? alive.size() : 0;
                int queued = liveCheckQueued.size();
                statusTv.setText("已出 " + shown + " 条 · 有效 " + liveOk[0]
                        + " · 失效 " + liveDead[0]
                        + (liveFail[0] > 0 ? " · 未确认 " + liveFail[0] : "")
                        + (queued > 0 ? " · 检测中 " + queued : ""));
            }
        };
        // Clears the queued flag and stamps the time before the stale-search check, so
        // scheduleListRender can queue again even when this run does nothing; sorting right before
        // rendering puts newly checked items in place.
        final Runnable listRenderTask = new Runnable() {
            @Override public void run() {
                listRenderQueued[0] = false;
                lastListRenderMs[0] = SystemClock.uptimeMillis();
                if (activity.isFinishing() || !isSearchCurrent(source, searchSeq)) {
                    return;
                }
                sortAllByCheck(allHolder[0], checkStates);
                renderFiltered(activity, dp, list, allHolder[0], netdiskFilter[0],
                        dataSourceFilter[0], statusTv, checkStates);
            }
        };

        // Kept in holder's tag so filterAllPanelBySource can later re-filter the same live list
        // and check states without a new search.
        PanelSession session = new PanelSession();
        session.activity = activity;
        session.density = dp;
        session.list = list;
        session.statusTv = statusTv;
        session.allHolder = allHolder;
        session.netdiskFilter = netdiskFilter;
        session.dataSourceFilter = dataSourceFilter;
        session.checkStates = checkStates;
        session.allSearch = allSearch;
        holder.setTag(session);

        // The search itself runs off the main thread; everything it reports comes back through UI
        // posts.
        new Thread(new Runnable() {
            @Override public void run() {
                String failReason = null;
                try {
                    // Posted before the search starts, so it is queued ahead of every item post
                    // made later by this or any other thread; the first onItem run on the main
                    // thread therefore sees a fresh list, the all filter and the busy tag.
                    UI.post(new Runnable() {
                        @Override public void run() {
                            allHolder[0] = new ArrayList<Item>();
                            netdiskFilter[0] = FILTER_ALL;
                            statusTv.setTag("busy");
                        }
                    });

                    // Forces the filter bar to be built for the first item, after which it is
                    // rebuilt only when needsFilterRebuild sees a change in netdisk names.
                    final boolean[] filterReady = new boolean[]{false};
                    final SearchSink sink = new SearchSink() {
                        @Override public void onProgress(final String message) {
                            UI.post(new Runnable() {
                                @Override public void run() {
                                    if (activity.isFinishing() || !isSearchCurrent(source, searchSeq)) {
                                        return;
                                    }
                                    // Once any check has started or finished, the live tally
                                    // replaces the searcher's own progress message.
                                    boolean liveStats = liveDone[0] > 0 || liveCheckQueued.size() > 0;
                                    if (liveStats) {
                                        refreshLiveStatus.run();
                                    } else {
                                        statusTv.setText(message);
                                    }
                                }
                            });
                        }

                        // Items without a URL are dropped before posting, as the URL is the key
                        // for deduplication and for check state.
                        @Override public void onItem(final Item item) {
                            if (item == null || item.url == null || item.url.length() == 0) {
                                return;
                            }
                            UI.post(new Runnable() {
                                @Override public void run() {
                                    if (activity.isFinishing() || !isSearchCurrent(source, searchSeq)) {
                                        return;
                                    }
                                    if (allHolder[0] == null) {
                                        allHolder[0] = new ArrayList<Item>();
                                    }
                                    // Linear scan by exact URL; the first copy to arrive wins even
                                    // when different sources report the same link.
                                    for (int i = 0; i < allHolder[0].size(); i++) {
                                        if (item.url.equals(allHolder[0].get(i).url)) {
                                            return;
                                        }
                                    }
                                    allHolder[0].add(item);
                                    // Rebuilds when the set or order of netdisk names differs from
                                    // the chips; for example, the first Baidu item after only
                                    // Quark items adds a Baidu chip.
                                    if (!filterReady[0] || needsFilterRebuild(filterBar, allHolder[0])) {
                                        buildFilterBar(activity, dp, filterBar, filterScroll,
                                                allHolder[0], netdiskFilter, dataSourceFilter,
                                                statusTv, list, allHolder, checkStates);
                                        filterReady[0] = true;
                                    }
                                    // Throttled rather than immediate, so a burst of items costs
                                    // at most one full re-render every 420 ms.
                                    scheduleListRender(listRenderTask, listRenderQueued,
                                            lastListRenderMs, false);
                                    enqueueLiveShareCheck(activity, source, searchSeq, item,
                                            detecting, checkStates, liveCheckQueued, liveCheckPool,
                                            liveOk, liveDead, liveFail, liveDone, listRenderTask,
                                            listRenderQueued, lastListRenderMs, refreshLiveStatus);
                                }
                            });
                        }
                    };

                    // Wraps PluginItem into Item, so plugin results also pass through the Item
                    // constructor's netdisk normalization before reaching the shared sink.
                    PluginSink pluginSink = new PluginSink() {
                        @Override
                        public void onProgress(String message) {
                            sink.onProgress(message);
                        }

                        @Override
                        public void onItem(PluginItem item) {
                            if (item == null) {
                                return;
                            }
                            sink.onItem(new Item(item.source, item.title, item.url, item.netdisk));
                        }
                    };
                    // The "all" key runs searchAll; any other normalized key is passed to search
                    // as it is.
                    if ("all".equals(source)) {
                        SourcePluginManager.searchAll(query, pluginSink);
                    } else {
                        SourcePluginManager.search(source, query, pluginSink);
                    }
                } catch (Exception e) {
                    failReason = e.getMessage() != null ? e.getMessage() : String.valueOf(e);
                }
                final String finalFail = failReason;
                UI.post(new Runnable() {
                    @Override public void run() {
                        // A superseded or closed search only stops its pending checks and leaves
                        // the panel to the newer search.
                        if (activity.isFinishing() || !isSearchCurrent(source, searchSeq)) {
                            liveCheckPool.shutdownNow();
                            return;
                        }
                        spinner.setVisibility(View.GONE);
                        // A throttled render still pending would redraw the list after the final
                        // render, so it is cancelled along with its queued flag.
                        UI.removeCallbacks(listRenderTask);
                        listRenderQueued[0] = false;
                        statusTv.setTag(null);
                        // On failure the partial list is replaced by the error line and pending
                        // checks are stopped.
                        if (finalFail != null) {
                            liveCheckPool.shutdownNow();
                            statusTv.setText("搜索失败");
                            filterScroll.setVisibility(View.GONE);
                            list.removeAllViews();
                            list.addView(emptyLine(activity, dp, safeUserError(finalFail)));
                            return;
                        }
                        // No items at all: pending checks are stopped and the empty tip is shown.
                        List<Item> all = allHolder[0];
                        if (all == null || all.isEmpty()) {
                            liveCheckPool.shutdownNow();
                            statusTv.setText("0 条");
                            filterScroll.setVisibility(View.GONE);
                            list.removeAllViews();
                            list.addView(emptyLine(activity, dp, EMPTY_TIP));
                            return;
                        }
                        // Final pass: the filter bar is rebuilt with the current selection, the
                        // list is sorted by check state and drawn once more with the busy tag
                        // already cleared, so renderFiltered now sets the status text.
                        buildFilterBar(activity, dp, filterBar, filterScroll, all,
                                netdiskFilter, dataSourceFilter, statusTv, list,
                                allHolder, checkStates);
                        sortAllByCheck(all, checkStates);
                        renderFiltered(activity, dp, list, all, netdiskFilter[0],
                                dataSourceFilter[0], statusTv, checkStates);
                        // Overrides the count just written while checks are still outstanding;
                        // each later check result triggers a render that writes the status again.
                        if (liveCheckQueued.size() > 0) {
                            statusTv.setText("共 " + all.size() + " 条 · 后台继续检测 "
                                    + liveCheckQueued.size() + "…");
                        }
                        // shutdown, not shutdownNow: checks already queued still run and post
                        // their results, but enqueueLiveShareCheck refuses new ones because
                        // isShutdown is now true.
                        liveCheckPool.shutdown();
                    }
                });
            }
        }, "pansou-search").start();
    }

    /**
     * Starts at 1 for an unseen key and shares one counter for a null key. The get and put are
     * separate steps, so the method relies on being called from one thread at a time, as searchIn
     * does on the main thread.
     */
    private static int nextSearchSeq(String sourceKey) {
        String k = sourceKey != null ? sourceKey : "default";
        Integer cur = SEARCH_SEQ.get(k);
        int next = (cur != null ? cur : 0) + 1;
        SEARCH_SEQ.put(k, next);
        return next;
    }

    /**
     * False when the key has no number yet or a newer search has taken a larger one.
     */
    private static boolean isSearchCurrent(String sourceKey, int searchSeq) {
        String k = sourceKey != null ? sourceKey : "default";
        Integer cur = SEARCH_SEQ.get(k);
        return cur != null && cur.intValue() == searchSeq;
    }

    /** 后台检测单条分享的有效性，结果写入 checkStates 并刷新列表。 */
    private static void enqueueLiveShareCheck(final Activity activity, final String source,
                                              final int searchSeq, final Item item,
                                              boolean[] detecting, Map<String, Integer> checkStates,
                                              Set<String> liveCheckQueued, ExecutorService liveCheckPool,
                                              int[] liveOk, int[] liveDead, int[] liveFail,
                                              int[] liveDone, final Runnable listRenderTask,
                                              final boolean[] listRenderQueued,
                                              final long[] lastListRenderMs,
                                              final Runnable refreshLiveStatus) {
        // Items without a checker or without a URL get no check and keep the unknown state.
        if (item == null || !item.isCheckable() || item.url == null || item.url.length() == 0) {
            return;
        }
        if (detecting != null && detecting[0]) {
            return;
        }
        // Once the search has ended and the pool is shut down, no new check is started.
        if (liveCheckPool == null || liveCheckPool.isShutdown()) {
            return;
        }
        // A URL that already has a result is not checked again, for example when a filter
        // re-render or a duplicate item reaches this method.
        synchronized (checkStates) {
            if (checkStates.containsKey(item.url)) {
                return;
            }
        }
        // The set's add returns false for a URL already queued or running, so one URL never has
        // two checks at once.
        if (!liveCheckQueued.add(item.url)) {
            return;
        }
        final String url = item.url;
        try {
            liveCheckPool.execute(new Runnable() {
                @Override public void run() {
                    // A FAIL result is retried once; OK and DEAD are taken as final, and an
                    // exception from either attempt leaves FAIL.
                    int status = CHECK_FAIL;
                    try {
                        status = checkShareStatus(item);
                        if (status == CHECK_FAIL) {
                            status = checkShareStatus(item);
                        }
                    } catch (Exception ignored) {
                    }
                    synchronized (checkStates) {
                        checkStates.put(url, status);
                    }
                    // Each finished check adds one to liveDone and one to exactly one of the OK,
                    // dead or unconfirmed tallies.
                    synchronized (liveDone) {
                        liveDone[0]++;
                        if (status == CHECK_OK) {
                            liveOk[0]++;
                        } else if (status == CHECK_DEAD) {
                            liveDead[0]++;
                        } else {
                            liveFail[0]++;
                        }
                    }
                    // Removed before the UI post so the posted refresh counts this URL as done
                    // rather than still checking.
                    liveCheckQueued.remove(url);
                    UI.post(new Runnable() {
                        @Override public void run() {
                            if (activity.isFinishing() || !isSearchCurrent(source, searchSeq)) {
                                return;
                            }
                            refreshLiveStatus.run();
                            // When this was the last outstanding check of a finished search the
                            // render is forced, so the final order appears at once instead of
                            // after the throttle delay.
                            boolean idle = liveCheckQueued.isEmpty() && liveCheckPool.isShutdown();
                            scheduleListRender(listRenderTask, listRenderQueued,
                                    lastListRenderMs, idle);
                        }
                    });
                }
            });
        } catch (Exception ignored) {
            // execute can reject the task if the pool was shut down after the isShutdown test; the
            // URL is then unmarked so the checking count stays right.
            liveCheckQueued.remove(url);
        }
    }

    /**
     * Runs one built-in searcher for sourceKey and converts its items to PluginItem for sink; an
     * unknown key, including null, falls through to the kuakeku searcher. Exceptions from the
     * searcher propagate to the caller.
     */
    public static void runBuiltinSearch(String sourceKey, String query, PluginSink sink) throws Exception {
        SearchSink wrapper = new SearchSink() {
            @Override
            public void onProgress(String message) {
                if (sink != null) {
                    sink.onProgress(message);
                }
            }

            @Override
            public void onItem(Item item) {
                if (sink == null || item == null) {
                    return;
                }
                sink.onItem(new PluginItem(item.source, item.title, item.url, item.netdisk));
            }
        };
        if ("wangpansou".equals(sourceKey)) {
            searchWangpansou(query, wrapper);
        } else if ("wpan".equals(sourceKey)) {
            searchWpan(query, wrapper);
        } else if ("zhisou".equals(sourceKey)) {
            searchZhisou(query, wrapper);
        } else if ("sosop".equals(sourceKey)) {
            searchSosop(query, wrapper);
        } else {
            searchKuakeku(query, wrapper);
        }
    }

    /**
     * Runs every key from PanSouPrefs.singleSources at the same time and blocks until all have
     * finished. Progress and items from all threads go straight to sink, so sink must accept calls
     * from several threads at once.
     */
    public static void searchAllSources(final String query, final PluginSink sink) throws Exception {
        final String[] sources = PanSouPrefs.singleSources();
        // One thread per source, so no searcher waits for another.
        ExecutorService pool = Executors.newFixedThreadPool(sources.length);
        final CountDownLatch latch = new CountDownLatch(sources.length);
        final AtomicInteger done = new AtomicInteger(0);
        if (sink != null) {
            sink.onProgress("全源并行搜索中…");
        }
        for (int i = 0; i < sources.length; i++) {
            final String key = sources[i];
            pool.execute(new Runnable() {
                @Override public void run() {
                    // Each item's source is replaced by this label, which filterAllPanelBySource
                    // later matches after converting its key the same way.
                    final String label = PanSouPrefs.label(key);
                    try {
                        SearchSink part = new SearchSink() {
                            @Override public void onProgress(String message) {
                                if (sink != null) {
                                    sink.onProgress(label + "：" + (message != null ? message : ""));
                                }
                            }

                            @Override public void onItem(Item item) {
                                if (sink == null || item == null) {
                                    return;
                                }
                                sink.onItem(new PluginItem(label, item.title, item.url, item.netdisk));
                            }
                        };
                        if ("wangpansou".equals(key)) {
                            searchWangpansou(query, part);
                        } else if ("wpan".equals(key)) {
                            searchWpan(query, part);
                        } else if ("zhisou".equals(key)) {
                            searchZhisou(query, part);
                        } else if ("sosop".equals(key)) {
                            searchSosop(query, part);
                        } else {
                            searchKuakeku(query, part);
                        }
                    } catch (Exception e) {
                        if (sink != null) {
                            String m = e.getMessage() != null ? e.getMessage() : "失败";
                            sink.onProgress(label + "：" + m);
                        }
                    } finally {
                        int d = done.incrementAndGet();
                        if (sink != null) {
                            sink.onProgress("全源进度 " + d + "/" + sources.length);
                        }
                        latch.countDown();
                    }
                }
            });
        }
        try {
            // An interrupt here propagates out of the method after the finally block has
            // interrupted the remaining workers.
            latch.await();
        } finally {
            pool.shutdownNow();
        }
        if (sink != null) {
            sink.onProgress("全源搜索完成");
        }
    }

    /** 全源面板：用「来源」筛选在已抓结果中筛选，不重新联网。 */
    public static boolean filterAllPanelBySource(LinearLayout holder, String sourceLabel) {
        // Returns false, leaving the panel untouched, when holder carries no session or the
        // session is not from an all-source search.
        if (holder == null) {
            return false;
        }
        Object tag = holder.getTag();
        if (!(tag instanceof PanelSession)) {
            return false;
        }
        PanelSession s = (PanelSession) tag;
        if (!s.allSearch || s.allHolder == null || s.list == null) {
            return false;
        }
        // A null, empty or "all" key clears the source filter; any other key is turned into the
        // same label searchAllSources puts on Item.source.
        String label = sourceLabel != null && sourceLabel.length() > 0
                && !"all".equals(sourceLabel)
                ? PanSouPrefs.label(sourceLabel) : "";
        if (s.dataSourceFilter != null) {
            s.dataSourceFilter[0] = label;
        }
        // Keeps the netdisk chip selection the user already made, so the two filters combine.
        String nf = s.netdiskFilter != null ? s.netdiskFilter[0] : FILTER_ALL;
        renderFiltered(s.activity, s.density, s.list, s.allHolder[0], nf, label, s.statusTv, s.checkStates);
        return true;
    }

    /**
     * Holds the very arrays and map the running search updates, so filtering through it always
     * sees the latest items and check states.
     */
    private static final class PanelSession {
        Activity activity;
        float density;
        LinearLayout list;
        TextView statusTv;
        List<Item>[] allHolder;
        String[] netdiskFilter;
        String[] dataSourceFilter;
        Map<String, Integer> checkStates;
        boolean allSearch;
    }

    /**
     * Posts task at most once per 420 ms unless force is set. Example: last render at uptime 1000
     * ms and a call at 1100 ms gives a delay of 320 ms; a call at 1500 ms gives a negative delay
     * and posts at once. With lastMs still 0 the first render normally posts at once.
     */
    private static void scheduleListRender(Runnable task, boolean[] queued,
                                           long[] lastMs, boolean force) {
        if (task == null || queued == null || lastMs == null) {
            return;
        }
        long interval = 420L;
        // Forced: any pending copy is removed first so the task runs now and only once.
        if (force) {
            UI.removeCallbacks(task);
            queued[0] = false;
            UI.post(task);
            return;
        }
        // A render is already pending and will pick up this change too.
        if (queued[0]) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - lastMs[0];
        long delay = interval - elapsed;
        queued[0] = true;
        if (delay <= 0) {
            UI.post(task);
        } else {
            UI.postDelayed(task, delay);
        }
    }

    /**
     * True when the bar is empty, when its chip count is not one plus the number of netdisk names,
     * or when any chip after the leading all chip differs in text or order from
     * collectNetdiskNames.
     */
    private static boolean needsFilterRebuild(LinearLayout filterBar, List<Item> all) {
        if (filterBar == null || filterBar.getChildCount() == 0) {
            return true;
        }
        List<String> names = collectNetdiskNames(all);
        if (filterBar.getChildCount() != names.size() + 1) {
            return true;
        }
        for (int i = 0; i < names.size(); i++) {
            View chip = filterBar.getChildAt(i + 1);
            if (!(chip instanceof TextView)) {
                return true;
            }
            String cur = ((TextView) chip).getText().toString();
            if (!names.get(i).equals(cur)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reorders the shared list in place by checkRank. Collections.sort is stable, so items of
     * equal rank keep their arrival order.
     */
    private static void sortAllByCheck(List<Item> all, final Map<String, Integer> checkStates) {
        if (all == null || all.size() < 2) {
            return;
        }
        // The lock is held for the whole sort, as pool threads store results under the same lock.
        final Map<String, Integer> states = checkStates != null ? checkStates : new LinkedHashMap<String, Integer>();
        // Held for the whole sort, as pool threads store results under the same lock.
        synchronized (states) {
            Collections.sort(all, new Comparator<Item>() {
                @Override public int compare(Item a, Item b) {
                    return Integer.compare(checkRank(a, states), checkRank(b, states));
                }
            });
        }
    }

    /**
     * Smaller ranks sort first: 0 for OK, 1 for no result or FAIL, 2 for DEAD, and 9 for a null
     * item so it goes last. An unexpected stored value is ranked like unknown.
     */
    private static int checkRank(Item item, Map<String, Integer> checkStates) {
        if (item == null) {
            return 9;
        }
        Integer st = checkStates.get(item.url);
        int s = st != null ? st : CHECK_UNKNOWN;
        if (s == CHECK_OK) {
            return 0;
        }
        if (s == CHECK_UNKNOWN || s == CHECK_FAIL) {
            return 1;
        }
        if (s == CHECK_DEAD) {
            return 2;
        }
        return 1;
    }

    /**
     * The chip of the current netdiskFilter is drawn selected at every rebuild. names is captured
     * for the chip listeners.
     */
    private static void buildFilterBar(final Activity activity, final float dp,
                                       final LinearLayout bar,
                                       final HorizontalScrollView filterScroll,
                                       List<Item> all,
                                       final String[] netdiskFilter,
                                       final String[] dataSourceFilter,
                                       final TextView statusTv,
                                       final LinearLayout list,
                                       final List<Item>[] allHolder,
                                       final Map<String, Integer> checkStates) {
        // Clears and redraws every chip from the current list and makes the bar visible. The names
        // list is captured by the listeners, so chips built here act on this set of names until
        // the next rebuild.
        bar.removeAllViews();
        final List<String> names = collectNetdiskNames(all);
        filterScroll.setVisibility(View.VISIBLE);
        // Each chip click stores its name as the filter, redraws the chips through
        // refreshFilterChips and re-renders the list with the current source filter.
        addFilterChip(activity, dp, bar, FILTER_ALL, FILTER_ALL.equals(netdiskFilter[0]), new View.OnClickListener() {
            @Override public void onClick(View v) {
                netdiskFilter[0] = FILTER_ALL;
                refreshFilterChips(activity, dp, bar, names, FILTER_ALL, netdiskFilter,
                        dataSourceFilter, statusTv, list, allHolder, checkStates);
                renderFiltered(activity, dp, list, allHolder[0], FILTER_ALL,
                        dataSourceFilter[0], statusTv, checkStates);
            }
        });
        for (int i = 0; i < names.size(); i++) {
            final String name = names.get(i);
            addFilterChip(activity, dp, bar, name, name.equals(netdiskFilter[0]), new View.OnClickListener() {
                @Override public void onClick(View v) {
                    netdiskFilter[0] = name;
                    refreshFilterChips(activity, dp, bar, names, name, netdiskFilter,
                            dataSourceFilter, statusTv, list, allHolder, checkStates);
                    renderFiltered(activity, dp, list, allHolder[0], name,
                            dataSourceFilter[0], statusTv, checkStates);
                }
            });
        }
    }

    /**
     * Redraws the chips with current drawn as selected, using the captured names from the last
     * buildFilterBar rather than the live list, so new netdisk names appear only after the next
     * rebuild.
     */
    private static void refreshFilterChips(final Activity activity, final float dp,
                                           final LinearLayout bar, List<String> names,
                                           String current,
                                           final String[] netdiskFilter,
                                           final String[] dataSourceFilter,
                                           final TextView statusTv,
                                           final LinearLayout list,
                                           final List<Item>[] allHolder,
                                           final Map<String, Integer> checkStates) {
        bar.removeAllViews();
        addFilterChip(activity, dp, bar, FILTER_ALL, FILTER_ALL.equals(current),
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        netdiskFilter[0] = FILTER_ALL;
                        refreshFilterChips(activity, dp, bar, names, FILTER_ALL, netdiskFilter,
                                dataSourceFilter, statusTv, list, allHolder, checkStates);
                        renderFiltered(activity, dp, list, allHolder[0], FILTER_ALL,
                                dataSourceFilter[0], statusTv, checkStates);
                    }
                });
        for (int i = 0; i < names.size(); i++) {
            final String name = names.get(i);
            addFilterChip(activity, dp, bar, name, name.equals(current),
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            netdiskFilter[0] = name;
                            refreshFilterChips(activity, dp, bar, names, name, netdiskFilter,
                                    dataSourceFilter, statusTv, list, allHolder, checkStates);
                            renderFiltered(activity, dp, list, allHolder[0], name,
                                    dataSourceFilter[0], statusTv, checkStates);
                        }
                    });
        }
    }

    /**
     * A selected chip is filled with orange for the all chip or with netdiskColor of its label; an
     * unselected one gets a faint fill and outline.
     */
    private static void addFilterChip(Activity activity, float dp, LinearLayout parent,
                                      String label, boolean selected, View.OnClickListener listener) {
        TextView chip = new TextView(activity);
        chip.setText(label);
        chip.setTextColor(selected ? 0xFFFFFFFF : 0xCCB0BEC5);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        chip.setPadding(dp(dp, 10), dp(dp, 5), dp(dp, 10), dp(dp, 5));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(dp, 14));
        // The rounded corners use the same dp conversion as the padding.
        if (selected) {
            bg.setColor(FILTER_ALL.equals(label) ? 0xFFE67E22 : netdiskColor(label));
        } else {
            bg.setColor(0x22FFFFFF);
            bg.setStroke(dp(dp, 1), 0x44FFFFFF);
        }
        chip.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(dp, 6);
        chip.setOnClickListener(listener);
        parent.addView(chip, lp);
    }

    /**
     * Returns distinct netdisk names in the order they first appear in the list; an item without a
     * name is listed under a fixed fallback label.
     */
    private static List<String> collectNetdiskNames(List<Item> all) {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<String, Integer>();
        if (all != null) {
            for (int i = 0; i < all.size(); i++) {
                Item it = all.get(i);
                String name = it.netdisk != null && it.netdisk.length() > 0 ? it.netdisk : "其他";
                Integer c = counts.get(name);
                counts.put(name, (c != null ? c : 0) + 1);
            }
        }
        return new ArrayList<String>(counts.keySet());
    }

    /**
     * Redraws list from all, keeping items whose source equals the source filter (when one is set)
     * and whose netdisk equals filter (unless it is the all value), and writes a count to statusTv
     * unless the search is still busy.
     */
    private static void renderFiltered(Activity activity, float dp, LinearLayout list,
                                       List<Item> all, String filter,
                                       String dataSourceFilter,
                                       TextView statusTv,
                                       Map<String, Integer> checkStates) {
        // The ScrollView is the list's direct parent; its offset is saved before the rows are
        // removed.
        ScrollView scroller = null;
        ViewParent parent = list != null ? list.getParent() : null;
        if (parent instanceof ScrollView) {
            scroller = (ScrollView) parent;
        }
        int scrollY = scroller != null ? scroller.getScrollY() : 0;

        list.removeAllViews();
        if (all == null || all.isEmpty()) {
            if (shouldUpdateStatus(statusTv)) {
                statusTv.setText("0 条");
            }
            list.addView(emptyLine(activity, dp, EMPTY_TIP));
            return;
        }
        // An empty or blank source filter matches every item.
        String srcFilter = dataSourceFilter != null ? dataSourceFilter.trim() : "";
        int shown = 0;
        int dead = 0;
        for (int i = 0; i < all.size(); i++) {
            Item it = all.get(i);
            if (srcFilter.length() > 0 && !srcFilter.equals(it.source)) {
                continue;
            }
            // Exact match on the normalized label, the same text the chip shows.
            if (!FILTER_ALL.equals(filter) && !filter.equals(it.netdisk)) {
                continue;
            }
            // Spacer views go only between rows, never before the first one.
            if (shown > 0) {
                View gap = new View(activity);
                list.addView(gap, new LinearLayout.LayoutParams(-1, dp(dp, 6)));
            }
            // Items without a result render as unknown.
            int cs = CHECK_UNKNOWN;
            if (checkStates != null) {
                Integer st;
                synchronized (checkStates) {
                    st = checkStates.get(it.url);
                }
                if (st != null) {
                    cs = st;
                }
            }
            if (cs == CHECK_DEAD) {
                dead++;
            }
            list.addView(bindItem(activity, dp, it, cs));
            shown++;
        }
        // Nothing passed the filters: the status names the active filters and the empty tip is
        // shown.
        if (shown == 0) {
            if (shouldUpdateStatus(statusTv)) {
                String scope = srcFilter.length() > 0 ? srcFilter + " · " : "";
                statusTv.setText(scope + filter + " · 0 条");
            }
            list.addView(emptyLine(activity, dp, EMPTY_TIP));
        } else if (FILTER_ALL.equals(filter)) {
            if (shouldUpdateStatus(statusTv)) {
                String scope = srcFilter.length() > 0 ? srcFilter + " · " : "";
                statusTv.setText(scope + "共 " + shown + " 条第三方分享"
                        + (dead > 0 ? "（失效 " + dead + "）" : ""));
            }
        } else {
            if (shouldUpdateStatus(statusTv)) {
                String scope = srcFilter.length() > 0 ? srcFilter + " · " : "";
                statusTv.setText(scope + filter + " · " + shown + " 条"
                        + (dead > 0 ? "（失效 " + dead + "）" : ""));
            }
        }
        // The offset is restored in a post, after the new rows have been laid out; at offset 0
        // nothing is posted.
        if (scroller != null && scrollY > 0) {
            final ScrollView scroll = scroller;
            scroll.post(new Runnable() {
                @Override public void run() {
                    scroll.scrollTo(0, scrollY);
                }
            });
        }
    }

    /**
     * True unless the status view is tagged busy, so a running search keeps its own progress text
     * while the list re-renders.
     */
    private static boolean shouldUpdateStatus(TextView statusTv) {
        return statusTv == null || !"busy".equals(statusTv.getTag());
    }

    /**
     * 多平台分享校验：返回 CHECK_OK / CHECK_DEAD / CHECK_FAIL。
     * 仅「明确失效」返回 CHECK_DEAD；网络异常或无法识别返回 CHECK_FAIL。
     */
    public static int checkShareStatus(Item item) {
        // An item without a URL counts as dead, not as a network failure.
        if (item == null || item.url == null || item.url.length() == 0) {
            return CHECK_DEAD;
        }
        // Tried in this order and the first match decides; an item labelled Quark but carrying
        // another host's URL goes to the Quark check.
        if (item.isQuark()) {
            return checkQuarkShareStatus(item.url);
        }
        if (item.isBaidu()) {
            return checkBaiduShareStatus(item.url);
        }
        if (item.isAli()) {
            return checkAliShareStatus(item.url);
        }
        if (item.isGuangya()) {
            return checkGuangyaShareStatus(item.url);
        }
        return CHECK_FAIL;
    }

    /**
     * Asks Quark's share-token endpoint for the share id: a response with code 0 and a non-empty
     * stoken is OK, an empty body with HTTP 404 or an explicit dead message is DEAD, and anything
     * else, including network errors and unparsable JSON, is FAIL.
     */
    public static int checkQuarkShareStatus(String shareUrl) {
        try {
            String pwdId = extractQuarkPwdId(shareUrl);
            // No id means the text cannot be a Quark share, so it is marked dead without a
            // request.
            if (pwdId == null || pwdId.length() == 0) {
                return CHECK_DEAD;
            }
            String endpoint = "https://drive-pc.quark.cn/1/clouddrive/share/sharepage/token"
                    + "?pr=ucpro&fr=pc&uc_param_str=";
            HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");
            conn.setRequestProperty("Origin", "https://pan.quark.cn");
            conn.setRequestProperty("Referer", "https://pan.quark.cn/");
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                            + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");

            // Both extraction patterns yield only letters and digits, so the id can be
            // concatenated into the JSON without escaping.
            String payload = "{\"pwd_id\":\"" + pwdId + "\",\"passcode\":\"\"}";
            byte[] out = payload.getBytes(UTF8);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(out);
            } finally {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }

            int httpCode = conn.getResponseCode();
            String body = "";
            InputStream is = null;
            try {
                // Error statuses carry their JSON on the error stream, which is read so their
                // message can still be inspected.
                if (httpCode >= 200 && httpCode < 300) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
            } catch (Exception ignored) {
            }
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, UTF8));
                StringBuilder sb = new StringBuilder();
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    try {
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
                body = sb.toString();
            }
            conn.disconnect();

            if (body == null || body.length() == 0) {
                return httpCode == 404 ? CHECK_DEAD : CHECK_FAIL;
            }
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (Exception parseErr) {
                return CHECK_FAIL;
            }
            // -999 marks a missing code field, which keeps isExplicitShareDead's 404 rule from
            // firing on a body without a code.
            int code = json.has("code") ? json.optInt("code") : -999;
            String msg = json.optString("message", "");
            if (msg == null) {
                msg = "";
            }
            // Dead wording is tested before the success case, so a message saying the share
            // expired wins over any other field.
            if (isExplicitShareDead(msg, code, httpCode)) {
                return CHECK_DEAD;
            }
            if (code == 0) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    String stoken = data.optString("stoken", "");
                    if (stoken != null && stoken.length() > 0) {
                        return CHECK_OK;
                    }
                }
            }
            return CHECK_FAIL;
        } catch (Exception e) {
            return CHECK_FAIL;
        }
    }

    /**
     * Requests the share page and judges the final response: an error-page redirect, HTTP 404 or a
     * known removal phrase is DEAD, a 2xx page with share-data markers is OK, and everything else
     * is FAIL.
     */
    public static int checkBaiduShareStatus(String shareUrl) {
        try {
            String surl = extractBaiduSurl(shareUrl);
            if (surl == null || surl.length() == 0) {
                return CHECK_DEAD;
            }
            // The link is rebuilt from the extracted id, so any query string of the original URL
            // is not sent.
            String current = "https://pan.baidu.com/s/" + surl;
            String body = "";
            int finalCode = 0;
            // Redirects are followed by hand, at most six hops, so each Location can be tested for
            // Baidu's error page before it is requested.
            for (int hop = 0; hop < 6; hop++) {
                HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(18000);
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Accept", "text/html,application/json,*/*");
                conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
                conn.setRequestProperty("Referer", "https://pan.baidu.com/");
                conn.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                                + "Chrome/120.0.0.0 Mobile Safari/537.36");
                int code = conn.getResponseCode();
                String loc = conn.getHeaderField("Location");
                if (code >= 300 && code < 400 && loc != null && loc.length() > 0) {
                    // A relative Location is resolved against the URL that returned it.
                    if (!loc.startsWith("http")) {
                        loc = new URL(new URL(current), loc).toString();
                    }
                    current = loc;
                    conn.disconnect();
                    if (isBaiduErrorUrl(current)) {
                        return CHECK_DEAD;
                    }
                    finalCode = code;
                    continue;
                }
                InputStream is = null;
                try {
                    if (code >= 200 && code < 400) {
                        is = conn.getInputStream();
                    } else {
                        is = conn.getErrorStream();
                    }
                } catch (Exception ignored) {
                }
                // At most about 200000 characters of the page are read.
                body = readStreamLimited(is, 200000);
                conn.disconnect();
                finalCode = code;
                break;
            }

            // If all six hops redirected, body is still empty and finalCode is a 3xx, so the
            // method ends with FAIL unless the last URL is an error page.
            if (isBaiduErrorUrl(current)) {
                return CHECK_DEAD;
            }
            if (finalCode == 404) {
                return CHECK_DEAD;
            }
            // Known removal and block phrases anywhere in the page mark the share dead regardless
            // of status.
            if (htmlContainsAny(body, "分享的文件已经被取消了", "你来晚了，分享的文件已被取消",
                    "分享的文件已被取消", "链接中有违规或违法内容无法查看",
                    "此链接分享内容可能因为涉及侵权", "页面不存在", "链接不存在",
                    "分享已过期", "啊哦，你所访问的页面不存在了")) {
                return CHECK_DEAD;
            }
            if (finalCode >= 200 && finalCode < 300) {
                // Page data fields that appear on a working share page.
                if (htmlContainsAny(body, "yunData", "share_id", "shareid", "file_name")) {
                    return CHECK_OK;
                }
                // A short page containing one of these words is treated as a bare error page.
                if (body.length() < 800 && htmlContainsAny(body, "不存在", "失效", "取消", "违规")) {
                    return CHECK_DEAD;
                }
                // A page that only carries the generic share title is left unconfirmed.
                if (htmlContainsAny(body, "百度网盘分享")) {
                    return CHECK_FAIL;
                }
            }
            return CHECK_FAIL;
        } catch (Exception e) {
            return CHECK_FAIL;
        }
    }

    /**
     * Matches an error path or an error-type parameter in the lowercased URL.
     */
    private static boolean isBaiduErrorUrl(String url) {
        if (url == null) {
            return false;
        }
        String u = url.toLowerCase();
        return u.contains("/wap/error") || u.contains("errortype=");
    }


    /**
     * Looks the share id up through Ali's anonymous share API: error codes in the body, HTTP 404
     * or dead wording give DEAD, share fields or a 2xx body longer than 20 characters give OK, and
     * the rest is FAIL.
     */
    public static int checkAliShareStatus(String shareUrl) {
        try {
            String shareId = extractAliShareId(shareUrl);
            if (shareId == null || shareId.length() == 0) {
                return CHECK_DEAD;
            }
            String api = "https://api.aliyundrive.com/adrive/v3/share_link/get_share_by_anonymous";
            // The id pattern allows only letters, digits, underscores and dashes, so the payload
            // needs no escaping.
            String payload = "{\"share_id\":\"" + shareId + "\"}";
            HttpResult res = httpPostJson(api, payload, "https://www.alipan.com", "https://www.alipan.com/");
            String body = res.body != null ? res.body : "";
            // Tested on the raw text before parsing, so these error codes count even when the body
            // is not valid JSON.
            if (body.contains("NotFound.ShareLink") || body.contains("ShareLink.Cancelled")
                    || body.contains("ShareLink.Expired") || body.contains("ShareLink.Forbidden")) {
                return CHECK_DEAD;
            }
            if (res.code == 404) {
                return CHECK_DEAD;
            }
            try {
                JSONObject json = new JSONObject(body);
                String code = json.optString("code", "");
                String msg = json.optString("message", "");
                if (code.length() > 0 && (code.contains("NotFound") || code.contains("Expired")
                        || code.contains("Cancelled") || code.contains("Forbidden"))) {
                    return CHECK_DEAD;
                }
                // -1 as code lets the 404 rule of isExplicitShareDead apply when the status is
                // 404.
                if (isExplicitShareDead(msg, -1, res.code)) {
                    return CHECK_DEAD;
                }
                if (json.has("share_name") || json.has("file_infos") || json.has("share_id")) {
                    return CHECK_OK;
                }
                // A creator id without an error code is also taken as a live share.
                if (json.has("creator_id") && !json.has("code")) {
                    return CHECK_OK;
                }
            } catch (Exception ignored) {
                // fall through
            }
            // Reached when parsing failed or no known field matched; any 2xx body longer than 20
            // characters is then taken as OK.
            if (res.code >= 200 && res.code < 300 && body.length() > 20) {
                return CHECK_OK;
            }
            return CHECK_FAIL;
        } catch (Exception e) {
            return CHECK_FAIL;
        }
    }

    /**
     * Asks Guangya's access-token API first; a clear answer there decides. Otherwise the public
     * share page is fetched and judged by status, removal phrases and length.
     */
    public static int checkGuangyaShareStatus(String shareUrl) {
        try {
            String shareId = extractGuangyaShareId(shareUrl);
            if (shareId == null || shareId.length() == 0) {
                return CHECK_DEAD;
            }
            String api = "https://api.guangyapan.com/userres/v1/get_share_access_token";
            String payload = "{\"shareId\":\"" + shareId + "\"}";
            HttpResult res = httpPostJson(api, payload, "https://www.guangyapan.com", "https://www.guangyapan.com/");
            String body = res.body != null ? res.body : "";
            try {
                JSONObject json = new JSONObject(body);
                int code = json.has("code") ? json.optInt("code") : -999;
                String msg = json.optString("msg", json.optString("message", ""));
                if (msg == null) {
                    msg = "";
                }
                // Codes 0 and 209 both count as a live share.
                if (code == 0 || code == 209) {
                    return CHECK_OK;
                }
                if (json.has("data")) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null && (data.optString("accessToken", data.optString("access_token", "")).length() > 0)) {
                        return CHECK_OK;
                    }
                }
                // Code 112, a parameter-error message or any dead wording marks the share dead.
                if (code == 112 || msg.contains("参数错误") || isExplicitShareDead(msg, code, res.code)
                        || msg.contains("不存在") || msg.contains("失效") || msg.contains("过期")
                        || msg.contains("取消") || msg.contains("已删除")) {
                    return CHECK_DEAD;
                }
            } catch (Exception ignored) {
                // fall through
            }
            // Reached when the API answer was neither clearly live nor clearly dead, or was not
            // JSON.
            HttpResult page = httpGetRaw("https://www.guangyapan.com/s/" + shareId, "https://www.guangyapan.com/");
            String html = page.body != null ? page.body : "";
            if (page.code == 404) {
                return CHECK_DEAD;
            }
            if (htmlContainsAny(html, "分享不存在", "分享已失效", "链接已失效", "资源不存在", "已取消")) {
                return CHECK_DEAD;
            }
            if (page.code >= 200 && page.code < 300 && html.length() > 200) {
                // The second id pattern allows ids shorter than six characters; those never get OK
                // from the page alone.
                if (shareId.length() >= 6) {
                    return CHECK_OK;
                }
            }
            return CHECK_FAIL;
        } catch (Exception e) {
            return CHECK_FAIL;
        }
    }

    /**
     * True if html contains any non-null needle; false for null or empty html.
     */
    private static boolean htmlContainsAny(String html, String... needles) {
        if (html == null || html.length() == 0 || needles == null) {
            return false;
        }
        for (int i = 0; i < needles.length; i++) {
            String n = needles[i];
            if (n != null && html.contains(n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the pan host first, then the yun host, and returns the id after s/ or null. The
     * patterns are compiled on each call.
     */
    private static String extractBaiduSurl(String shareUrl) {
        if (shareUrl == null) {
            return null;
        }
        Matcher m = Pattern.compile(
                "pan\\.baidu\\.com/s/([a-zA-Z0-9_-]+)", Pattern.CASE_INSENSITIVE)
                .matcher(shareUrl);
        if (m.find()) {
            return m.group(1);
        }
        m = Pattern.compile(
                "yun\\.baidu\\.com/s/([a-zA-Z0-9_-]+)", Pattern.CASE_INSENSITIVE)
                .matcher(shareUrl);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Returns the id after s/ on either Ali host, or null.
     */
    private static String extractAliShareId(String shareUrl) {
        if (shareUrl == null) {
            return null;
        }
        Matcher m = Pattern.compile(
                "(?:alipan|aliyundrive)\\.com/s/([a-zA-Z0-9_-]+)", Pattern.CASE_INSENSITIVE)
                .matcher(shareUrl);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * The first pattern requires at least six id characters after an optional s/ or #/share/; the
     * second accepts any length after #/share/ anywhere in the text.
     */
    private static String extractGuangyaShareId(String shareUrl) {
        if (shareUrl == null) {
            return null;
        }
        Matcher m = Pattern.compile(
                "guangyapan\\.com/(?:s/|#/share/)?([a-zA-Z0-9_-]{6,})", Pattern.CASE_INSENSITIVE)
                .matcher(shareUrl);
        if (m.find()) {
            return m.group(1);
        }
        m = Pattern.compile("#/share/([a-zA-Z0-9_-]+)", Pattern.CASE_INSENSITIVE).matcher(shareUrl);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * GET that follows redirects and never throws for a status code; the body comes from the error
     * stream for 4xx and 5xx and is capped by readStreamLimited.
     */
    private static HttpResult httpGetRaw(String urlStr, String referer) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(18000);
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Accept", "text/html,application/json,*/*");
        conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
        if (referer != null) {
            conn.setRequestProperty("Referer", referer);
        }
        conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                        + "Chrome/120.0.0.0 Mobile Safari/537.36");
        int code = conn.getResponseCode();
        InputStream is = null;
        try {
            if (code >= 200 && code < 400) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
        } catch (Exception ignored) {
        }
        String body = readStreamLimited(is, 200000);
        conn.disconnect();
        return new HttpResult(code, body);
    }

    /**
     * POSTs payload as UTF-8 JSON with the given Origin and Referer when non-null. Only a 2xx
     * status reads the normal stream; others read the error stream, and the body is capped at
     * about 100000 characters.
     */
    private static HttpResult httpPostJson(String urlStr, String payload,
                                           String origin, String referer) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(18000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json, text/plain, */*");
        if (origin != null) {
            conn.setRequestProperty("Origin", origin);
        }
        if (referer != null) {
            conn.setRequestProperty("Referer", referer);
        }
        conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        byte[] out = payload.getBytes(UTF8);
        OutputStream os = conn.getOutputStream();
        try {
            os.write(out);
        } finally {
            try {
                os.close();
            } catch (Exception ignored) {
            }
        }
        int code = conn.getResponseCode();
        InputStream is = null;
        try {
            if (code >= 200 && code < 300) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
        } catch (Exception ignored) {
        }
        String body = readStreamLimited(is, 100000);
        conn.disconnect();
        return new HttpResult(code, body);
    }

    /**
     * Reads until end of stream or until at least maxChars characters are held, so the result can
     * exceed the cap by up to one 4096-character buffer: with maxChars 100000, 25 full reads give
     * 102400 and stop. Read errors are swallowed and the text read so far is returned; a null
     * stream gives an empty string.
     */
    private static String readStreamLimited(InputStream is, int maxChars) {
        if (is == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, UTF8));
        try {
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) >= 0) {
                sb.append(buf, 0, n);
                if (sb.length() >= maxChars) {
                    break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }
        return sb.toString();
    }

    /**
     * True when msg holds a removal, expiry, deletion or no-permission phrase, or one of the
     * English words in any case. Also true for HTTP 404 when the JSON code is present and
     * non-zero; callers pass -999 for a missing code.
     */
    private static boolean isExplicitShareDead(String msg, int code, int httpCode) {
        String m = msg != null ? msg : "";
        String lower = m.toLowerCase();
        if (m.contains("失效") || m.contains("取消") || m.contains("不存在")
                || m.contains("删除") || m.contains("过期") || m.contains("没有权限")
                || lower.contains("not exist") || lower.contains("expired")
                || lower.contains("invalid") || lower.contains("forbidden")) {
            return true;
        }
        if (httpCode == 404 && code != 0 && code != -999) {
            return true;
        }
        return false;
    }

    /** 仅夸克分享确认有效时返回 true。 */
    public static boolean checkQuarkShareAlive(String shareUrl) {
        return checkQuarkShareStatus(shareUrl) == CHECK_OK;
    }

    /**
     * Prefers the Quark pattern; otherwise takes the first run of eight or more letters or digits
     * after /s/ anywhere in the text.
     */
    private static String extractQuarkPwdId(String shareUrl) {
        if (shareUrl == null) {
            return null;
        }
        Matcher m = QUARK_PWD.matcher(shareUrl);
        if (m.find()) {
            return m.group(1);
        }
        m = Pattern.compile("/s/([a-zA-Z0-9]{8,})").matcher(shareUrl);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /** 使用夸克库源搜索。 */
    public static List<Item> search(String keyword) throws Exception {
        return searchKuakeku(keyword);
    }

    /**
     * Returns all results at once, with no progress callbacks.
     */
    public static List<Item> searchKuakeku(String keyword) throws Exception {
        return searchKuakeku(keyword, null);
    }

    /** 夸克库：SSE 流式解析，逐条回调。 */
    private static List<Item> searchKuakeku(String keyword, SearchSink sink) throws Exception {
        String q = keyword != null ? keyword.trim() : "";
        if (q.length() == 0) {
            return new ArrayList<Item>();
        }
        if (sink != null) {
            sink.onProgress("正在搜索…");
        }
        // The keyword is trimmed before encoding, so surrounding spaces never reach the request.
        String urlStr = API_KUAKEKU + URLEncoder.encode(q, "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(15000);
        // The long read timeout allows for gaps between events on a stream that stays open while
        // results arrive.
        conn.setReadTimeout(90000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "text/event-stream, application/json, */*");
        conn.setRequestProperty("Referer", "https://www.kuakeku.com/");
        conn.setRequestProperty("Origin", "https://www.kuakeku.com");
        conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                        + "Chrome/120.0.0.0 Mobile Safari/537.36");
        conn.setInstanceFollowRedirects(true);
        // A non-2xx status throws before any parsing, which searchIn shows as a failed search.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new Exception("HTTP " + code);
        }

        // Keyed by URL in arrival order, which both removes duplicates and fixes the order of the
        // returned list.
        LinkedHashMap<String, Item> map = new LinkedHashMap<String, Item>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), UTF8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                // Only data lines are read; event names, comments and blank lines are skipped.
                if (!line.startsWith("data:")) {
                    continue;
                }
                String data = line.substring(5).trim();
                if (data.length() == 0) {
                    continue;
                }
                // A data payload that is not JSON throws out of the method, ending the search with
                // an error.
                JSONObject evt = new JSONObject(data);
                String type = evt.optString("type", "");
                // An end event stops reading even if the server keeps the connection open.
                if ("end".equals(type)) {
                    break;
                }
                JSONArray results = evt.optJSONArray("results");
                if (results == null) {
                    continue;
                }
                for (int i = 0; i < results.length(); i++) {
                    // Each result row is an array of source, title, URL and netdisk; rows shorter
                    // than four entries are skipped.
                    JSONArray row = results.optJSONArray(i);
                    if (row == null || row.length() < 4) {
                        continue;
                    }
                    String url = row.optString(2, "").trim();
                    if (url.length() == 0 || map.containsKey(url)) {
                        continue;
                    }
                    Item one = new Item(
                            row.optString(0, ""),
                            cleanTitle(row.optString(1, "")),
                            url,
                            row.optString(3, "网盘"));
                    map.put(url, one);
                    if (sink != null) {
                        sink.onItem(one);
                        sink.onProgress("已收到 " + map.size() + " 条…");
                    }
                }
            }
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
            conn.disconnect();
        }
        return new ArrayList<Item>(map.values());
    }

    /** W盘搜：API 拉链接后解析真实分享地址。 */
    public static List<Item> searchWpan(String keyword) throws Exception {
        return searchWpan(keyword, null);
    }

    /**
     * Calls the search API, picks a balanced subset of hits with pickWpanHits, then resolves each
     * hit to a share link on a pool of two to four threads. Items go to sink as soon as their link
     * resolves; the returned list holds them in resolution order.
     */
    private static List<Item> searchWpan(String keyword, SearchSink sink) throws Exception {
        String q = keyword != null ? keyword.trim() : "";
        if (q.length() == 0) {
            return new ArrayList<Item>();
        }
        if (sink != null) {
            sink.onProgress("正在搜索…");
        }
        String urlStr = WPAN_HOST + "/api/search?keyword=" + URLEncoder.encode(q, "UTF-8");
        HttpResult searchRes = httpGetRaw(urlStr, WPAN_HOST + "/");
        if (searchRes.code < 200 || searchRes.code >= 300) {
            throw new Exception("HTTP " + searchRes.code);
        }
        JSONObject json = new JSONObject(searchRes.body != null ? searchRes.body : "{}");
        // The API reports success in its body with code 200; any other value throws with the
        // server's message or a default.
        if (json.optInt("code", -1) != 200) {
            throw new Exception(json.optString("message", "搜索失败"));
        }
        JSONArray data = json.optJSONArray("data");
        if (data == null || data.length() == 0) {
            return new ArrayList<Item>();
        }
        List<JSONObject> hits = pickWpanHits(data, WPAN_MAX_RESULTS);
        if (hits.isEmpty()) {
            return new ArrayList<Item>();
        }
        final int total = hits.size();
        if (sink != null) {
            sink.onProgress("解析链接 0/" + total + "…");
        }
        final Map<String, Item> out = new LinkedHashMap<String, Item>();
        final int[] done = new int[]{0};
        // Between two and four threads: one hit still gets two threads, thirty hits get four.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(4, Math.max(2, total)));
        final CountDownLatch latch = new CountDownLatch(total);
        for (int i = 0; i < hits.size(); i++) {
            final JSONObject o = hits.get(i);
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String shareUrl = resolveWpanShareUrl(o, q);
                        if (shareUrl == null || shareUrl.length() <= 0) {
                            return;
                        }
                        String title = cleanTitle(o.optString("name", ""));
                        String netdisk = panTypeLabel(o.optString("panType", ""));
                        Item item = null;
                        // The first thread to resolve a URL creates the item; a second hit
                        // resolving to the same URL is dropped.
                        synchronized (out) {
                            if (!out.containsKey(shareUrl)) {
                                item = new Item("W盘搜", title, shareUrl, netdisk);
                                out.put(shareUrl, item);
                            }
                        }
                        if (item != null && sink != null) {
                            sink.onItem(item);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // Counted in finally, so failed or empty resolutions still advance the
                        // progress and the latch.
                        synchronized (done) {
                            done[0]++;
                            if (sink != null) {
                                sink.onProgress("解析链接 " + done[0] + "/" + total + "…");
                            }
                        }
                        latch.countDown();
                    }
                }
            });
        }
        // An interrupt ends the wait early; shutdownNow then interrupts the remaining lookups and
        // the items found so far are returned.
        try {
            latch.await();
        } catch (InterruptedException ignored) {
        }
        pool.shutdownNow();
        return new ArrayList<Item>(out.values());
    }

    /**
     * Groups hits with a resourceId by lowercased panType and takes them round-robin, preferred
     * types first, then other types in first-seen order, for max/groups rounds, then tops up from
     * the original order until max. Example with max 60: 50 Quark hits and 10 Baidu hits give 30
     * rounds, yielding 30 Quark and 10 Baidu, and the top-up adds 20 more Quark hits for 60.
     */
    private static List<JSONObject> pickWpanHits(JSONArray data, int max) {
        List<JSONObject> picked = new ArrayList<JSONObject>();
        if (data == null || max <= 0) {
            return picked;
        }
        LinkedHashMap<String, List<JSONObject>> groups = new LinkedHashMap<String, List<JSONObject>>();
        List<JSONObject> all = new ArrayList<JSONObject>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o == null) {
                continue;
            }
            String id = o.optString("resourceId", "").trim();
            if (id.length() == 0) {
                continue;
            }
            String panType = o.optString("panType", "").trim().toLowerCase();
            if (panType.length() == 0) {
                panType = "other";
            }
            List<JSONObject> list = groups.get(panType);
            if (list == null) {
                list = new ArrayList<JSONObject>();
                groups.put(panType, list);
            }
            list.add(o);
            all.add(o);
        }
        if (groups.isEmpty()) {
            return picked;
        }
        // At least one round even when there are more groups than the cap allows.
        int perGroup = Math.max(1, max / Math.max(1, groups.size()));
        String[] preferred = new String[]{"quark", "baidu", "xunlei", "uc", "ali", "other"};
        Set<String> seen = new HashSet<String>();
        for (int round = 0; round < perGroup && picked.size() < max; round++) {
            for (int p = 0; p < preferred.length && picked.size() < max; p++) {
                List<JSONObject> list = groups.get(preferred[p]);
                if (list == null || round >= list.size()) {
                    continue;
                }
                JSONObject o = list.get(round);
                String id = o.optString("resourceId", "");
                if (seen.add(id)) {
                    picked.add(o);
                }
            }
            // Groups whose key is not in the preferred list get their turn after the preferred
            // ones in the same round.
            for (Map.Entry<String, List<JSONObject>> e : groups.entrySet()) {
                if (picked.size() >= max) {
                    break;
                }
                boolean isPreferred = false;
                for (int p = 0; p < preferred.length; p++) {
                    if (preferred[p].equals(e.getKey())) {
                        isPreferred = true;
                        break;
                    }
                }
                if (isPreferred) {
                    continue;
                }
                List<JSONObject> list = e.getValue();
                if (round >= list.size()) {
                    continue;
                }
                JSONObject o = list.get(round);
                if (seen.add(o.optString("resourceId", ""))) {
                    picked.add(o);
                }
            }
        }
        // Fills remaining room in original order; seen keeps a hit from being picked twice.
        for (int i = 0; i < all.size() && picked.size() < max; i++) {
            JSONObject o = all.get(i);
            if (seen.add(o.optString("resourceId", ""))) {
                picked.add(o);
            }
        }
        return picked;
    }

    /**
     * Returns a direct shareLink when the hit already carries one; otherwise asks the site's
     * quick-transfer endpoint with the hit's ids and the keyword. Any failure, non-2xx status or
     * body code other than 200 gives null.
     */
    private static String resolveWpanShareUrl(JSONObject hit, String keyword) {
        if (hit == null) {
            return null;
        }
        String shareLink = hit.optString("shareLink", "").trim();
        if (shareLink.startsWith("http")) {
            return shareLink;
        }
        String resourceId = hit.optString("resourceId", "").trim();
        if (resourceId.length() == 0) {
            return null;
        }
        try {
            StringBuilder q = new StringBuilder();
            q.append("resourceId=").append(URLEncoder.encode(resourceId, "UTF-8"));
            q.append("&source=").append(URLEncoder.encode(hit.optString("source", ""), "UTF-8"));
            q.append("&panType=").append(URLEncoder.encode(hit.optString("panType", ""), "UTF-8"));
            if (keyword != null && keyword.length() > 0) {
                q.append("&searchKeyword=").append(URLEncoder.encode(keyword, "UTF-8"));
            }
            String quickUrl = WPAN_HOST + "/api/transfer/quick?" + q;
            HttpResult res = httpPostEmpty(quickUrl, WPAN_HOST + "/");
            if (res.code < 200 || res.code >= 300) {
                return null;
            }
            JSONObject json = new JSONObject(res.body != null ? res.body : "{}");
            if (json.optInt("code", -1) != 200) {
                return null;
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return null;
            }
            String url = data.optString("shareLink", "").trim();
            if (!url.startsWith("http")) {
                return null;
            }
            String extract = data.optString("extractCode", "").trim();
            if (extract.length() == 0) {
                extract = hit.optString("extractCode", "").trim();
            }
            // A Baidu link gets its extract code as a pwd parameter unless one is already present,
            // taking the code from the transfer answer first and from the hit second.
            if (extract.length() > 0 && url.contains("pan.baidu.com") && !url.contains("pwd=")) {
                url = url + (url.contains("?") ? "&" : "?") + "pwd=" + extract;
            }
            return url;
        } catch (Exception e) {
            return null;
        }
    }

    /** 直搜：解析页面内嵌的 NUXT 数据。 */
    public static List<Item> searchZhisou(String keyword) throws Exception {
        return searchZhisou(keyword, null);
    }

    /**
     * Category values sent to the site in this order; later ones are fetched only while the result
     * cap is not reached.
     */
    private static final String[] ZHISOU_CATEGORIES = new String[]{
            "全网搜2", "夸克源1", "百度源1"
    };

    /**
     * Fetches one result page per category, one after another, and collects items from each page's
     * embedded data into a single URL-keyed map. A page that fails to load throws and ends the
     * whole search.
     */
    private static List<Item> searchZhisou(String keyword, SearchSink sink) throws Exception {
        String q = keyword != null ? keyword.trim() : "";
        if (q.length() == 0) {
            return new ArrayList<Item>();
        }
        Map<String, Item> out = new LinkedHashMap<String, Item>();
        for (int i = 0; i < ZHISOU_CATEGORIES.length; i++) {
            String category = ZHISOU_CATEGORIES[i];
            if (sink != null) {
                sink.onProgress("直搜 · " + category + "…");
            }
            String urlStr = ZHISOU_HOST + "/sa?query=" + URLEncoder.encode(q, "UTF-8")
                    + "&category=" + URLEncoder.encode(category, "UTF-8");
            String html = httpGetHtml(urlStr, ZHISOU_HOST + "/");
            parseZhisouNuxt(html, out, sink);
            if (out.size() >= ZHISOU_MAX_RESULTS) {
                break;
            }
        }
        return new ArrayList<Item>(out.values());
    }

    /**
     * The page embeds a flat JSON array in which objects refer to other entries by index. The
     * method finds objects with data and source_list keys, follows data to a list of titles, each
     * title's res_dict to lists per netdisk type, and each entry to its url and code, adding one
     * item per new sanitized URL until the cap.
     */
    private static void parseZhisouNuxt(String html, Map<String, Item> out, SearchSink sink) {
        if (html == null || html.length() == 0) {
            return;
        }
        // No embedded data script means no items from this page.
        int start = html.indexOf("id=\"__NUXT_DATA__\"");
        if (start < 0) {
            return;
        }
        int open = html.indexOf('>', start);
        int close = html.indexOf("</script>", open);
        if (open < 0 || close <= open) {
            return;
        }
        String json = html.substring(open + 1, close).trim();
        try {
            JSONArray nuxt = new JSONArray(json);
            for (int i = 0; i < nuxt.length(); i++) {
                Object node = nuxt.opt(i);
                if (!(node instanceof JSONObject)) {
                    continue;
                }
                JSONObject actOuter = (JSONObject) node;
                // Both keys mark the object that holds the result list.
                if (!actOuter.has("data") || !actOuter.has("source_list")) {
                    continue;
                }
                Object actObj = resolveNuxt(nuxt, actOuter.opt("data"));
                if (!(actObj instanceof JSONArray)) {
                    continue;
                }
                JSONArray acts = (JSONArray) actObj;
                for (int j = 0; j < acts.length(); j++) {
                    Object actVal = resolveNuxt(nuxt, acts.opt(j));
                    if (!(actVal instanceof JSONObject)) {
                        continue;
                    }
                    JSONObject act = (JSONObject) actVal;
                    String movie = asNuxtString(nuxt, act.opt("title"));
                    if (movie == null) {
                        movie = "";
                    }
                    // Removes the left-to-right mark character and trims before the title prefix
                    // cleanup.
                    movie = cleanTitle(movie.replace("\u200E", "").trim());
                    Object resDictVal = resolveNuxt(nuxt, act.opt("res_dict"));
                    if (!(resDictVal instanceof JSONObject)) {
                        continue;
                    }
                    JSONObject resDict = (JSONObject) resDictVal;
                    Iterator<String> panKeys = resDict.keys();
                    while (panKeys.hasNext()) {
                        String panType = panKeys.next();
                        Object arrVal = resolveNuxt(nuxt, resDict.opt(panType));
                        if (!(arrVal instanceof JSONArray)) {
                            continue;
                        }
                        JSONArray arr = (JSONArray) arrVal;
                        for (int k = 0; k < arr.length(); k++) {
                            Object itObj = resolveNuxt(nuxt, arr.opt(k));
                            if (!(itObj instanceof JSONObject)) {
                                continue;
                            }
                            JSONObject it = (JSONObject) itObj;
                            String url = asNuxtString(nuxt, it.opt("url"));
                            String code = asNuxtString(nuxt, it.opt("code"));
                            url = sanitizeShareUrl(url);
                            if (url == null) {
                                continue;
                            }
                            // A Baidu link gets the entry's code as a pwd parameter unless it
                            // already has one.
                            if (code != null && code.length() > 0
                                    && url.contains("pan.baidu.com") && !url.contains("pwd=")) {
                                url = url + (url.contains("?") ? "&" : "?") + "pwd=" + code;
                            }
                            if (out.containsKey(url)) {
                                continue;
                            }
                            String netdisk = panTypeLabel(panType);
                            // A generic label from an unknown type key is replaced by a guess from
                            // the URL.
                            if (netdisk.equals("网盘")) {
                                netdisk = guessNetdisk(url);
                            }
                            String title = movie.length() > 0 ? movie : "分享资源";
                            Item item = new Item("直搜", title, url, netdisk);
                            out.put(url, item);
                            if (sink != null) {
                                sink.onItem(item);
                                sink.onProgress("已出 " + out.size() + " 条…");
                            }
                            // Returns as soon as the cap is reached, even in the middle of a
                            // title's list.
                            if (out.size() >= ZHISOU_MAX_RESULTS) {
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Any number is taken as an index into the flat array, so a Long or Double reference is also
     * followed, and an index out of range gives null. Non-numbers are returned as they are.
     */
    private static Object resolveNuxt(JSONArray arr, Object ref) {
        if (ref instanceof Integer) {
            int idx = ((Integer) ref).intValue();
            if (idx >= 0 && idx < arr.length()) {
                return arr.opt(idx);
            }
            return null;
        }
        if (ref instanceof Number) {
            int idx = ((Number) ref).intValue();
            if (idx >= 0 && idx < arr.length()) {
                return arr.opt(idx);
            }
            return null;
        }
        return ref;
    }

    /**
     * Null and JSON null become an empty string; everything else is converted with String.valueOf.
     */
    private static String asNuxtString(JSONArray nuxt, Object o) {
        Object resolved = resolveNuxt(nuxt, o);
        if (resolved == null || resolved == JSONObject.NULL) {
            return "";
        }
        return String.valueOf(resolved);
    }

    /** 搜盘：会话 Cookie + SSE，随后解析转存链接。 */
    public static List<Item> searchSosop(String keyword) throws Exception {
        return searchSosop(keyword, null);
    }

    /**
     * Gets a session cookie, reads up to the cap of item events from the search stream, then
     * resolves each item's link to a share URL on a pool of two to four threads. A status that is
     * still not 2xx after one retry throws.
     */
    private static List<Item> searchSosop(String keyword, SearchSink sink) throws Exception {
        String q = keyword != null ? keyword.trim() : "";
        if (q.length() == 0) {
            return new ArrayList<Item>();
        }
        if (sink != null) {
            sink.onProgress("正在搜索…");
        }
        // Called before the search, as the stream request carries this cookie.
        String cookie = sosopEnsureSession();
        // The current time as a parameter makes each request URL different.
        String urlStr = SOSOP_HOST + "/api/search/stream?keyword=" + URLEncoder.encode(q, "UTF-8")
                + "&type=all&_=" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(90000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "text/event-stream, application/json, */*");
        conn.setRequestProperty("Referer", SOSOP_HOST + "/");
        conn.setRequestProperty("Origin", SOSOP_HOST);
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        if (cookie != null && cookie.length() > 0) {
            conn.setRequestProperty("Cookie", cookie);
        }
        conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                        + "Chrome/120.0.0.0 Mobile Safari/537.36");
        int code = conn.getResponseCode();
        // A 401 gets one retry with a freshly fetched cookie on a new connection.
        if (code == 401) {
            cookie = sosopEnsureSession();
            conn.disconnect();
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(90000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "text/event-stream, application/json, */*");
            conn.setRequestProperty("Referer", SOSOP_HOST + "/");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                            + "Chrome/120.0.0.0 Mobile Safari/537.36");
            code = conn.getResponseCode();
        }
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new Exception("HTTP " + code);
        }

        List<JSONObject> hits = new ArrayList<JSONObject>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), UTF8));
        try {
            String line;
            String evtType = "";
            while ((line = reader.readLine()) != null) {
                // An event line sets the type that applies to the data lines after it, as in
                // server-sent events.
                if (line.startsWith("event:")) {
                    evtType = line.substring(6).trim();
                    continue;
                }
                if (!line.startsWith("data:")) {
                    continue;
                }
                String data = line.substring(5).trim();
                if (data.length() == 0) {
                    continue;
                }
                // A non-empty data line under the done event ends reading.
                if ("done".equals(evtType)) {
                    break;
                }
                if (!"item".equals(evtType)) {
                    continue;
                }
                JSONObject item;
                try {
                    item = new JSONObject(data);
                } catch (Exception ignored) {
                    continue;
                }
                String url = item.optString("url", "").trim();
                String title = item.optString("title", item.optString("name", ""));
                String diskType = item.optString("disk_type", item.optString("diskType", ""));
                if (url.length() == 0) {
                    continue;
                }
                // Only the three fields needed for resolution are copied into a fresh object.
                JSONObject hit = new JSONObject();
                try {
                    hit.put("url", url);
                    hit.put("title", title);
                    hit.put("disk_type", diskType);
                } catch (Exception ignored) {
                }
                hits.add(hit);
                if (hits.size() >= SOSOP_MAX_RESULTS) {
                    break;
                }
            }
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
            conn.disconnect();
        }
        if (hits.isEmpty()) {
            return new ArrayList<Item>();
        }

        if (sink != null) {
            sink.onProgress("解析链接 0/" + hits.size() + "…");
        }
        final Map<String, Item> out = new LinkedHashMap<String, Item>();
        final int total = hits.size();
        final int[] done = new int[]{0};
        final String cookieFinal = cookie;
        // Same sizing as searchWpan: between two and four threads.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(4, Math.max(2, total)));
        final CountDownLatch latch = new CountDownLatch(total);
        for (int i = 0; i < hits.size(); i++) {
            final JSONObject hit = hits.get(i);
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String transferUrl = hit.optString("url", "");
                        String diskType = hit.optString("disk_type", "");
                        String title = cleanTitle(hit.optString("title", ""));
                        String shareUrl = sosopResolveShare(transferUrl, diskType, cookieFinal);
                        if (shareUrl == null || shareUrl.length() == 0) {
                            return;
                        }
                        String netdisk = panTypeLabel(diskType);
                        // A generic label from the disk type is replaced by a guess from the
                        // resolved URL.
                        if (netdisk.equals("网盘")) {
                            netdisk = guessNetdisk(shareUrl);
                        }
                        if (title.length() == 0) {
                            title = "分享资源";
                        }
                        Item item = null;
                        synchronized (out) {
                            if (!out.containsKey(shareUrl)) {
                                item = new Item("搜盘", title, shareUrl, netdisk);
                                out.put(shareUrl, item);
                            }
                        }
                        if (item != null && sink != null) {
                            sink.onItem(item);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        synchronized (done) {
                            done[0]++;
                            if (sink != null) {
                                sink.onProgress("解析链接 " + done[0] + "/" + total + "…");
                            }
                        }
                        latch.countDown();
                    }
                }
            });
        }
        try {
            latch.await();
        } catch (InterruptedException ignored) {
        }
        pool.shutdownNow();
        return new ArrayList<Item>(out.values());
    }

    /**
     * An absolute link is only sanitized; any other value is posted as a form to the site's
     * transfer endpoint, and the share_url of a successful answer is returned. A missing,
     * unsuccessful or non-http answer, or any exception, gives null.
     */
    private static String sosopResolveShare(String transferUrl, String diskType, String cookie) {
        if (transferUrl == null || transferUrl.length() == 0) {
            return null;
        }
        if (transferUrl.startsWith("http://") || transferUrl.startsWith("https://")) {
            return sanitizeShareUrl(transferUrl);
        }
        try {
            String body = "link=" + URLEncoder.encode(transferUrl, "UTF-8")
                    + "&type=" + URLEncoder.encode(diskType != null ? diskType : "", "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(SOSOP_HOST + "/api/transfer").openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(45000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json, */*");
            conn.setRequestProperty("Referer", SOSOP_HOST + "/");
            conn.setRequestProperty("Origin", SOSOP_HOST);
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            if (cookie != null && cookie.length() > 0) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                            + "Chrome/120.0.0.0 Mobile Safari/537.36");
            OutputStream os = conn.getOutputStream();
            try {
                os.write(body.getBytes(UTF8));
            } finally {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
            int code = conn.getResponseCode();
            InputStream is = null;
            try {
                if (code >= 200 && code < 300) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
            } catch (Exception ignored) {
            }
            String respBody = readStreamLimited(is, 200000);
            conn.disconnect();
            if (respBody == null || respBody.length() == 0) {
                return null;
            }
            JSONObject json = new JSONObject(respBody);
            if (!json.optBoolean("success", false)) {
                return null;
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return null;
            }
            String shareUrl = data.optString("share_url", "").trim();
            if (!shareUrl.startsWith("http")) {
                return null;
            }
            String pwd = data.optString("pwd", "").trim();
            // A Baidu link gets the returned pwd as a parameter unless it already has one.
            if (pwd.length() > 0 && shareUrl.contains("pan.baidu.com") && !shareUrl.contains("pwd=")) {
                shareUrl = shareUrl + (shareUrl.contains("?") ? "&" : "?") + "pwd=" + pwd;
            }
            return shareUrl;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects every Set-Cookie header into one Cookie value of name=value pairs, dropping the
     * attributes after the first semicolon. Example: "sid=abc; Path=/" and "t=1; HttpOnly" give
     * "sid=abc; t=1". Returns an empty string when the server sets none.
     */
    private static String sosopEnsureSession() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(SOSOP_HOST + "/api/search/session").openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Referer", SOSOP_HOST + "/");
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                        + "Chrome/120.0.0.0 Mobile Safari/537.36");
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        StringBuilder cookie = new StringBuilder();
        try {
            Map<String, List<String>> headers = conn.getHeaderFields();
            if (headers != null) {
                for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                    if (e.getKey() == null || !"Set-Cookie".equalsIgnoreCase(e.getKey())) {
                        continue;
                    }
                    for (String val : e.getValue()) {
                        if (val == null) {
                            continue;
                        }
                        int semi = val.indexOf(';');
                        String part = semi > 0 ? val.substring(0, semi) : val;
                        if (cookie.length() > 0) {
                            cookie.append("; ");
                        }
                        cookie.append(part.trim());
                    }
                }
            }
        } finally {
            try {
                // Reads a little of the body before disconnecting; read errors are ignored.
                InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                if (is != null) {
                    readStreamLimited(is, 4096);
                }
            } catch (Exception ignored) {
            }
            conn.disconnect();
        }
        return cookie.toString();
    }

    /**
     * Maps known type keys, case-insensitively, to fixed labels; an empty key gives the generic
     * label, and any other key goes through normalizeNetdiskName without a URL.
     */
    private static String panTypeLabel(String panType) {
        String p = panType != null ? panType.trim().toLowerCase() : "";
        if ("quark".equals(p)) {
            return "夸克网盘";
        }
        if ("baidu".equals(p)) {
            return "百度网盘";
        }
        if ("ali".equals(p) || "aliyun".equals(p) || "alipan".equals(p)) {
            return "阿里云盘";
        }
        if ("xunlei".equals(p) || "thunder".equals(p)) {
            return "迅雷网盘";
        }
        if ("uc".equals(p)) {
            return "UC网盘";
        }
        if ("guangya".equals(p)) {
            return "光鸭网盘";
        }
        if (p.length() == 0) {
            return "网盘";
        }
        return normalizeNetdiskName(panType, null);
    }

    /** 统一中文网盘名，如「夸克」归为「夸克网盘」。 */
    private static String normalizeNetdiskName(String raw, String url) {
        // Checks run in this order and the first hit wins; the ali, guangya, xunlei and thunder
        // tests match substrings of the lowercased text, not whole words.
        String s = raw != null ? raw.trim() : "";
        String lower = s.toLowerCase();
        if (s.contains("夸克") || "quark".equals(lower)) {
            return "夸克网盘";
        }
        if (s.contains("百度") || "baidu".equals(lower)) {
            return "百度网盘";
        }
        if (s.contains("阿里") || lower.contains("ali")) {
            return "阿里云盘";
        }
        if (s.contains("光鸭") || lower.contains("guangya")) {
            return "光鸭网盘";
        }
        if (s.contains("迅雷") || lower.contains("xunlei") || lower.contains("thunder")) {
            return "迅雷网盘";
        }
        if (s.contains("UC") || lower.equals("uc") || lower.contains("uc网盘")) {
            return "UC网盘";
        }
        // When the raw text names no known disk the URL decides; failing that, the trimmed raw
        // text is kept, or the generic label if it is empty.
        String guessed = guessNetdisk(url);
        if (guessed != null && !"网盘".equals(guessed)) {
            return guessed;
        }
        return s.length() == 0 ? "网盘" : s;
    }

    /**
     * Decides by substrings of the lowercased URL in a fixed order; a null URL gives the generic
     * label.
     */
    private static String guessNetdisk(String url) {
        String u = url != null ? url.toLowerCase() : "";
        if (u.contains("quark")) {
            return "夸克网盘";
        }
        if (u.contains("baidu") || u.contains("yun.baidu")) {
            return "百度网盘";
        }
        if (u.contains("alipan") || u.contains("aliyundrive")) {
            return "阿里云盘";
        }
        if (u.contains("xunlei")) {
            return "迅雷网盘";
        }
        if (u.contains("drive.uc.cn") || u.contains("uc.cn")) {
            return "UC网盘";
        }
        if (u.contains("guangyapan")) {
            return "光鸭网盘";
        }
        return "网盘";
    }

    /**
     * Cuts the trimmed text at the first CJK unified ideograph, strips trailing closing brackets,
     * quotes and angle brackets, then trailing dots unless the text contains three dots in a row.
     * Returns null when the result does not start with http, or when it is a Guangya link with
     * neither s/ nor #/share/. Example: a link followed by a closing quote and angle bracket comes
     * back without them.
     */
    private static String sanitizeShareUrl(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        int cut = u.length();
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            if (c >= 0x4E00 && c <= 0x9FFF) {
                cut = i;
                break;
            }
        }
        u = u.substring(0, cut);
        u = u.replaceAll("[\\)\\\">\\]\\}]+$", "");
        while (u.endsWith(".") && !u.contains("...")) {
            u = u.substring(0, u.length() - 1);
        }
        if (!u.startsWith("http")) {
            return null;
        }
        if (u.contains("guangyapan.com") && !u.contains("/s/") && !u.contains("#/share/")) {
            return null;
        }
        return u;
    }

    private static String guessTitleNear(String html, int urlPos) {
        if (html == null || urlPos <= 0) {
            return "";
        }
        int from = Math.max(0, urlPos - 280);
        String window = html.substring(from, urlPos);
        String best = "";
        // Quoted runs of 4 to 120 characters in the 280 characters before urlPos.
        Matcher m = Pattern.compile("\"([^\"]{4,120})\"").matcher(window);
        while (m.find()) {
            String s = m.group(1);
            // Only text with at least one CJK ideograph and no link or script wording qualifies.
            if (s.contains("http") || s.contains("pan.") || !s.matches(".*[\\u4e00-\\u9fff].*")) {
                continue;
            }
            if (s.contains("script") || s.contains("function")) {
                continue;
            }
            // Later matches replace earlier ones, so the qualifying string nearest the URL is
            // returned; none gives an empty string.
            best = s;
        }
        return best;
    }

    /**
     * POST with an empty body. When referer is given, Origin is set to its scheme and host; an
     * unparsable referer leaves Origin unset.
     */
    private static HttpResult httpPostEmpty(String urlStr, String referer) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(45000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Accept", "application/json, */*");
        conn.setRequestProperty("Content-Length", "0");
        if (referer != null && referer.length() > 0) {
            conn.setRequestProperty("Referer", referer);
            try {
                URI uri = URI.create(referer);
                conn.setRequestProperty("Origin", uri.getScheme() + "://" + uri.getHost());
            } catch (Exception ignored) {
            }
        }
        conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                        + "Chrome/120.0.0.0 Mobile Safari/537.36");
        conn.setInstanceFollowRedirects(true);
        try {
            // Opening and closing the output stream sends the POST with its zero-length body.
            conn.getOutputStream().close();
        } catch (Exception ignored) {
        }
        int code = conn.getResponseCode();
        InputStream is = null;
        try {
            if (code >= 200 && code < 300) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
        } catch (Exception ignored) {
        }
        String body = readStreamLimited(is, 200000);
        conn.disconnect();
        return new HttpResult(code, body);
    }

    /** wangpansou.net：/s?q= 拉取列表，详情页解析真实分享链。 */
    public static List<Item> searchWangpansou(String keyword) throws Exception {
        return searchWangpansou(keyword, null);
    }

    /**
     * Loads the search result page, turns its result links into hits, keeps the first 40 and
     * fetches each detail page on two to six threads to find the share link. Items reach sink as
     * they resolve; duplicate share URLs keep the first hit.
     */
    private static List<Item> searchWangpansou(String keyword, SearchSink sink) throws Exception {
        String q = keyword != null ? keyword.trim() : "";
        if (q.length() == 0) {
            return new ArrayList<Item>();
        }
        if (sink != null) {
            sink.onProgress("正在拉取列表…");
        }
        String listUrl = WPS_HOST + "/s?q=" + URLEncoder.encode(q, "UTF-8");
        String html = httpGetHtml(listUrl, WPS_HOST + "/");
        List<WpsHit> hits = parseWpsHits(html);
        if (hits.isEmpty()) {
            return new ArrayList<Item>();
        }
        if (hits.size() > WPS_MAX_RESULTS) {
            hits = new ArrayList<WpsHit>(hits.subList(0, WPS_MAX_RESULTS));
        }
        final int total = hits.size();
        if (sink != null) {
            sink.onProgress("解析链接 0/" + total + "…");
        }
        final Map<String, Item> out = new LinkedHashMap<String, Item>();
        final int[] resolved = new int[]{0};
        // Up to six threads, as each hit costs one detail page request.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(6, Math.max(2, total)));
        final CountDownLatch latch = new CountDownLatch(total);
        for (int i = 0; i < hits.size(); i++) {
            final WpsHit hit = hits.get(i);
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String shareUrl = resolveWpsShareUrl(hit.path);
                        if (shareUrl == null || shareUrl.length() <= 0) {
                            return;
                        }
                        Item item = null;
                        synchronized (out) {
                            if (!out.containsKey(shareUrl)) {
                                item = new Item("网盘搜", hit.title, shareUrl, hit.netdisk);
                                out.put(shareUrl, item);
                            }
                        }
                        if (item != null && sink != null) {
                            sink.onItem(item);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        synchronized (resolved) {
                            resolved[0]++;
                            if (sink != null) {
                                sink.onProgress("解析链接 " + resolved[0] + "/" + total + "…");
                            }
                        }
                        latch.countDown();
                    }
                }
            });
        }
        try {
            latch.await();
        } catch (InterruptedException ignored) {
        }
        pool.shutdownNow();
        return new ArrayList<Item>(out.values());
    }

    /**
     * One entry from the result list: the detail page path plus the title and netdisk label read
     * near its link.
     */
    private static final class WpsHit {
        final String path;
        final String title;
        final String netdisk;

        WpsHit(String path, String title, String netdisk) {
            this.path = path;
            this.title = title != null ? title : "";
            this.netdisk = netdisk != null ? netdisk : "网盘";
        }
    }

    /**
     * Badge class names that mark the netdisk of a result block.
     */
    private static final Pattern WPS_PAN = Pattern.compile(
            "pan-badge\\s+(quark|baidu|aliyun|guangya|xunlei)", Pattern.CASE_INSENSITIVE);
    /**
     * The scheme is optional in these patterns; normalizeShareUrl adds it afterwards.
     */
    private static final Pattern SHARE_QUARK = Pattern.compile(
            "(?:https?://)?pan\\.quark\\.cn/s/[a-zA-Z0-9]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHARE_BAIDU = Pattern.compile(
            "(?:https?://)?pan\\.baidu\\.com/s/[a-zA-Z0-9_-]+(?:\\?[^\\s\"'<>\\\\]*)?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SHARE_ALI = Pattern.compile(
            "(?:https?://)?(?:www\\.)?(?:alipan|aliyundrive)\\.com/s/[a-zA-Z0-9_-]+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SHARE_GUANGYA = Pattern.compile(
            "(?:https?://)?(?:www\\.)?guangyapan\\.com/(?:s/|#/share/)[a-zA-Z0-9_-]+",
            Pattern.CASE_INSENSITIVE);

    /**
     * Undoes escaped quotes and ampersands so links embedded as escaped text match too, then finds
     * each result link, keyed by the number before the first dash of its last segment. The title
     * comes from up to 16 children strings between the link and the first badge, falling back to
     * the decoded path, and the netdisk from the first badge in the next 1600 characters.
     */
    private static List<WpsHit> parseWpsHits(String html) {
        ArrayList<WpsHit> list = new ArrayList<WpsHit>();
        if (html == null || html.length() == 0) {
            return list;
        }
        String norm = html.replace("\\\"", "\"").replace("\\u0026", "&");
        LinkedHashMap<String, WpsHit> dedup = new LinkedHashMap<String, WpsHit>();
        Matcher m = Pattern.compile("href=\"(/r/[0-9]+-[^\"]+)\"").matcher(norm);
        while (m.find()) {
            String path = m.group(1);
            String id = wpsIdOf(path);
            if (id == null || dedup.containsKey(id)) {
                continue;
            }
            String window = norm.substring(m.end(), Math.min(norm.length(), m.end() + 1600));
            Matcher pm = WPS_PAN.matcher(window);
            String netdisk = pm.find() ? wpsPanLabel(pm.group(1)) : "网盘";
            String title = wpsTitleFromPath(path);
            // Title text is taken only before the first badge, so badge and category text after it
            // are not mixed in.
            int cut = window.indexOf("pan-badge");
            if (cut > 0) {
                window = window.substring(0, cut);
            }
            Matcher tm = Pattern.compile("\"children\":\"([^\"]*)\"").matcher(window);
            StringBuilder sb = new StringBuilder();
            int c = 0;
            while (tm.find() && c < 16) {
                String ch = tm.group(1);
                // Skips empty strings, placeholders starting with $, anything with a slash, and
                // the bare category words.
                if (ch == null || ch.length() <= 0 || ch.startsWith("$") || ch.indexOf('/') >= 0) {
                    continue;
                }
                if ("novel".equals(ch) || "other".equals(ch) || "movie".equals(ch) || "tv".equals(ch)) {
                    continue;
                }
                sb.append(ch);
                c++;
            }
            String body = sb.toString().trim();
            // Collected text shorter than two characters keeps the title from the path.
            if (body.length() >= 2) {
                title = body;
            }
            dedup.put(id, new WpsHit(path, title, netdisk));
        }
        list.addAll(dedup.values());
        return list;
    }

    /**
     * Takes the last path segment up to its first dash: "/r/123-abc" gives "123". Without a dash,
     * or with a dash first, the whole segment is returned.
     */
    private static String wpsIdOf(String path) {
        if (path == null) {
            return null;
        }
        int s = path.lastIndexOf('/');
        if (s >= 0) {
            path = path.substring(s + 1);
        }
        int dash = path.indexOf('-');
        return dash > 0 ? path.substring(0, dash) : path;
    }

    /**
     * Returns the URL-decoded text after the first dash of the last segment, or the raw text if
     * decoding fails: "/r/42-Some%20Name" gives "Some Name".
     */
    private static String wpsTitleFromPath(String path) {
        if (path == null) {
            return "";
        }
        int s = path.lastIndexOf('/');
        if (s >= 0) {
            path = path.substring(s + 1);
        }
        int dash = path.indexOf('-');
        if (dash >= 0 && dash + 1 < path.length()) {
            try {
                return URLDecoder.decode(path.substring(dash + 1), "UTF-8");
            } catch (Exception ignored) {
                return path.substring(dash + 1);
            }
        }
        return path;
    }

    private static String wpsPanLabel(String pan) {
        String p = pan != null ? pan.toLowerCase() : "";
        if (p.contains("quark")) {
            return "夸克网盘";
        }
        if (p.contains("baidu")) {
            return "百度网盘";
        }
        if (p.contains("ali")) {
            return "阿里云盘";
        }
        if (p.contains("guangya") || p.contains("xunlei") || p.contains("thunder")) {
            return "光鸭网盘";
        }
        return "网盘";
    }

    /**
     * Fetches the detail page, undoes escaped slashes and quotes, and returns the first Quark,
     * then Baidu, then Ali, then Guangya link found; a page with none gives null, and a failed
     * fetch throws.
     */
    private static String resolveWpsShareUrl(String detailPath) throws Exception {
        if (detailPath == null || detailPath.length() == 0) {
            return null;
        }
        String url = WPS_HOST + encodeWpsPath(detailPath);
        String html = httpGetHtml(url, WPS_HOST + "/");
        if (html == null) {
            return null;
        }
        String h = html.replace("\\/", "/").replace("\\\"", "\"");
        Matcher m = SHARE_QUARK.matcher(h);
        if (m.find()) {
            return normalizeShareUrl(m.group());
        }
        m = SHARE_BAIDU.matcher(h);
        if (m.find()) {
            return normalizeShareUrl(m.group());
        }
        m = SHARE_ALI.matcher(h);
        if (m.find()) {
            return normalizeShareUrl(m.group());
        }
        m = SHARE_GUANGYA.matcher(h);
        if (m.find()) {
            // A #/share/ form is rewritten to the s/ form before the scheme is added.
            return normalizeShareUrl(m.group().replace("#/share/", "s/"));
        }
        return null;
    }

    /**
     * Adds https to protocol-relative and scheme-less links; links that already have http or https
     * are returned trimmed.
     */
    private static String normalizeShareUrl(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        if (u.startsWith("//")) {
            u = "https:" + u;
        } else if (!u.startsWith("http://") && !u.startsWith("https://")) {
            u = "https://" + u;
        }
        return u;
    }

    /**
     * Encodes each path segment on its own so slashes stay literal and spaces become %20 instead
     * of +. Example: "/r/12-a b" gives "/r/12-a%20b". Empty segments keep their separators, and
     * the result always starts with a slash.
     */
    private static String encodeWpsPath(String path) {
        StringBuilder sb = new StringBuilder();
        String[] parts = path.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            String seg = parts[i];
            if (seg.length() == 0) {
                continue;
            }
            try {
                sb.append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
            } catch (Exception e) {
                sb.append(seg);
            }
        }
        String s = sb.toString();
        if (!s.startsWith("/")) {
            s = "/" + s;
        }
        return s;
    }

    /**
     * GET that throws for any non-2xx status and stops reading once more than 2000000 characters
     * are held.
     */
    private static String httpGetHtml(String urlStr, String referer) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(45000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*");
        conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
        if (referer != null) {
            conn.setRequestProperty("Referer", referer);
        }
        conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                        + "Chrome/120.0.0.0 Mobile Safari/537.36");
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new Exception("HTTP " + code);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), UTF8));
        StringBuilder sb = new StringBuilder();
        try {
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) >= 0) {
                sb.append(buf, 0, n);
                if (sb.length() > 2000000) {
                    break;
                }
            }
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
            conn.disconnect();
        }
        return sb.toString();
    }

    /**
     * Removes one leading name or resource-title label ending in a full-width or ASCII colon, then
     * trims; null gives an empty string.
     */
    private static String cleanTitle(String title) {
        if (title == null) {
            return "";
        }
        String t = title.trim();
        if (t.startsWith("名称：") || t.startsWith("名称:")) {
            t = t.substring(3).trim();
        } else if (t.startsWith("资源标题：") || t.startsWith("资源标题:")) {
            t = t.substring(5).trim();
        }
        return t;
    }

    /**
     * Builds one tappable card showing the netdisk tag, an optional hot marker, a check-state tag,
     * the title and a hint. Dead cards are drawn at 45% opacity and unconfirmed ones at 85%.
     */
    private static View bindItem(Activity activity, float dp, final Item it, int checkState) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(dp, 14), dp(dp, 12), dp(dp, 14), dp(dp, 12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC1E293B);
        bg.setCornerRadius(dp(dp, 14));
        bg.setStroke(dp(dp, 1), 0x55334155);
        card.setBackground(bg);
        if (checkState == CHECK_DEAD) {
            card.setAlpha(0.45f);
        } else if (checkState == CHECK_FAIL) {
            card.setAlpha(0.85f);
        }

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView ndTag = new TextView(activity);
        ndTag.setText(it.netdisk);
        ndTag.setTextColor(0xFFFFFFFF);
        ndTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        ndTag.setPadding(dp(dp, 6), dp(dp, 2), dp(dp, 6), dp(dp, 2));
        GradientDrawable tagBg = new GradientDrawable();
        tagBg.setColor(netdiskColor(it.netdisk));
        tagBg.setCornerRadius(dp(dp, 4));
        ndTag.setBackground(tagBg);
        head.addView(ndTag);

        // The hot marker depends only on a source value of "hot", in any case.
        if ("hot".equalsIgnoreCase(it.source)) {
            TextView hot = new TextView(activity);
            hot.setText("热门");
            hot.setTextColor(0xFFFFCC80);
            hot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            hot.setPadding(dp(dp, 8), 0, 0, 0);
            head.addView(hot);
        }
        if (checkState == CHECK_DEAD) {
            TextView dead = new TextView(activity);
            dead.setText("已失效");
            dead.setTextColor(0xFFFF8A80);
            dead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            dead.setPadding(dp(dp, 8), 0, 0, 0);
            head.addView(dead);
        } else if (checkState == CHECK_OK) {
            TextView ok = new TextView(activity);
            ok.setText("有效");
            ok.setTextColor(0xFF86EFAC);
            ok.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            ok.setPadding(dp(dp, 8), 0, 0, 0);
            head.addView(ok);
        } else if (checkState == CHECK_FAIL) {
            TextView fail = new TextView(activity);
            fail.setText("未确认");
            fail.setTextColor(0xFFFFCC80);
            fail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            fail.setPadding(dp(dp, 8), 0, 0, 0);
            head.addView(fail);
        }
        card.addView(head);

        TextView title = new TextView(activity);
        // An item without a title shows its URL instead.
        title.setText(it.title.length() > 0 ? it.title : it.url);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setPadding(0, dp(dp, 6), 0, 0);
        title.setMaxLines(3);
        card.addView(title);

        TextView hint = new TextView(activity);
        if (checkState == CHECK_DEAD) {
            hint.setText("链接已失效");
        } else if (checkState == CHECK_FAIL) {
            hint.setText("点击打开 · 状态未确认");
        } else {
            hint.setText("点击打开");
        }
        hint.setTextColor(0x88FFFFFF);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        hint.setPadding(0, dp(dp, 6), 0, 0);
        card.addView(hint);

        // The check state is fixed when the card is built; a later result takes effect through the
        // next re-render, which builds a new card.
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openItem(activity, it, checkState);
            }
        });
        return card;
    }

    private static TextView emptyLine(Activity activity, float dp, String text) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(0xCCB0BEC5);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(dp, 12), dp(dp, 28), dp(dp, 12), dp(dp, 28));
        return t;
    }

    /**
     * First matching substring decides; UC shares the Ali color, and unknown labels get a neutral
     * slate.
     */
    private static int netdiskColor(String netdisk) {
        String n = netdisk != null ? netdisk : "";
        if (n.contains("夸克")) {
            return 0xFFE67E22;
        }
        if (n.contains("百度")) {
            return 0xFF3B82F6;
        }
        if (n.contains("阿里") || n.contains("UC")) {
            return 0xFF14B8A6;
        }
        if (n.contains("光鸭")) {
            return 0xFFF59E0B;
        }
        if (n.contains("迅雷")) {
            return 0xFF0D9488;
        }
        if (n.contains("123")) {
            return 0xFF8B5CF6;
        }
        if (n.contains("天翼")) {
            return 0xFF7C3AED;
        }
        if (n.contains("移动")) {
            return 0xFF22C55E;
        }
        return 0xFF64748B;
    }

    /**
     * Web links open in QuarkPreviewActivity with the title, netdisk and check flags as extras; if
     * that fails, a toast is shown and the link goes to openUrl, which non-web links reach
     * directly.
     */
    private static void openItem(Activity activity, Item it, int checkState) {
        if (it == null || it.url == null || it.url.length() == 0) {
            Toast.makeText(activity, "链接无效", Toast.LENGTH_SHORT).show();
            return;
        }
        String u = it.url.trim();
        // Case-insensitive test of the scheme prefix.
        boolean web = u.regionMatches(true, 0, "http://", 0, 7)
                || u.regionMatches(true, 0, "https://", 0, 8);
        if (web) {
            try {
                Intent i = new Intent(activity, QuarkPreviewActivity.class);
                i.putExtra("url", u);
                i.putExtra("title", it.title);
                i.putExtra("netdisk", it.netdisk);
                i.putExtra("share_dead", checkState == CHECK_DEAD);
                i.putExtra("share_ok", checkState == CHECK_OK);
                activity.startActivity(i);
                return;
            } catch (Exception e) {
                Toast.makeText(activity, "打开预览失败：" + e.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }
        openUrl(activity, it.url);
    }

    static void openUrl(Activity activity, String url) {
        if (url == null || url.length() == 0) {
            Toast.makeText(activity, "链接无效", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK lets the view intent start a new task in the receiving app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always returns the same network hint, whatever raw contains.
     */
    public static String safeUserError(String raw) {
        return "搜索失败，请检查网络后重试";
    }

    /**
     * Rounds to the nearest pixel and never returns less than 1: density 2.75 with 12 gives 33,
     * and a value of 0 gives 1.
     */
    static int dp(float dp, int value) {
        return Math.max(1, (int) (value * dp + 0.5f));
    }
}
