/*
 * Drives TabMainActivity under Robolectric through its intents, address field, tabs, menus,
 * WebView callbacks, bookmarks and settings, asserting on views, shadows, dialogs and toasts. Each
 * test starts the activity with launch, which sets it up and then runs the main looper so that
 * posted work finishes. The helpers click, toolbarButton, menu, press and tabMenu idle the same
 * way after each action. controller and activity hold the latest launch, so view, web and loaded
 * always act on it. Tests that need a setting write it into the default preferences before
 * launching.
 */
package com.fensabex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdView;
import com.indiaka.naya.browser.R;

import de.mrapp.android.tabswitcher.TabSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import suggestions.SuggestionService;

@RunWith(RobolectricTestRunner.class)
public class TabMainActivityTest {
    /**
     * Set by launch; newIntent calls in the tests go through it to the running activity.
     */
    ActivityController<TabMainActivity> controller;
    TabMainActivity activity;

    /**
     * Runs before each test so that every launch finds the suggestion service registered.
     */
    @Before
    public void registerSuggestionService() {
        SuggestionService.register();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * idleFor advances the looper clock by three seconds and runs every task due by then, so work
     * posted with a delay of up to three seconds also runs.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Each call builds a new activity and replaces controller and activity, so later helpers see
     * only the newest one.
     */
    TabMainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(TabMainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    TabMainActivity launch() {
        // A MAIN intent with no data, so no page is loaded and the home page shows.
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    <T extends View> T view(int id) {
        // The generic return lets callers assign to the view type they expect without a cast; a
        // wrong type fails with ClassCastException at that assignment.
        return activity.findViewById(id);
    }

    TabSwitcher switcher() {
        return view(R.id.tab_switcher);
    }

    WebView web() {
        return view(R.id.webviews);
    }

    /**
     * getLastLoadedUrl is null when the WebView has loaded nothing, which is what the checks on
     * refused intents rely on.
     */
    String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    /**
     * Idles after each click, so a view or dialog opened by one id is ready for the next id in the
     * list.
     */
    void click(int... ids) {
        for (int id : ids) {
            view(id).performClick();
            idle();
        }
    }

    /** Back, Forward, Menu, Home, Add bookmark. */
    void toolbarButton(int index) {
        ((ViewGroup) view(R.id.toolbar)).getChildAt(index).performClick();
        idle();
    }

    String type(String text) {
        AutoCompleteTextView input = view(R.id.et_main_search);
        input.setText(text);
        // Only the ENTER key-down is sent and loaded is read without idling, so the assertions
        // rely on the load happening during this key event.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return loaded();
    }

    static AlertDialog dialog() {
        // getLatestAlertDialog gives the alert dialog created last, so message and press act on
        // the dialog that opened most recently.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * button is one of AlertDialog's BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL constants.
     */
    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** The URL that each tab's WebView loaded, in the order of the views. */
    static List<String> loadedUrls(View view, List<String> urls) {
        // The walk is depth first and adds a WebView before its children; a WebView that loaded
        // nothing adds null.
        if (view instanceof WebView)
            urls.add(shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                loadedUrls(((ViewGroup) view).getChildAt(i), urls);
        return urls;
    }

    @Test
    public void startShowsOneTabWithItsHomePageInTheLightTheme() {
        launch();
        assertEquals(1, switcher().getCount());
        assertEquals(View.VISIBLE, view(R.id.nsv_home).getVisibility());
        assertEquals(View.GONE, view(R.id.main_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.search_bar).getVisibility());
        // The grid has laid out eight shortcut rows.
        assertEquals(8, ((RecyclerView) view(R.id.rv_items)).getChildCount());
        for (int id : new int[]{R.id.ll_desktop, R.id.ll_download, R.id.ll_share, R.id.ll_bookmark,
                R.id.ll_add_bookmark, R.id.ll_setting, R.id.ll_reload, R.id.ll_fb, R.id.ll_whatsapp})
            assertTrue(view(id).hasOnClickListeners());
        // These five children are what toolbarButton indexes.
        assertEquals(5, ((ViewGroup) view(R.id.toolbar)).getChildCount());
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        // With resolveRefs true a boolean attribute comes back in data, non-zero for true.
        assertTrue(light.data != 0);
    }

    @Test
    public void urlsFromOtherAppsLoadInTheFirstTabAndNewIntentsInANewTab() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/view")));
        assertEquals("https://example.com/view", loaded());
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "shared words"));
        // Shared text and a web search both become a search URL with spaces encoded as +, so
        // shared words gives q=shared+words.
        assertEquals("https://www.google.com/search?q=shared+words", loaded());
        launch(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "query"));
        assertEquals("https://www.google.com/search?q=query", loaded());
        launch(new Intent().putExtra("url", "example.org"));
        assertEquals("http://example.org/", loaded());

        // newIntent reaches the running activity, and a VIEW intent there opens a second tab
        // instead of replacing the first page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.net/")));
        idle();
        assertEquals(2, switcher().getCount());
        // The depth-first order gives the first tab's URL before the second's.
        assertEquals(List.of("http://example.org/", "https://example.net/"),
                loadedUrls(activity.getWindow().getDecorView(), new ArrayList<>()));

        // no text to share, script and local files: no tab, nothing loaded
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("javascript:alert(1)")));
        controller.newIntent(new Intent().putExtra("url", " file:///sdcard/a.html"));
        idle();
        // Still two tabs: none of the three intents above added one.
        assertEquals(2, switcher().getCount());
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("javascript:alert(1)")));
        assertNull(loaded());
        // A fresh start with a script URL loads nothing and leaves the home page showing.
        assertEquals(View.VISIBLE, view(R.id.nsv_home).getVisibility());
    }

    @Test
    public void addressFieldLoadsUrlsKeepsFragmentsAndSearchesWords() {
        launch();
        click(R.id.search_bar);
        assertEquals(View.VISIBLE, view(R.id.main_layout).getVisibility());
        // Text with a dot and no space loads as a URL and keeps its #fragment, text with a space
        // is searched, and blank text gives about:blank.
        assertEquals("http://example.com/", type("example.com"));
        assertEquals("http://example.com/page#top", type("example.com/page#top"));
        assertEquals("https://www.google.com/search?q=two+words", type("two words"));
        assertEquals("about:blank", type("  "));
    }

    @Test
    public void shortcutLoadsItsUrl() {
        launch();
        ((RecyclerView) view(R.id.rv_items)).getChildAt(1).performClick();
        // Tapping the second row passes its URL on, so the page loads and the address layout is
        // shown.
        assertEquals("https://links.example/youtube", loaded());
        assertEquals(View.VISIBLE, view(R.id.main_layout).getVisibility());
    }

    @Test
    public void toolbarNavigationAndTheBackKey() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        shadowOf(web()).pushEntryToHistory("https://example.com/");
        // Two history entries let back and forward from the toolbar each run once.
        shadowOf(web()).pushEntryToHistory("https://example.com/next");
        toolbarButton(0);
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        toolbarButton(1);
        assertEquals(1, shadowOf(web()).getGoForwardInvocations());
        activity.onBackPressed();
        assertEquals(2, shadowOf(web()).getGoBackInvocations());
        // The back key first went back in the page's history; this one shows the home page without
        // finishing, and only a back key on the home page finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.nsv_home).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        // Home hides the page layout and clears the address text.
        toolbarButton(3);
        assertEquals(View.VISIBLE, view(R.id.nsv_home).getVisibility());
        assertEquals(View.GONE, view(R.id.main_layout).getVisibility());
        assertEquals("", ((AutoCompleteTextView) view(R.id.et_main_search)).getText().toString());
    }

    @Test
    public void tabsAreAddedShownClosedWithUndoAndAllClosed() {
        launch();
        TabSwitcher switcher = switcher();
        ViewGroup toolbar = switcher.getToolbars()[0];
        // Clicking the ImageButtons of the switcher's first toolbar adds a tab, going from one to
        // two.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        idle();
        assertEquals(2, switcher.getCount());

        // The toggle shows the switcher on the first click and hides it on the second.
        click(R.id.toggle_tab_switcher_menu_item);
        assertTrue(switcher.isSwitcherShown());
        click(R.id.toggle_tab_switcher_menu_item);
        assertFalse(switcher.isSwitcherShown());

        // Removing a tab shows a snackbar naming it, and the snackbar action brings the tab back.
        switcher.removeTab(switcher.getTab(0));
        idle();
        assertEquals(1, switcher.getCount());
        assertEquals("Closed New Tab", ((android.widget.TextView) view(R.id.snackbar_text)).getText().toString());
        click(R.id.snackbar_action);
        assertEquals(2, switcher.getCount());

        click(R.id.toggle_tab_switcher_menu_item);
        // performIdentifierAction returns true when the menu handled the id.
        assertTrue(switcher.getToolbarMenu().performIdentifierAction(R.id.close_all_tabs_menu_item, 0));
        idle();
        // Closing all tabs leaves none, and a single undo brings both back.
        assertEquals(0, switcher.getCount());
        click(R.id.snackbar_action);
        assertEquals(2, switcher.getCount());
    }

    /**
     * Opens the menu dialog with toolbar button 2, then clicks the given row in the dialog shown
     * last.
     */
    void menu(int id) {
        toolbarButton(2);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    @Test
    public void menuDialogReloadsAndShares() {
        // commit writes at once, so the launch below reads this text, which the app share rows
        // send.
        prefs().edit().putString("shareText", "Try this browser").commit();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        menu(R.id.ll_reload);
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        // The dialog is dismissed once a row has been chosen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        menu(R.id.ll_share);
        // Share starts a chooser wrapping a SEND intent that carries the page URL as its text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://example.com/", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));

        // With activity checks on, starting an intent that no registered activity resolves fails;
        // only the package added below resolves, so the next app row starts nothing and a toast is
        // shown instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.content.pm.ResolveInfo facebook = new android.content.pm.ResolveInfo();
        facebook.activityInfo = new android.content.pm.ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").setPackage("com.facebook.katana"), facebook);
        menu(R.id.ll_fb);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", shared.getPackage());
        assertEquals("Try this browser", shared.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.ll_whatsapp);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("WhatsApp app have not been installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void desktopSiteSwitchesTheUserAgentAndBack() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        // The mobile user agent is kept to compare against after toggling back.
        String mobile = web().getSettings().getUserAgentString();
        click(R.id.ll_desktop);
        // Desktop mode sets a user agent containing X11; Linux, turns on the wide viewport and
        // reloads; the second click restores both and reloads again.
        assertTrue(web().getSettings().getUserAgentString().contains("X11; Linux"));
        assertTrue(web().getSettings().getUseWideViewPort());
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        click(R.id.ll_desktop);
        assertEquals(mobile, web().getSettings().getUserAgentString());
        assertFalse(web().getSettings().getUseWideViewPort());
        assertEquals(2, shadowOf(web()).getReloadInvocations());
    }

    @Test
    public void pageDownloadAsksThenDownloadsOrOpens() {
        // Granted up front so the positive button goes straight to a DownloadManager request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        // A length of 2 * 1024 * 1024 bytes is expected as 2.00 MB in the message, and the file
        // name as the URL's last path segment.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://example.com/file.pdf",
                "agent", null, "application/pdf", 2 * 1024 * 1024);
        assertEquals("Filename: file.pdf\nSize: 2.00 MB\nURL: https://example.com/file.pdf", message());
        press(AlertDialog.BUTTON_POSITIVE);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The destination ends in the same Download/indianbrowser folder that DownloadActivity
        // lists.
        assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getDestination().getPath()
                .endsWith("/Download/indianbrowser/file.pdf"));

        shadowOf(web()).getDownloadListener().onDownloadStart("https://example.com/file.pdf",
                "agent", null, "application/pdf", 1);
        // The neutral button opens the file with a VIEW intent instead of downloading it.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Once unresolved starts fail, opening the next download shows a message dialog instead of
        // starting an activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web()).getDownloadListener().onDownloadStart("ftp://example.com/file.pdf",
                "agent", null, "application/pdf", 1);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Can't open files of this type. Try downloading instead.", message());
    }

    /**
     * Calls the WebView's long-click listener directly and returns whether it consumed the press.
     */
    boolean longPress() {
        return shadowOf(web()).getOnLongClickListener().onLongClick(web());
    }

    /** The page under a long press holds a link around an image. */
    @org.robolectric.annotation.Implements(WebView.class)
    public static class ImageLinkWebView extends org.robolectric.shadows.ShadowWebView {
        @org.robolectric.annotation.Implementation
        protected void requestFocusNodeHref(android.os.Message message) {
            // The platform's requestFocusNodeHref fills the message data with url and src keys for
            // the node under focus; here they are fixed so the long-press menu can read both.
            message.getData().putString("url", "https://example.com/link");
            message.getData().putString("src", "https://example.com/a.bin");
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ImageLinkWebView.class)
    public void longPressOnLinksAndImages() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        // For a link hit the menu items are expected as 0 open in a new tab, 1 copy to the
        // clipboard and 2 show the URL in a message.
        shadowOf(web()).setHitTestResult(shadowOf(web()).createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/link"));
        assertTrue(longPress());
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("https://example.com/link", activity.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        longPress();
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("https://example.com/link", message());
        longPress();
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals(2, switcher().getCount());
        assertTrue(loadedUrls(activity.getWindow().getDecorView(), new ArrayList<>())
                .contains("https://example.com/link"));

        // An image inside a link, with no extra, takes its title from the href; item 4 shows the
        // image URL and item 3 asks for the storage permission with request code 3.
        shadowOf(web()).setHitTestResult(shadowOf(web()).createHitTestResult(
                WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, null));
        longPress();
        assertEquals("https://example.com/link", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(4);
        assertEquals("Image: https://example.com/a.bin", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(3);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void httpAuthAndSslErrorDialogsReachTheHandler() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        List<String> calls = new ArrayList<>();
        // The username and password typed into the auth dialog reach this proceed when the
        // positive button is pressed.
        shadowOf(web()).getWebViewClient().onReceivedHttpAuthRequest(web(), new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                calls.add(username + ":" + password);
            }
        }, "example.com", "realm");
        ((android.widget.EditText) dialog().findViewById(R.id.username)).setText("ann");
        ((android.widget.EditText) dialog().findViewById(R.id.password)).setText("secret");
        press(AlertDialog.BUTTON_POSITIVE);

        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.add("proceed");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        };
        // The certificate's subject and issuer names appear in the message under Issued to and
        // Issued by.
        SslCertificate certificate = new SslCertificate("CN=example.com", "CN=Test CA", (java.util.Date) null, null);
        shadowOf(web()).getWebViewClient().onReceivedSslError(web(), handler,
                new SslError(SslError.SSL_EXPIRED, certificate, "https://example.com/"));
        assertTrue(message().startsWith("Error: Expired\nURL: https://example.com/\n\nCertificate:\n"
                + "Issued to: CN=example.com\nIssued by: CN=Test CA\n"));
        press(AlertDialog.BUTTON_POSITIVE);
        // SslError ignores a code of SSL_MAX_ERROR or more, so getPrimaryError gives -1 and the
        // message reads Unknown error -1.
        shadowOf(web()).getWebViewClient().onReceivedSslError(web(), handler,
                new SslError(SslError.SSL_MAX_ERROR, certificate, "https://example.com/"));
        assertTrue(message().startsWith("Error: Unknown error -1\n"));
        press(AlertDialog.BUTTON_NEGATIVE);
        // The handlers are called in order: credentials, then proceed from the positive button,
        // then cancel from the negative one.
        assertEquals(List.of("ann:secret", "proceed", "cancel"), calls);
    }

    @Test
    public void pickedFileGoesBackToThePage() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        List<Uri[]> results = new ArrayList<>();
        // createIntent returns this same object and receiveResult is given it, so the shadow
        // matches the result to the started request.
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return picker; }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        // onShowFileChooser returns true when it takes the callback and starts the picker.
        assertTrue(shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), results::add, params));
        Uri file = Uri.parse("content://files/photo.jpg");
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, results.get(0)[0]);
        shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), results::add, params);
        // A cancelled pick reports null to the callback rather than an empty array.
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_CANCELED, null);
        assertNull(results.get(1));
    }

    @Test
    public void progressBarShowsFollowsAndHides() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        ProgressBar bar = view(R.id.progressbar);
        // Hidden by hand so that onPageStarted has to show it again, with its progress reset to 0.
        bar.setVisibility(View.GONE);
        shadowOf(web()).getWebViewClient().onPageStarted(web(), "https://example.com/", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0, bar.getProgress());
        // Progress is copied to the bar, and at 100 the bar is hidden.
        shadowOf(web()).getWebChromeClient().onProgressChanged(web(), 40);
        assertEquals(40, bar.getProgress());
        shadowOf(web()).getWebChromeClient().onProgressChanged(web(), 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void adsAreAddedAndLoadedOnlyWhenTheSettingIsOn() {
        launch();
        // With isAdsShow unset, neither ad container gets a child.
        assertEquals(0, ((ViewGroup) view(R.id.fbAds)).getChildCount());
        assertEquals(0, ((ViewGroup) view(R.id.fbAdsBottom)).getChildCount());
        // The next launch reads true and places an AdView in both containers.
        prefs().edit().putBoolean("isAdsShow", true).commit();
        launch();
        assertTrue(((ViewGroup) view(R.id.fbAds)).getChildAt(0) instanceof AdView);
        assertTrue(((ViewGroup) view(R.id.fbAdsBottom)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void uncaughtExceptionIsLoggedThenPassedOn() {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            launch();
            RuntimeException crash = new RuntimeException("crash");
            // The handler in place after launch logs the throwable under the CrashLogger tag and
            // then passes it to the handler that was the default before launch.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, ShadowLog.getLogsForTag("CrashLogger").get(0).throwable);
            assertEquals(List.of(crash), passedOn);
        } finally {
            // The default handler is process-wide, so it is restored here to keep it from reaching
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /**
     * Polls up to 100 times, sleeping 50 ms and idling three looper seconds each time, so it waits
     * about 5 seconds of real time; it returns without failing and leaves a timeout to the next
     * assertion.
     */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void typedTextBringsSuggestionsIntoTheDropdown() throws Exception {
        launch();
        click(R.id.search_bar);
        AutoCompleteTextView input = view(R.id.et_main_search);
        input.setText("how to");
        // Suggestions arrive off the main thread, so the adapter is polled until it has rows.
        await(() -> input.getAdapter().getCount() > 0);
        assertEquals(10, input.getAdapter().getCount());
        assertEquals("how to tie a tie", input.getAdapter().getItem(1));

        android.widget.TextView row = (android.widget.TextView) input.getAdapter()
                .getView(1, null, new android.widget.FrameLayout(activity));
        // Laid out 400 px wide, a touch at x 395 lands near the row's right end, which is expected
        // to put that suggestion's text into the field without loading it.
        row.layout(0, 0, 400, 60);
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0,
                android.view.MotionEvent.ACTION_DOWN, 395, 30, 0));
        assertEquals("how to tie a tie", input.getText().toString());

        // An item click loads a search for how to tie a tie, with its spaces encoded as +.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("https://www.google.com/search?q=how+to+tie+a+tie", loaded());

        // text that completes to nothing, and an answer that fills the whole buffer, filtered off
        // the main thread as the dropdown does
        for (String text : new String[]{"xyz", "how to " + "x".repeat(16 * 1024)}) {
            // found starts at -2, so a filter whose callback never runs fails the check.
            int[] found = {-2};
            android.widget.Filter filter = ((android.widget.Filterable) input.getAdapter()).getFilter();
            Thread filtering = new Thread(() -> filter.filter(text, count -> found[0] = count));
            filtering.setDaemon(true);
            filtering.start();
            // join waits at most 5 seconds, and the daemon flag keeps a stuck thread from holding
            // the JVM open.
            filtering.join(5000);
            assertEquals(0, found[0]);
        }
    }

    /**
     * Opens the bookmark dialog and returns item 0 of its adapter, the cursor moved to the first
     * row.
     */
    Cursor bookmarks() {
        menu(R.id.ll_bookmark);
        return (Cursor) dialog().getListView().getAdapter().getItem(0);
    }

    /**
     * option picks a row of the long-press menu (0 rename, 1 change URL, 2 delete); text, when
     * given, is typed into the edit dialog that follows and confirmed.
     */
    void longPressBookmark(int option, String text) {
        bookmarks();
        android.widget.ListView list = dialog().getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(dialog()).clickOnItem(option);
        if (text != null) {
            ((android.widget.EditText) shadowOf(dialog()).getView()).setText(text);
            press(AlertDialog.BUTTON_POSITIVE);
        }
    }

    @Test
    public void bookmarksAreAddedListedOpenedRenamedRepointedAndDeleted() {
        launch();
        toolbarButton(4); // no page yet: nothing to bookmark
        menu(R.id.ll_bookmark);
        assertEquals(0, dialog().getListView().getAdapter().getCount());
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        toolbarButton(4);
        assertEquals("Bookmarked!", ShadowToast.getTextOfLatestToast());
        Cursor row = bookmarks();
        assertEquals("https://example.com/", row.getString(row.getColumnIndex("url")));
        longPressBookmark(0, "Example");
        longPressBookmark(1, "https://example.org/");
        row = bookmarks();
        assertEquals("Example", row.getString(row.getColumnIndex("title")));
        // Opening the renamed and repointed bookmark loads its new URL.
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals("https://example.org/", loaded());
        longPressBookmark(2, null);
        assertEquals("Remove from Bookmark!", ShadowToast.getTextOfLatestToast());
        menu(R.id.ll_bookmark);
        assertEquals(0, dialog().getListView().getAdapter().getCount());
    }

    /**
     * Runs an item of the tab toolbar's menu; with a permission given, it checks the request code,
     * grants the permission and passes on the result the system would deliver after the user
     * allowed it.
     */
    void tabMenu(int id, String permission, int code) {
        ((androidx.appcompat.widget.Toolbar) view(R.id.tab_toolbar)).getMenu()
                .performIdentifierAction(id, 0);
        idle();
        if (permission != null) {
            assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            activity.onRequestPermissionsResult(code, new String[]{permission},
                    new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
            idle();
        }
    }

    @Test
    public void bookmarksAreExportedAndImportedBack() throws Exception {
        // The URL holds an ampersand, which the export writes raw in HREF and as &amp; in the link
        // text, with both dates as 0.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/?a=1&b=2")));
        toolbarButton(4);
        tabMenu(R.id.export_bookmarks_menu_item, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
        java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "bookmarks.html");
        String html = new String(java.nio.file.Files.readAllBytes(file.toPath()));
        assertTrue(html.contains("<DT><A HREF=\"https://example.com/?a=1&b=2\" ADD_DATE=\"0\" "
                + "LAST_MODIFIED=\"0\">https://example.com/?a=1&amp;b=2</A>"));
        // Exporting again, with the permission now held, finds the file and asks before
        // overwriting it.
        tabMenu(R.id.export_bookmarks_menu_item, null, 0);
        assertEquals("The file bookmarks.html already exists on SD card. Overwrite?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bookmarks exported to bookmarks.html on SD card", ShadowToast.getTextOfLatestToast());

        tabMenu(R.id.import_bookmarks_menu_item, android.Manifest.permission.READ_EXTERNAL_STORAGE, 2);
        // The import adds the exported entry again, titled by its URL, so the list holds two rows.
        assertEquals("Imported 1 bookmarks", ShadowToast.getTextOfLatestToast());
        menu(R.id.ll_bookmark);
        Cursor rows = (Cursor) dialog().getListView().getAdapter().getItem(1);
        assertEquals(2, rows.getCount());
        assertEquals("https://example.com/?a=1&b=2", rows.getString(rows.getColumnIndex("title")));

        // A file without entries gets one message, and a missing file another.
        java.nio.file.Files.write(file.toPath(), "<DL></DL>".getBytes());
        tabMenu(R.id.import_bookmarks_menu_item, null, 0);
        assertEquals("No bookmarks found in bookmarks.html", message());
        file.delete();
        tabMenu(R.id.import_bookmarks_menu_item, null, 0);
        assertEquals("Bookmarks should be placed in a bookmarks.html file on the SD Card", message());
    }

    @Test
    public void bookmarkActionsSayWhenTheDatabaseCantBeOpened() {
        // A directory at the database path makes opening bookmarks.db fail, and both import and
        // export report it.
        RuntimeEnvironment.getApplication().getDatabasePath("bookmarks.db").mkdirs();
        launch();
        tabMenu(R.id.import_bookmarks_menu_item, null, 0);
        assertEquals("Can't open bookmarks database", message());
        tabMenu(R.id.export_bookmarks_menu_item, null, 0);
        assertEquals("Can't open bookmarks database", message());
    }

    @Test
    public void downloadsScreenListsTheSavedFiles() throws Exception {
        launch();
        // The downloads row starts an activity, whose intent is then used to build
        // DownloadActivity.
        click(R.id.ll_download);
        Intent started = shadowOf(activity).getNextStartedActivity();
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, started).setup().get();
        // With the folder absent, the list has no rows and its empty view shows.
        assertEquals(View.VISIBLE, screen.findViewById(android.R.id.empty).getVisibility());
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), "indianbrowser");
        dir.mkdirs();
        new java.io.File(dir, "file.pdf").createNewFile();
        // A new instance is built because the activity reads the folder only in onCreate.
        screen = Robolectric.buildActivity(DownloadActivity.class, started).setup().get();
        assertEquals("file.pdf", screen.getListAdapter().getItem(0));
        assertEquals(View.GONE, screen.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void settingsScreenChoosesTheThemeOfTheNextStart() {
        launch();
        click(R.id.ll_setting);
        Intent started = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ((android.preference.ListPreference) settings.findPreference("theme")).setValue("1");
        launch();
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }
}
