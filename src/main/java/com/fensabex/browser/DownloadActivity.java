/*
 * Lists the names of the entries in the indianbrowser folder under the public Downloads directory,
 * one row each, read once when the screen is created.
 */
package com.fensabex.browser;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;

import com.indiaka.naya.browser.R;

import java.io.File;

/**
 * The downloads screen: lists the files, which have been saved into Downloads/indianbrowser/.
 */
public class DownloadActivity extends ListActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "indianbrowser");
        // File.list returns null when the folder does not exist or cannot be read, so an empty
        // array is used then and the list shows no rows.
        String[] files = dir.list();
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                files != null ? files : new String[0]));
    }
}
