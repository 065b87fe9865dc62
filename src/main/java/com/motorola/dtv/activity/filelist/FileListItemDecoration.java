/*
 * Gives each RecyclerView item a fixed pixel inset at its top and bottom. Two neighbouring rows
 * therefore end up twice that height apart, while the first and last rows get a single gap at the
 * list's edges.
 */
package com.motorola.dtv.activity.filelist;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds the same vertical space above and below every recording row.
 */
public class FileListItemDecoration extends RecyclerView.ItemDecoration {
    private final int mHeightInPixels;

    /**
     * Used as raw pixels, so a caller working in dp must convert before passing the value.
     */
    public FileListItemDecoration(int heightInPixels) {
        mHeightInPixels = heightInPixels;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Left and right are not set here, so no horizontal space is added.
        outRect.top = mHeightInPixels;
        outRect.bottom = mHeightInPixels;
    }
}
