/*
 * Runs TabMainActivity as a program rather than a check. start registers the suggestion service,
 * builds the intent, sets the activity up and runs the queued main-looper work. It then prints the
 * visible view tree through print, followed by the tab count and the URL the WebView last loaded.
 */
package com.fensabex.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.indiaka.naya.browser.R;

import de.mrapp.android.tabswitcher.TabSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import suggestions.SuggestionService;

/**
 * The app's start under Robolectric, its host here: launches TabMainActivity as the launcher does
 * (or with -Durl=... as a VIEW intent) and prints what the screen then shows. Not a test: run it
 * with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        SuggestionService.register();
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        TabMainActivity activity = Robolectric.buildActivity(TabMainActivity.class, intent)
                .setup().get();
        // Running the tasks queued on the main looper lets work posted during setup finish before
        // the tree is printed.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView(), "");
        System.out.println("tabs: " + ((TabSwitcher) activity.findViewById(R.id.tab_switcher)).getCount());
        WebView webView = activity.findViewById(R.id.webviews);
        System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children, since the
        // recursion never reaches them.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String line = indent + view.getClass().getSimpleName();
        // Only views with a positive id get a resource name, which View.NO_ID at -1 never has.
        if (view.getId() > 0 && view.getResources() != null)
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A text view shows its text in quotes, or, when the text is empty, its hint in
            // parentheses.
            if (text.getText().length() > 0)
                line += " \"" + text.getText() + "\"";
            else if (text.getHint() != null)
                line += " (hint \"" + text.getHint() + "\")";
        }
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
