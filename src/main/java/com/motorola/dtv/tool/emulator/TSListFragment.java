/*
 * Lists every file under the external storage root whose name ends in ".ts", found by a recursive
 * directory walk in onCreate, and opens TSAnalyzerActivity for the tapped file. The intent extra
 * is the emulator prefix followed by the file's path, which the activity strips off again before
 * it tunes the file.
 */
package com.motorola.dtv.tool.emulator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows list of available TS files.
 */
public class TSListFragment extends ListFragment {

    private static final String TS_EXTENSION = ".ts";

    private List<File> mMyList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMyList = new ArrayList<>();
        // A trailing slash is appended to the root path before the walk starts.
        String rootSdDirectory = (Environment.getExternalStorageDirectory()).toString() + "/";

        File mRoot = new File(rootSdDirectory);

        getAllTsFiles(mRoot);

        ArrayAdapter<File> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, mMyList);

        setListAdapter(adapter);
    }

    private void getAllTsFiles(File dir) {
        // listFiles returns null for a path that cannot be listed, and such directories are
        // skipped.
        File fileList[] = dir.listFiles();

        if (fileList != null) {
            for (File file : fileList) {
                if (file != null) {
                    if (file.isDirectory()) {
                        // The walk is depth-first, so files appear in the order listFiles yields
                        // them, which is not sorted.
                        getAllTsFiles(file);
                    } else {
                        // Matches names ending in ".ts" after lowercasing, so "a.TS"
                        // qualifies.
                        if ((file.getName().toLowerCase(Locale.US)).endsWith(TS_EXTENSION)) {
                            mMyList.add(file);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = new Intent(getActivity(), TSAnalyzerActivity.class);
        intent.putExtra(TSAnalyzerActivity.START_MESSAGE, TSAnalyzerActivity.EMULATOR_PREFIX +
                String.valueOf(mMyList.get(position)));
        startActivity(intent);
    }
}
