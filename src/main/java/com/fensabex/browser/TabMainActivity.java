package com.fensabex.browser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.b.a.e_2;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.fensabex.browser.util.CrashLogger;
import com.fensabex.browser.util.PrefsHelper;
import com.indiaka.naya.browser.R;

import de.mrapp.android.tabswitcher.TabSwitcher;
import de.mrapp.android.tabswitcher.AbstractState;
import de.mrapp.android.tabswitcher.AddTabButtonListener;
import de.mrapp.android.tabswitcher.Animation;
import de.mrapp.android.tabswitcher.Layout;
import de.mrapp.android.tabswitcher.PeekAnimation;
import de.mrapp.android.tabswitcher.PullDownGesture;
import de.mrapp.android.tabswitcher.RevealAnimation;
import de.mrapp.android.tabswitcher.StatefulTabSwitcherDecorator;
import de.mrapp.android.tabswitcher.SwipeGesture;
import de.mrapp.android.tabswitcher.Tab;
import de.mrapp.android.tabswitcher.TabPreviewListener;
import de.mrapp.android.tabswitcher.TabSwitcherListener;

import de.mrapp.android.util.DisplayUtil;
import de.mrapp.android.util.ThemeUtil;
import de.mrapp.android.util.multithreading.AbstractDataBinder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The main activity of the app. It makes use of a {@link TabSwitcher}, which allows the user to
 * navigate between multiple tabs.
 */
public class TabMainActivity extends AppCompatActivity implements
        TabSwitcherListener, View.OnClickListener {

    /**
     * The TAG, which is used to identify log output, which has been logged by the activity.
     */
    private static final String TAG = TabMainActivity.class.getSimpleName();

    /**
     * The key string, which is used to map the index of a tab.
     */
    private static final String TAB_INDEX_KEY = TabMainActivity.class.getName() + "::ViewType";

    /**
     * The user agent, which asks web sites for the desktop version of their pages.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    /**
     * The ads.
     */
    private AdView bannerAdView, rectAdView;

    /**
     * The tab switcher, which is used by the activity.
     */
    private TabSwitcher tabSwitcher;
    private NestedScrollView homeScrollView;
    private RelativeLayout mainLayout;

    /**
     * The snackbar, which is used to show undo messages.
     */
    private Snackbar snackbar;
    private RecyclerView itemsRecycler;
    private RecyclerView newsRecycler;
    private WebView webView;
    private ProgressBar progressBar;
    private AutoCompleteTextView searchInput;
    private boolean viewportLocked;
    private ValueCallback<Uri[]> fileCallback;
    private Dialog menuDialog;
    private SQLiteDatabase database;
    /**
     * The download that waits for the storage permission.
     */
    private String pendingDownloadUrl, pendingDownloadName;
    /**
     * The handler that logs uncaught exceptions, once it is set.
     */
    private static Thread.UncaughtExceptionHandler crashHandler;

    /**
     * The decorator, which is used by the tab switcher.
     */
    private TabDecorator tabDecorator;

    private final View[] placeholderViews = new View[1];
    final String toolbarButtonNames[][] = {
            {"Back"},
            {"Forward"},
            {"Menu"},
            {"Home"},
            {"Add bookmark"}
    };

    /**
     * The index, which is given to the next tab that is created.
     */
    int tabCounter = -1;

    public TabMainActivity() {
        new e_2();
        // Register the buttons, which can be shown in the toolbar of a tab.
        new ToolbarButton("Home", R.drawable.home, this::showHomePage);
        new ToolbarButton("Back", R.drawable.back, () -> {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });
        new ToolbarButton("Forward", R.drawable.forward, () -> {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        });
        new ToolbarButton("Menu", R.drawable.option, this::showMenuDialog);
        new ToolbarButton("Add bookmark", R.drawable.bookmark_, this::addBookmark);
    }

    /**
     * Creates an animation, which moves a newly added tab or a tab to be removed towards the center
     * and bottom of the tab switcher.
     *
     * @return The animation, which has been created, as an instance of the class {@link
     * de.mrapp.android.tabswitcher.Animation}
     */
    private Animation createCenterAnimation() {
        return new PeekAnimation.Builder().setX(tabSwitcher.getWidth() / 2f).create();
    }

    /**
     * Creates an animation, which moves a newly added tab or a tab to be removed to the position of
     * the button, which is used to add tabs.
     *
     * @return The animation, which has been created, as an instance of the class {@link
     * de.mrapp.android.tabswitcher.Animation}
     */
    private Animation createButtonAnimation() {
        float x = 0, y = 0;
        View button = findToolbarButton();

        if (button != null) {
            int[] location = new int[2];
            button.getLocationInWindow(location);
            x = location[0] + button.getWidth() / 2f;
            y = location[1] + button.getHeight() / 2f;
        }

        return new RevealAnimation.Builder().setX(x).setY(y).create();
    }

    /**
     * Creates and returns a new tab, which loads a specific URL once it is shown.
     *
     * @param index
     *         The index of the tab as an {@link Integer} value
     * @param initUrl
     *         The URL, which should be loaded by the tab, or an empty string
     * @return The tab, which has been created, as an instance of the class {@link Tab}.
     */
    private Tab newTab(int index, String initUrl) {
        Tab tab = new Tab("New Tab");
        Bundle args = new Bundle();
        args.putInt(TAB_INDEX_KEY, tabCounter++);
        args.putString("", initUrl);
        tab.setParameters(args);
        return tab;
    }

    private View.OnClickListener createSwitcherClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                tabSwitcher.toggleSwitcherVisibility();
            }
        };
    }

    public interface UrlSelectedListener {
        void onUrlSelected(String url);
    }

    private void loadUrlOrSearch(String reqUrl) {
        String url = reqUrl.trim();
        if (url.isEmpty())
            url = "about:blank";

        // If the input is not an Android scheme and contains a space or is not a web url,
        // do a search
        if(!url.startsWith("about:")
                && !url.startsWith("javascript:")
                && !url.startsWith("file:")
                && !url.startsWith("data:")
                && (url.indexOf(' ') != -1 || !Patterns.WEB_URL.matcher(url).matches())) {
            url = URLUtil.composeSearchUrl(url,
                    "https://www.google.com/search?q=%s", "%s");
        }
        else {
            // Otherwise, the prefix of the url has to be guessed

            // First, preserve url fragment
            int hashIndex = url.indexOf('#');
            String guess = URLUtil.guessUrl(url);
            // If guessUrl didn't add a fragment back, re-add it
            if(hashIndex != -1 && guess.indexOf('#') == -1)
                guess += url.substring(hashIndex);
            url = guess;
        }

        webView.loadUrl(url);
        hideKeyboard();
    }

    private Toolbar.OnMenuItemClickListener createMenuListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.export_bookmarks_menu_item:
                        exportBookmarks();
                        return true;
                    case R.id.import_bookmarks_menu_item:
                        importBookmarks();
                        return true;
                    case R.id.close_all_tabs_menu_item:
                        tabSwitcher.clear();
                        return true;
                }
                return false;
            }
        };
    }

    private void showSearchOrHome(String initialUrl) {
        if (!TextUtils.isEmpty(initialUrl)) {
            searchInput.setText(initialUrl);
            loadUrlOrSearch(searchInput.getText().toString());
            homeScrollView.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            searchInput.setSelected(true);
            searchInput.requestFocus();
        } else {
            homeScrollView.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates and returns a callback, which clears the state of removed tabs, once the undo
     * snackbar has been dismissed without its action being used.
     *
     * @param tabs
     *         An array, which contains the tabs, which have been removed, as instances of the class
     *         {@link Tab}
     * @return The callback, which has been created, as an instance of the class {@link
     * BaseTransientBottomBar.BaseCallback}
     */
    private BaseTransientBottomBar.BaseCallback<Snackbar> createUndoCallback(final Tab... tabs) {
        return new BaseTransientBottomBar.BaseCallback<Snackbar>() {

            @Override
            public void onDismissed(final Snackbar transientBottomBar, final int event) {
                if (event != DISMISS_EVENT_ACTION) {
                    for (Tab tab : tabs) {
                        tabSwitcher.clearSavedState(tab);
                        tabDecorator.clearState(tab);
                    }
                }
            }

        };
    }

    /**
     * Creates and returns a listener, which allows to undo the removal of one or several tabs.
     *
     * @param snackbar
     *         The snackbar, the listener belongs to, as an instance of the class {@link Snackbar}.
     *         The snackbar may not be null
     * @param tabIndex
     *         The index of the first tab within the arrays, which have been removed, as an {@link
     *         Integer} value
     * @param tabs
     *         An array, which contains the tabs, which should be restored, as instances of the class
     *         {@link Tab}. The array may not be null
     * @return The listener, which has been created, as an instance of the type {@link
     * View.OnClickListener}
     */
    private View.OnClickListener createUndoClickListener(final Snackbar snackbar,
                                                         final int tabIndex,
                                                         final Tab... tabs) {
        return new View.OnClickListener() {


            @Override
            public void onClick(final View v) {
                snackbar.setAction(null, null);

                if (tabSwitcher.isSwitcherShown()) {
                    tabSwitcher.addAllTabs(tabs, tabIndex);
                } else if (tabs.length == 1) {
                    tabSwitcher.addTab(tabs[0], 0, createCenterAnimation());
                }

            }

        };
    }

    /**
     * Populates a specific toolbar, which is shown for example on the tab switcher's tabs.
     *
     * @param container
     *         The parent view, which serves as the toolbar's container, as an instance of the class
     *         {@link ViewGroup}. The parent view may not be null
     */
    private void populateToolbar(final ViewGroup container) {
        for (String[] toolbarButtonList : toolbarButtonNames) {
            View view = getLayoutInflater().inflate(R.layout.toolbar_button, container, false);
            container.addView(view);
            Runnable singleClickAction = null;
            if(toolbarButtonList[0] != null) {
                ToolbarButton toolbarButtonInfo = getToolbarButton(toolbarButtonList[0]);
                ((ImageView)view.findViewById(R.id.btnShortClick)).setImageResource(toolbarButtonInfo.iconResId);
                singleClickAction = toolbarButtonInfo.action;
            }
            setButtonAction(view, singleClickAction, null, null);
        }
    }

    private OnApplyWindowInsetsListener createInsetsListener() {
        return new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(final View v, final WindowInsetsCompat insets) {
                int leftOffset = insets.getSystemWindowInsetLeft();
                int topOffset = insets.getSystemWindowInsetTop();
                int rightOffset = insets.getSystemWindowInsetRight();
                int bottomOffset = insets.getSystemWindowInsetBottom();
                tabSwitcher.setPadding(leftOffset, topOffset, rightOffset, bottomOffset);
                float outerTopOffset = topOffset;

                if (tabSwitcher.getLayout() == Layout.TABLET) {
                    outerTopOffset += getResources()
                            .getDimensionPixelSize(R.dimen.tablet_tab_container_height);
                }
                RectF contentBounds = new RectF(leftOffset, outerTopOffset,
                        DisplayUtil.getDisplayWidth(TabMainActivity.this) - rightOffset,
                        ThemeUtil.getDimensionPixelSize(TabMainActivity.this, R.attr.actionBarSize) + outerTopOffset);
                tabSwitcher.addDragGesture(new SwipeGesture.Builder().setTouchableArea(contentBounds).create());
                tabSwitcher.addDragGesture(new PullDownGesture.Builder().setTouchableArea(contentBounds).create());
                return insets;
            }
        };
    }

    private void setButtonAction(View view, final Runnable singleClickRunnable, Runnable longPressRunnable, Runnable doubleClickRunnable) {
        if(singleClickRunnable != null)
            view.setOnClickListener(v -> singleClickRunnable.run());
    }

    private void exportBookmarks() {
        if(database == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Export bookmarks error")
                    .setMessage("Can't open bookmarks database")
                    .setPositiveButton("OK", (dialog, which) -> {}).show();
            return;
        }

        if(!requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                null, 1))
            return;

        File file = new File(Environment.getExternalStorageDirectory(), "bookmarks.html");

        if(file.exists()) {
            new AlertDialog.Builder(this)
                    .setTitle("Export bookmarks")
                    .setMessage("The file bookmarks.html already exists on SD card. Overwrite?")
                    .setNegativeButton("Cancel", (dialog, which) -> {})
                    .setPositiveButton("Overwrite", (dialog, which) -> {
                        file.delete();
                        exportBookmarks();
                    }).show();
            return;
        }

        try (FileOutputStream fout = new FileOutputStream(file);
             BufferedWriter out = new BufferedWriter(
                    new OutputStreamWriter(fout))) {

            out.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n");
            out.write("<!-- This is an automatically generated file.\n");
            out.write("     It will be read and overwritten.\n");
            out.write("     DO NOT EDIT! -->\n");
            out.write("<META HTTP-EQUIV=\"Content-Type\" " +
                    "CONTENT=\"text/html; charset=UTF-8\">\n");
            out.write("<TITLE>Bookmarks</TITLE>\n");
            out.write("<H1>Bookmarks Menu</H1>\n\n<DL><p>\n");

            try (Cursor cursor = database.rawQuery("SELECT title, url FROM bookmarks", null)) {
                int titleIndex = cursor.getColumnIndex("title");
                int urlIndex = cursor.getColumnIndex("url");

                while (cursor.moveToNext()) {
                    out.write("    <DT><A HREF=\"" + cursor.getString(urlIndex) +
                            "\" ADD_DATE=\"0\" LAST_MODIFIED=\"0\">");
                    out.write(Html.escapeHtml(cursor.getString(titleIndex)));
                    out.write("</A>\n");
                }
            }

            out.write("</DL>\n");
            out.close();

            Toast.makeText(this,
                    "Bookmarks exported to bookmarks.html on SD card",
                    Toast.LENGTH_LONG).show();
        }
        catch (IOException e) {
            new AlertDialog.Builder(this)
            .setTitle("Export bookmarks error")
            .setMessage(e.toString())
            .setPositiveButton("OK", (dialog, which) -> {}).show();
        }
    }

    @SuppressLint("DefaultLocale")
    private void importBookmarks() {
        if(database == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Import bookmarks error")
                    .setMessage("Can't open bookmarks database")
                    .setPositiveButton("OK", (dialog, which) -> {}).show();
            return;
        }

        if(!requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE,
                null, 2))
            return;

        File file = new File(Environment.getExternalStorageDirectory(), "bookmarks.html");

        StringBuilder sb = new StringBuilder();
        {
            try (FileInputStream fin = new FileInputStream(file);
                 BufferedReader in = new BufferedReader(
                        new InputStreamReader(fin, StandardCharsets.UTF_8))) {
                char[] data = new char[16 * 1024];
                int read;
                while ((read = in.read(data)) != -1) {
                    sb.append(data, 0, read);
                }
                in.close();
            }
            catch (FileNotFoundException e) {
                new AlertDialog.Builder(this)
                        .setTitle("Import bookmarks error")
                        .setMessage("Bookmarks should be placed in a bookmarks.html file on the " +
                                "SD Card")
                        .setPositiveButton("OK", (dialog, which) -> {}).show();
                return;
            }
            catch (IOException e) {
                new AlertDialog.Builder(this)
                        .setTitle("Import bookmarks error")
                        .setMessage(e.toString())
                        .setPositiveButton("OK", (dialog, which) -> {}).show();
                return;
            }
        }

        ArrayList<Bookmark> bookmarks = new ArrayList<>();
        Pattern p = Pattern.compile("<A HREF=\"([^\"]*)\"[^>]*>([^<]*)</A>");
        Matcher m = p.matcher(sb);
        while (m.find()) {
            Bookmark bookmark = new Bookmark();
            bookmark.url = m.group(1);
            bookmark.title = m.group(2);
            if(bookmark.url != null && bookmark.title != null) {
                bookmark.title = Html.fromHtml(bookmark.title).toString();
                bookmarks.add(bookmark);
            }
        }

        if(bookmarks.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Import bookmarks")
                    .setMessage("No bookmarks found in bookmarks.html")
                    .setPositiveButton("OK", (dialog, which) -> {}).show();
            return;
        }

        try {
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement(
                    "INSERT INTO bookmarks (title, url) VALUES (?,?)");
            for(Bookmark bookmark : bookmarks) {
                statement.bindString(1, bookmark.title);
                statement.bindString(2, bookmark.url);
                statement.execute();
            }
            database.setTransactionSuccessful();

            Toast.makeText(this,
                    String.format("Imported %d bookmarks", bookmarks.size()),
                    Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
    }

    private void requestDesktopSite() {
        viewportLocked = !viewportLocked;
        WebSettings settings = webView.getSettings();
        settings.setUserAgentString(viewportLocked ? DESKTOP_USER_AGENT : null);
        settings.setUseWideViewPort(viewportLocked);
        webView.reload();
    }

    private void showBookmarks() {
        if(database == null)
            return;

        final Cursor cursor = database.rawQuery("SELECT title, url, id as _id FROM bookmarks", null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Bookmarks")
                .setOnDismissListener(dialog1 -> cursor.close())
                .setCursor(cursor, (dialog1, which) -> {
                    cursor.moveToPosition(which);
                    // load bookmark
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    searchInput.setText(url);
                    loadUrlOrSearch(url);
                }, "title").create();

        // A long click allows to rename, change the url of or delete a bookmark.
        dialog.getListView().setOnItemLongClickListener((parent, view, which, id) -> {
            cursor.moveToPosition(which);

            final int bookmarkId = cursor.getInt(cursor.getColumnIndex("_id"));
            final String oldTitle = cursor.getString(cursor.getColumnIndex("title"));
            final String oldUrl = cursor.getString(cursor.getColumnIndex("url"));

            dialog.dismiss();

            new AlertDialog.Builder(TabMainActivity.this)
                    .setTitle(oldTitle)
                    .setItems(new String[]{ "Rename", "Change URL", "Delete" }, (dialog1, which1) -> {
                        AlertDialog.Builder builder;
                        switch (which1) {
                            case 0: { // rename
                                EditText input = new EditText(TabMainActivity.this);
                                input.setText(oldTitle);
                                builder = new AlertDialog.Builder(TabMainActivity.this)
                                        .setTitle("Rename bookmark")
                                        .setView(input)
                                        .setPositiveButton("Rename", (dialog2, which2) -> {
                                            // rename
                                            database.execSQL("UPDATE bookmarks SET title=? WHERE id=?",
                                                    new Object[]{ input.getText(), bookmarkId });
                                            Toast.makeText(TabMainActivity.this,
                                                    "Bookmark rename done!",
                                                    Toast.LENGTH_SHORT).show();
                                        })
                                        .setNegativeButton("Cancel", (dialog2, which2) -> {});
                                break;
                            }
                            case 1: { // change url
                                EditText input = new EditText(TabMainActivity.this);
                                input.setText(oldUrl);
                                builder = new AlertDialog.Builder(TabMainActivity.this)
                                        .setTitle("Change bookmark URL")
                                        .setView(input)
                                        .setPositiveButton("Change URL", (dialog2, which2) -> {
                                            // update the url
                                            database.execSQL("UPDATE bookmarks SET url=? WHERE id=?",
                                                    new Object[]{ input.getText(), bookmarkId });
                                            Toast.makeText(TabMainActivity.this,
                                                    "Bookmark url changed!",
                                                    Toast.LENGTH_SHORT).show();
                                        })
                                        .setNegativeButton("Cancel", (dialog2, which2) -> {});
                                break;
                            }
                            case 2: // delete
                                database.execSQL("DELETE FROM bookmarks WHERE id = ?",
                                        new Object[]{ bookmarkId });
                                Toast.makeText(TabMainActivity.this, "Remove from Bookmark!",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            default:
                                return;
                        }

                        builder.show();
                    }).show();

            // return true to signal the long click is consumed
            // if we return false, a short click is triggered after this
            return true;
        });

        dialog.show();
    }

    private void addBookmark() {
        // Bookmarks the current title and url, once a page is loaded
        if(database == null || webView.getUrl() == null)
            return;

        ContentValues values = new ContentValues(2);
        values.put("title", webView.getTitle());
        values.put("url", webView.getUrl());
        database.insert("bookmarks", null, values);
        Toast.makeText(TabMainActivity.this,
                "Bookmarked!", Toast.LENGTH_SHORT).show();
    }

    private View findToolbarButton() {
        Toolbar[] toolbars = tabSwitcher.getToolbars();

        if(toolbars != null) {
            ViewGroup toolbar = toolbars != null && toolbars.length > 1 ? toolbars[1] : toolbars[0];
            int count = toolbar.getChildCount();

            for (int i = 0; i < count; i++) {
                View view = toolbar.getChildAt(i);

                if (view instanceof ImageButton) {
                    return view;
                }
            }
        }

        return null;
    }

    /**
     * Shows a specific snackbar, which allows to undo the action, which have caused the tabs, which
     * are passed as a parameter, to be removed.
     *
     * @param text
     *         The text, which should be shown by the snackbar, as an instance of the type {@link
     *         CharSequence}
     * @param tabIndex
     *         The index of the first tab, which have been removed, as an {@link Integer} value
     * @param tabs
     *         An array, which contains the tabs, which have been removed, as instances of the class
     *         {@link Tab}. The array may not be null
     */
    private void showUndoSnackbar(final CharSequence text, final int tabIndex,
                                  final Tab... tabs) {
        Snackbar snackbar = Snackbar.make(tabSwitcher, text, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.snackbar_action_text_color));
        this.snackbar = snackbar;
        snackbar.setAction(R.string.undo, createUndoClickListener(snackbar, tabIndex, tabs));
        this.snackbar.addCallback(createUndoCallback(tabs));
        this.snackbar.show();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    private void downloadFile(String url, String filename) {
        pendingDownloadUrl = url;
        pendingDownloadName = filename;
        if(!requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                null, 3))
            return;

        if(filename == null) {
            filename = URLUtil.guessFileName(url, null, null);
            if(filename.contains(".bin")) {
                filename = filename.substring(0, filename.indexOf(".")) + ".jpeg";
            }
        }

        File dirs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dirs.mkdirs();

        DownloadManager.Request request;

        try {
            request = new DownloadManager.Request(Uri.parse(url));
        } catch (IllegalArgumentException e) {
            new AlertDialog.Builder(this)
                    .setTitle("Can't Download URL")
                    .setMessage(url)
                    .setPositiveButton("OK", (dialog, which) -> {})
                    .show();
            return;
        }

        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.allowScanningByMediaScanner();

        request.setTitle("Indian Browser");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "indianbrowser/" + filename);
        String cookies = CookieManager.getInstance().getCookie(url);
        if(cookies != null)
            request.addRequestHeader("Cookie", cookies);

        DownloadManager dm = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    @Override
    public void onClick(View v) {
        if (menuDialog != null) {
            menuDialog.dismiss();
        }

        Intent intent = null;
        switch (v.getId()) {
            case R.id.ll_desktop:
                requestDesktopSite();
                break;
            case R.id.ll_download:
                intent = new Intent(this, DownloadActivity.class);

                startActivity(intent);
                break;
            case R.id.ll_share:
                shareUrl();
                break;
            case R.id.ll_bookmark:
                showBookmarks();
                break;
            case R.id.ll_add_bookmark:
                addBookmark();
                break;
            case R.id.ll_setting:

                intent = new Intent(this, SettingsActivity.class);

                startActivity(intent);
                break;
            case R.id.ll_reload:
                webView.reload();
                break;
            case R.id.ll_fb:
                shareToFacebook();

                break;
            case R.id.ll_whatsapp:
                shareToWhatsApp();

                break;
        }
    }

    private void shareUrl() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                webView.getUrl());
        sharingIntent.setType("text/plain");
        startActivity(Intent
                .createChooser(sharingIntent, "Share URL"));
    }

    private void shareToWhatsApp() {
        String shareText = PrefsHelper.getString(this, "shareText", "");
        Intent waIntent = new Intent(Intent.ACTION_SEND);
        waIntent.setType("text/plain");
        waIntent.setPackage("com.whatsapp");

        waIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        try {
            startActivity(waIntent);

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "WhatsApp app have not been installed.", Toast.LENGTH_SHORT).show();

        }
    }

    private void shareToFacebook() {
        String shareText = PrefsHelper.getString(this, "shareText", "");

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage("com.facebook.katana");

        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        try {

            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Facebook app have not been installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateTabMenu() {
        tabSwitcher.inflateToolbarMenu(
                tabSwitcher.getCount() > 0 ? R.menu.tab_switcher : R.menu.tab,
                createMenuListener()
        );
    }

    ToolbarButton getToolbarButton(String buttonName) {
        ToolbarButton toolbarButton = ToolbarButton.buttons.get(buttonName);
        if(toolbarButton == null)
            throw new IllegalArgumentException("name");
        return toolbarButton;
    }

    private void setupHomeViews(View view, Tab tab) {

         LinearLayout llWhatsapp = view.findViewById(R.id.ll_whatsapp);
         LinearLayout llFacebook = view.findViewById(R.id.ll_fb);
         LinearLayout llReload = view.findViewById(R.id.ll_reload);
         LinearLayout llSetting = view.findViewById(R.id.ll_setting);
         LinearLayout llAddBookmark = view.findViewById(R.id.ll_add_bookmark);
         LinearLayout llBookmark = view.findViewById(R.id.ll_bookmark);
         LinearLayout llDownload = view.findViewById(R.id.ll_download);
         LinearLayout llShare = view.findViewById(R.id.ll_share);
         LinearLayout llDesktop = view.findViewById(R.id.ll_desktop);
         llWhatsapp.setOnClickListener(this);
         llFacebook.setOnClickListener(this);
         llReload.setOnClickListener(this);
         llSetting.setOnClickListener(this);
         llAddBookmark.setOnClickListener(this);
         llBookmark.setOnClickListener(this);
         llDownload.setOnClickListener(this);
         llShare.setOnClickListener(this);
         llDesktop.setOnClickListener(this);

        searchInput = view.findViewById(R.id.et_main_search);
        searchInput.setAdapter(new SuggestionAdapter(TabMainActivity.this, selected -> {
            searchInput.setText(selected);
            searchInput.setSelection(selected.length());
        }));
        searchInput.setOnItemClickListener((parent, view1, position, id) -> {
            webView.requestFocus();
            loadUrlOrSearch(searchInput.getText().toString());
        });
        searchInput.setOnKeyListener((v, keyCode, event) -> {
            if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                loadUrlOrSearch(searchInput.getText().toString());
                webView.requestFocus();
                return true;
            }
            return false;
        });

        final TextView searchBar = view.findViewById(R.id.search_bar);
        homeScrollView = view.findViewById(R.id.nsv_home);
        mainLayout = view.findViewById(R.id.main_layout);

        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                homeScrollView.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                searchInput.setSelected(true);
                searchInput.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

    }

    private void setupWebView() {

        WebSettings settings = webView.getSettings();
        //noinspection deprecation
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        webView.requestFocus();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                resetPageStyles(view);

                if(newProgress == 100) {
                    progressBar.setVisibility(View.GONE);

                }
                else {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                if (fileCallback != null) // in case the request was lost
                    fileCallback.onReceiveValue(null);
                fileCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, 1);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(TabMainActivity.this, "Can't open file chooser", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

        });

        webView.setWebViewClient(new WebViewClient() {

            final byte[] ZERO = {};
            final InputStream NULL_STREAM = new ByteArrayInputStream(ZERO);
            final String[] SSL_ERRORS = {
                    "Not yet valid", "Expired", "Hostname mismatch",
                    "Untrusted CA", "Invalid date", "Unknown error" };

            @Override
            public void onLoadResource(WebView view, String url) { }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(view == webView) {
                    // focus the page if no selection is currently active in the url field
                    if(!(searchInput.getSelectionStart() != 0
                            || searchInput.getSelectionEnd()!= 0)
                            && searchInput.getText().toString().equals(view.getUrl())) {
                        view.requestFocus();
                    }
                }

                resetPageStyles(view);
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {

                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);

                if(view == webView) {
                    searchInput.setText(url);
                    searchInput.setSelection(0);
                    view.requestFocus();
                }

                resetPageStyles(view);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedHttpAuthRequest(
                    final WebView view, final HttpAuthHandler handler,
                    final String host, final String realm) {
                new AlertDialog.Builder(TabMainActivity.this)
                        .setTitle(host)
                        .setView(R.layout.login_password)
                        .setCancelable(false)
                        .setPositiveButton("OK", (dialog, which) -> {
                            // send password to the server
                            Dialog dialog1 = (Dialog) dialog;
                            String username = ((EditText)
                                    dialog1.findViewById(R.id.username)).getText().toString();
                            String password = ((EditText)
                                    dialog1.findViewById(R.id.password)).getText().toString();
                            handler.proceed(username, password);
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> handler.cancel())
                        .show();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // let the user decide whether to proceed with the insecure connection
                int primaryError = error.getPrimaryError();
                String sslError;
                if(primaryError < 0 || primaryError >= SSL_ERRORS.length)
                    sslError = "Unknown error " + primaryError;
                else
                    sslError = SSL_ERRORS[primaryError];

                new AlertDialog.Builder(TabMainActivity.this)
                        .setTitle("Insecure connection")
                        .setMessage(String.format("Error: %s\nURL: %s\n\nCertificate:\n%s",
                                sslError, error.getUrl(),
                                certificateToText(error.getCertificate())))
                        .setPositiveButton("Proceed", (dialog, which) -> {
                            handler.proceed();
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> handler.cancel())
                        .show();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }
        });

        // Show a menu for links and images on a long click
        webView.setOnLongClickListener(v -> {
            WebView webView = (WebView) v;
            WebView.HitTestResult result = webView.getHitTestResult();
            switch (result.getType()) {
                case WebView.HitTestResult.IMAGE_TYPE:
                    showLongPressMenu(null,
                            result.getExtra());
                    return true;
                case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                    showLongPressMenu(result.getExtra(), null);
                    return true;
                case WebView.HitTestResult.UNKNOWN_TYPE:
                case WebView.HitTestResult.EMAIL_TYPE:
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    Message message = new Handler().obtainMessage();
                    webView.requestFocusNodeHref(message);
                    String url = message.getData().getString("url");
                    if ("".equals(url))
                        url = null;

                    String imageUrl = message.getData().getString("src");
                    if ("".equals(imageUrl))
                        imageUrl = null;

                    if (url == null && imageUrl == null)
                        return false;

                    showLongPressMenu(url, imageUrl);
                    return true;
                default:
                    return false;
            }
        });

        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {

            final String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

            new AlertDialog.Builder(this)
                    .setTitle("Download")
                    .setMessage(String.format("Filename: %s\nSize: %.2f MB\nURL: %s",
                            filename, contentLength / 1024.0 / 1024.0, url))
                    .setPositiveButton("Download", (dialog, which) -> {
                        downloadFile(url, filename);
                    })
                    .setNeutralButton("Open", (dialog, which) -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {

                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            new AlertDialog.Builder(this)
                                    .setTitle("Open")
                                    .setMessage("Can't open files of this type. Try downloading instead.")
                                    .setPositiveButton("OK", (dialog1, which1) -> {})
                                    .show();
                        }
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> {})
                    .show();
        });
    }

    private void resetPageStyles(WebView webView) {
        try {
            webView.evaluateJavascript("javascript:(function() {" +
                    "if (document.head && document.getElementById('night_mode_style_4398357')) {" +
                    "   var style = document.getElementById('night_mode_style_4398357');" +
                    "   document.head.removeChild(style);" +
                    "   window.night_mode_id_list = undefined;" +
                    "}" +
                    "var iframes = document.getElementsByTagName('iframe');" +
                    "for (var i = 0; i < iframes.length; i++) {" +
                    "   var fr = iframes[i];" +
                    "   var style = fr.contentWindow.document.getElementById('night_mode_style_4398357');" +
                    "   fr.contentDocument.head.removeChild(style);" +
                    "}" +
                    "})()", null);
            if(!viewportLocked) {
                webView.evaluateJavascript(
                        "javascript:document.querySelector('meta[name=viewport]').content=" +
                                "'width=device-width, initial-scale=1.0, maximum-scale=3.0, user-scalable=1';",
                        null);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void showLongPressMenu(final String url, final String imageUrl) {
        String items[] = {"Open in new tab", "Copy URL", "Show full URL", "Download"};
        String title;
        // The url the menu actions apply to
        final String target;

        if(imageUrl == null) {
            if (url == null)
                throw new IllegalArgumentException("Bad null arguments in showLongPressMenu");
            title = url;
            target = url;
        }
        else if(url == null) {
            title = "Image: " + imageUrl;
            target = imageUrl;
        }
        else {
            title = url;
            target = url;
            String items2[] = new String[5];
            System.arraycopy(items, 0, items2, 0, 4);
            items2[4] = "Image Options";
            items = items2;
        }


        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(items, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            int index = tabSwitcher.getCount();
                            Animation animation = createButtonAnimation();
                            Tab tab = newTab(index, target);
                            tabSwitcher.addTab(tab, 0, animation);
                            break;
                        case 1:
                            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("URL", target);
                            clipboard.setPrimaryClip(clip);
                            break;
                        case 2:
                            new AlertDialog.Builder(this)
                                    .setTitle("Full URL")
                                    .setMessage(target)
                                    .setPositiveButton("OK", (dialog1, which1) -> {})
                                    .show();
                            break;
                        case 3:
                            downloadFile(target, null);
                            break;
                        case 4:
                            showLongPressMenu(null, imageUrl);
                            break;
                    }
                }).show();
    }

    boolean requestPermissionIfNeeded(String permission, String explanation, int code) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        if(checkSelfPermission(permission)  == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            if(explanation != null && shouldShowRequestPermissionRationale(permission)) {
                new AlertDialog.Builder(this)
                        .setTitle("Permission Required")
                        .setMessage(explanation)
                        .setPositiveButton("OK", (dialog, which) -> {
                            requestPermissions(new String[]{permission}, code);
                        }).show();
                return false;
            }
            else {
                requestPermissions(new String[]{permission}, code);
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hand the file picked for the page's file chooser back to it
        if (requestCode == 1 && fileCallback != null) {
            fileCallback.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{ data.getData() } : null);
            fileCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch(requestCode) {
                case 1: exportBookmarks(); break;
                case 2: importBookmarks(); break;
                case 3: downloadFile(pendingDownloadUrl, pendingDownloadName); break;
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private static String certificateToText(SslCertificate certificate) {
        if(certificate == null)
            return null;

        String text = "";

        SslCertificate.DName dname = certificate.getIssuedTo();
        if(dname != null)
            text += "Issued to: " + dname.getDName() + "\n";

        dname = certificate.getIssuedBy();
        if(dname != null)
            text += "Issued by: " + dname.getDName() + "\n";

        Date date = certificate.getValidNotBeforeDate();
        if(date != null)
            text += String.format("Issued on: %tF %tT %tz\n", date, date, date);

        date = certificate.getValidNotAfterDate();
        if(date != null)
            text += String.format("Expires on: %tF %tT %tz\n", date, date, date);

        return text;
    }

    private AddTabButtonListener createNewTabListener() {
        return new AddTabButtonListener() {
            @Override
            public void onAddTab(final TabSwitcher tabSwitcher) {
                int index = tabSwitcher.getCount();
                tabSwitcher.addTab(newTab(index, ""), 0);
            }
        };
    }

    private View.OnClickListener createAddTabClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int index = tabSwitcher.getCount();
                Animation animation = createButtonAnimation();
                tabSwitcher.addTab(newTab(index, ""), 0, animation);
            }
        };
    }

    private static class ToolbarButton {
        static HashMap<String, ToolbarButton> buttons = new HashMap<>();
        private String label;
        private int iconResId;
        private Runnable action;

        private ToolbarButton(String label, int iconResId, Runnable action) {
            this.label = label;
            this.iconResId = iconResId;
            this.action = action;

            buttons.put(label, this);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Shows the menu dialog at the bottom of the screen.
     */
    public void showMenuDialog() {

        menuDialog = new Dialog(this, R.style.Theme_Design_Light_BottomSheetDialog);
        menuDialog.setTitle(null);
        menuDialog.setContentView(R.layout.dialog_menu);
        menuDialog.setCancelable(true);
        menuDialog.setCanceledOnTouchOutside(true);

        LinearLayout llWhatsapp = menuDialog.findViewById(R.id.ll_whatsapp);
        LinearLayout llFacebook = menuDialog.findViewById(R.id.ll_fb);
        LinearLayout llReload = menuDialog.findViewById(R.id.ll_reload);
        LinearLayout llSetting = menuDialog.findViewById(R.id.ll_setting);
        LinearLayout llAddBookmark = menuDialog.findViewById(R.id.ll_add_bookmark);
        LinearLayout llBookmark = menuDialog.findViewById(R.id.ll_bookmark);
        LinearLayout llDownload = menuDialog.findViewById(R.id.ll_download);
        LinearLayout llShare = menuDialog.findViewById(R.id.ll_share);
        LinearLayout llDesktop = menuDialog.findViewById(R.id.ll_desktop);

        llWhatsapp.setOnClickListener(this);
        llFacebook.setOnClickListener(this);
        llReload.setOnClickListener(this);
        llSetting.setOnClickListener(this);
        llAddBookmark.setOnClickListener(this);
        llBookmark.setOnClickListener(this);
        llDownload.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llDesktop.setOnClickListener(this);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(menuDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.BOTTOM;
        menuDialog.show();
        menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuDialog.getWindow().setAttributes(layoutParams);


    }

    @Override
    public final void setTheme(final int resId) {
        super.setTheme(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this)
                        .getString(getString(R.string.theme_preference_key), getString(
                                R.string.theme_preference_default_value))) != 0
                ? R.style.AppTheme_Translucent_Dark : R.style.AppTheme_Translucent_Light);
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_main);

        // Create a new instance of the custom decorator class, which is used by the tab switcher.
        tabDecorator = new TabDecorator();

        // Obtain the tab switcher from the inflated layout.
        tabSwitcher = findViewById(R.id.tab_switcher);
        tabSwitcher.clearSavedStatesWhenRemovingTabs(true);

        // Pass window insets to the tab switcher.
        ViewCompat.setOnApplyWindowInsetsListener(tabSwitcher, createInsetsListener());

        tabSwitcher.setDecorator(tabDecorator);
        tabSwitcher.addListener(this);
        tabSwitcher.showToolbars(true);

        // Add the initial tab to the tab switcher.
        String initialUrl = getIntentUrl(getIntent());
        if (isScriptOrFileUrl(initialUrl))
            initialUrl = "";

        Tab tab = newTab(0, initialUrl);
        tabSwitcher.addTab(tab);

        // Create a listener, which allows the user to add tabs via a button and register it.

        tabSwitcher.showAddTabButton(createNewTabListener());
        tabSwitcher.setToolbarNavigationIcon(R.drawable.ic_plus_24dp, createAddTabClickListener());
        TabSwitcher.setupWithMenu(tabSwitcher, createSwitcherClickListener());
        updateTabMenu();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String url = getIntentUrl(intent);

        if(!url.isEmpty() && !isScriptOrFileUrl(url)) {
            int count = tabSwitcher.getCount();

            Animation animation = createButtonAnimation();
            tabSwitcher.addTab(newTab(count, url), 0, animation);
        }
    }

    @Override
    public final void onSwitcherShown(final TabSwitcher tabSwitcher) {

    }

    @Override
    public final void onTabAdded(final TabSwitcher tabSwitcher, final int index, final Tab tab,
                        Animation animation) {
        updateTabMenu();
        TabSwitcher.setupWithMenu(tabSwitcher, createSwitcherClickListener());
    }

    @Override
    public final void onSwitcherHidden(final TabSwitcher tabSwitcher) {
        // Dismiss the UNDO! Snackbar, if it is shown.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    @Override
    public final void onTabRemoved(final TabSwitcher tabSwitcher, final int index, final Tab tab,
                          Animation animation) {
        // When a tab is removed, the UNDO! Snackbar should be shown.
        showUndoSnackbar(getString(R.string.removed_tab_snackbar, tab.getTitle()), index, tab);
        updateTabMenu();
        TabSwitcher.setupWithMenu(tabSwitcher, createSwitcherClickListener());
    }

    @Override
    public final void onAllTabsRemoved(final TabSwitcher tabSwitcher, final Tab[] tabs,
                                       final Animation animation) {
        // When all tabs are removed, the UNDO! Snackbar should be shown.
        showUndoSnackbar(getString(R.string.cleared_tabs_snackbar), 0, tabs);
        updateTabMenu();
        TabSwitcher.setupWithMenu(tabSwitcher, createSwitcherClickListener());
    }

    @Override
    public final void onSelectionChanged(final TabSwitcher tabSwitcher, final int index, final Tab tab) {
    }

    @Override
    public void onBackPressed() {
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            if(homeScrollView.getVisibility() == View.VISIBLE) {
                super.onBackPressed();

            } else {

                showHomePage();
            }
        }
    }

    private void showHomePage() {
        homeScrollView.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        searchInput.setText("");

    }

    private String getIntentUrl(Intent intent) {
        if(Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
            return intent.getDataString();
        else if(Intent.ACTION_SEND.equals(intent.getAction())
                && "text/plain".equals(intent.getType())
                && intent.getStringExtra(Intent.EXTRA_TEXT) != null)
            return intent.getStringExtra(Intent.EXTRA_TEXT);
        else if(Intent.ACTION_WEB_SEARCH.equals(intent.getAction())
                && intent.getStringExtra(SearchManager.QUERY) != null)
            return intent.getStringExtra(SearchManager.QUERY);
        else if(!TextUtils.isEmpty(intent.getStringExtra("url")))
            return intent.getStringExtra("url");
        else
            return "";
    }

    /**
     * Tells whether a URL from another app would run script in the current page or load local
     * files; such URLs are not opened.
     */
    private static boolean isScriptOrFileUrl(String url) {
        String scheme = Uri.parse(url.trim()).getScheme();
        return "javascript".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
    }

    /**
     * A custom implementation of the class {@link StatefulTabSwitcherDecorator}, which is used
     * to inflate the views of tabs.
     */
    private class TabDecorator extends StatefulTabSwitcherDecorator<ListTab> {

        private Tab tab;

        @Override
        public int getViewTypeCount() {
            return tabSwitcher.getCount();
        }

        @Override
        public int getViewType(final Tab tab, final int index) {
            Bundle args = tab.getParameters();

            return args != null ? args.getInt(TAB_INDEX_KEY) : 0;
        }

        @Override
        public View onInflateView(final LayoutInflater inflater,
                          final ViewGroup parent, final int viewType) {

            View view = inflater.inflate(R.layout.activity_main, parent, false);

            if (Thread.getDefaultUncaughtExceptionHandler() != crashHandler)
                Thread.setDefaultUncaughtExceptionHandler(crashHandler = new Thread.UncaughtExceptionHandler() {
                    private Thread.UncaughtExceptionHandler defaultHandler =
                            Thread.getDefaultUncaughtExceptionHandler();

                    @Override
                    public void uncaughtException(Thread th, Throwable ex) {
                        CrashLogger.log(ex);
                        defaultHandler.uncaughtException(th, ex);
                    }
                });


            Toolbar toolbar = view.findViewById(R.id.tab_toolbar);
            toolbar.inflateMenu(R.menu.tab);
            toolbar.setOnMenuItemClickListener(createMenuListener());
            Menu menu = toolbar.getMenu();
            TabSwitcher.setupWithMenu(tabSwitcher, menu, createSwitcherClickListener());

            itemsRecycler = view.findViewById(R.id.rv_items);
            newsRecycler = view.findViewById(R.id.rv_news);

            newsRecycler.setLayoutManager(new LinearLayoutManager(TabMainActivity.this));
            itemsRecycler.addItemDecoration(new SpacingItemDecoration(35));
            itemsRecycler.setLayoutManager(new GridLayoutManager(TabMainActivity.this, 4));
            searchInput = view.findViewById(R.id.et_main_search);
            searchInput.setText("about:blank");

            homeScrollView = view.findViewById(R.id.nsv_home);
            mainLayout = view.findViewById(R.id.main_layout);

            homeScrollView.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);

            Bundle bundle = tab != null ? tab.getParameters() : null;
            String initialUrl = bundle != null ? bundle.getString("") : "";
            showSearchOrHome(initialUrl);
            progressBar = view.findViewById(R.id.progressbar);
            webView = view.findViewById(R.id.webviews);

            List<ShortcutItem> browserItems = new ArrayList<>();
            browserItems.add(new ShortcutItem("Facebook",R.drawable.facebook,"https://links.example/facebook"));
            browserItems.add(new ShortcutItem("YouTube", R.drawable.youtube,"https://links.example/youtube"));
            browserItems.add(new ShortcutItem("Twitter", R.drawable.twitter,"https://links.example/twitter"));
            browserItems.add(new ShortcutItem("Wikipedia", R.drawable.wikipedia,"https://links.example/wikipedia"));
            browserItems.add(new ShortcutItem("NEWS", R.drawable.espn,"https://links.example/news"));
            browserItems.add(new ShortcutItem("Instagram", R.drawable.instagram,"https://links.example/instagram"));
            browserItems.add(new ShortcutItem("eBay", R.drawable.ebay,"https://links.example/ebay"));
            browserItems.add(new ShortcutItem("IB Like",R.drawable.fb_like, "https://links.example/like"));

            ShortcutAdapter shortcutAdapter = new ShortcutAdapter(TabMainActivity.this, browserItems, new UrlSelectedListener() {
                @Override
                public void onUrlSelected(String url) {
                    showSearchOrHome(url);
                }
            });

            itemsRecycler.setAdapter(shortcutAdapter);

            try {
                if (database == null)
                    database = new BookmarkDatabaseHelper(TabMainActivity.this)
                            .getWritableDatabase();
            }
            catch (SQLiteException e) {
                Log.e(TAG, "Can't open database", e);
            }

            boolean isAdsShow = PrefsHelper.getBoolean(TabMainActivity.this, "isAdsShow", false);
            String rectAdsId = PrefsHelper.getString(TabMainActivity.this, "fb_medium_rect_ads", "YOUR_PLACEMENT_ID");
            String bannerId = PrefsHelper.getString(TabMainActivity.this, "fb_banner_ads", "YOUR_PLACEMENT_ID");

            LinearLayout fbAdsBottom = view.findViewById(R.id.fbAdsBottom);
            LinearLayout fbAds = view.findViewById(R.id.fbAds);

            fbAdsBottom.removeAllViews();
            fbAds.removeAllViews();

            if (isAdsShow) {
                rectAdView = new AdView(TabMainActivity.this, rectAdsId, AdSize.RECTANGLE_HEIGHT_250);
                bannerAdView = new AdView(TabMainActivity.this, bannerId, AdSize.BANNER_HEIGHT_90);
                fbAdsBottom.addView(rectAdView);
                fbAds.addView(bannerAdView);
                rectAdView.loadAd();
                bannerAdView.loadAd();
            }

            return view;
        }


        @Override
        protected ListTab onCreateState(final Context context,
                                                               final TabSwitcher tabSwitcher,
                                                               final View view, final Tab tab,
                                                               final int index, final int type,
                                                               final Bundle savedInstanceState) {
            Bundle args = tab.getParameters();
            String initUrl = "";
            if (args != null) {
                initUrl = args.getString("");
            }

            if (!TextUtils.isEmpty(initUrl)) {
                searchInput.setText(initUrl);
                loadUrlOrSearch(searchInput.getText().toString());
                homeScrollView.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                searchInput.setSelected(true);
                searchInput.requestFocus();
                args.putString("", "");
                tab.setParameters(args);
            }

            return null;
        }

        @Override
        protected void onSaveInstanceState(final View view, final Tab tab, final int index,
                           final int type, final ListTab state,
                           final Bundle savedInstanceState) {
        }

        @Override
        protected void onClearState(final ListTab state) {
            tabSwitcher.removeTabPreviewListener(state);
        }

        @Override
        public void onShowTab(final Context context,
                          final TabSwitcher tabSwitcher,
                          final View view, final Tab tab, final int index, final int type,
                          final ListTab state, final Bundle savedInstanceState) {

            Toolbar toolbar = view.findViewById(R.id.tab_toolbar);
            toolbar.setVisibility(tabSwitcher.isSwitcherShown() ? View.GONE : View.VISIBLE);
            @SuppressLint("ResourceType") LinearLayout llToolbar = view.findViewById(R.id.toolbar);

            progressBar = view.findViewById(R.id.progressbar);

            llToolbar.removeAllViews();

            populateToolbar(llToolbar);
            webView = view.findViewById(R.id.webviews);

            setupWebView();

            setupHomeViews(view, tab);

        }

    }

    /**
     * Binds the list adapter of a tab to its list view, once it has been loaded.
     */
    private class ListTab extends AbstractState implements
            AbstractDataBinder.Listener<ArrayAdapter<String>, Tab, ListView, Void>, TabPreviewListener {

        /**
         * The adapter of the list view.
         */
        private ArrayAdapter<String> adapter;

        ListTab(final Tab tab) {
            super(tab);
        }

        @Override
        public boolean onLoadData(final AbstractDataBinder<ArrayAdapter<String>, Tab, ListView, Void> task,
                           final Tab tab, final Void... views) {
            return true;
        }

        @Override
        public boolean onLoadTabPreview(final TabSwitcher tabSwitcher, final Tab tab) {
            return !getTab().equals(tab) || adapter != null;
        }

        @Override
        public void onFinished(final AbstractDataBinder<ArrayAdapter<String>, Tab, ListView, Void> task,
                        final Tab tab, ArrayAdapter<String> loadedAdapter, final ListView listView, final Void... params) {
            if (getTab().equals(tab)) {
                listView.setAdapter(loadedAdapter);
                adapter = loadedAdapter;
                task.removeListener(this);
            }
        }

        @Override
        public void onCanceled(final AbstractDataBinder<ArrayAdapter<String>, Tab, ListView, Void> task) {
        }


    }

    static class Bookmark {
        String title;
        String url;
    }

    static class SuggestionAdapter extends BaseAdapter implements Filterable {
        interface OnSuggestionSelectedListener {
            void onSuggestionSelected(String suggestion);
        }

        private final Context context;
        private final OnSuggestionSelectedListener callback;
        private List<String> suggestions = new ArrayList<>();

        SuggestionAdapter(Context context, OnSuggestionSelectedListener callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();

                    if(constraint != null) {
                        List<String> suggestions = fetchSuggestions(constraint.toString());
                        results.values = suggestions;
                        results.count = suggestions.size();
                    }

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results != null && results.count > 0) {
                        suggestions = (List<String>) results.values;
                        notifyDataSetChanged();
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        @Override
        public Object getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                //inflate the layout
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            }

            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(suggestions.get(position));

            Drawable img = context.getResources().getDrawable(R.drawable.commit_search, null);
            @SuppressLint("InlinedApi")
            int size = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 32,
                    context.getResources().getDisplayMetrics());
            img.setBounds(0, 0, size, size);
            textView.setCompoundDrawables(null, null, img, null);

            // A touch on the drawable at the right copies the suggestion into the search field
            textView.setOnTouchListener((v, event) -> {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    TextView me = (TextView) v;

                    if (event.getX() > me.getWidth() - me.getCompoundPaddingRight()) {
                        callback.onSuggestionSelected(getItem(position).toString());
                        return true;
                    }
                }

                return false;
            });

            // Ignore text clicks in suggestions
            parent.setOnTouchListener((v, event) ->
                    event.getX() > v.getWidth() - 2 * size
            );

            return convertView;
        }

        private List<String> fetchSuggestions(String query) {
            String url = URLUtil.composeSearchUrl(query,
                    "https://www.google.com/complete/search?client=firefox&q=%s",
                    "%s");
            byte[] data = new byte[16 * 1024];
            try {
                int read, length = 0;
                HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
                try {
                    // Load the results into the buffer
                    InputStream stream = new BufferedInputStream(connection.getInputStream());
                    while(length < data.length &&
                            (read = stream.read(data, length, data.length - length)) != -1) {
                        length += read;
                    }
                    // Limit the maximum amount of data read to prevent excessive data usage
                    if(length == data.length)
                        return new ArrayList<>();
                }
                finally {
                    connection.disconnect();
                }
            } catch(IOException e) {
                return new ArrayList<>();
            }

            JSONArray response;
            try {
                response = new JSONArray(new String(data, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                return new ArrayList<>();
            }

            JSONArray suggestionsJson = response.optJSONArray(1);
            if(suggestionsJson == null)
                return new ArrayList<>();

            // Limit the maximum number of suggestions allowed to prevent excessive heap allocations
            List<String> suggestions = new ArrayList<>(Math.min(suggestionsJson.length(), 10));

            for(int i = 0; i < suggestionsJson.length() && suggestions.size() < 10; ++i) {
                String suggestion = suggestionsJson.optString(i);

                if(suggestion != null && !suggestion.isEmpty())
                    suggestions.add(suggestion);
            }

            return suggestions;
        }
    }
}
