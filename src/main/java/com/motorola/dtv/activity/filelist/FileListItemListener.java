/*
 * Callbacks from list items to their owner: play, share, rename or delete a recording, and
 * selection changes.
 */
package com.motorola.dtv.activity.filelist;

import android.net.Uri;

public interface FileListItemListener {
    void onPlayVideo(int id, Uri uri);

    void onShareVideo(int id, Uri uri);

    void onEditVideo(Uri uri, String currentName);

    void onDeleteVideo(Uri uri);

    void onSelectionChanged();

    void onSelectionModeChanged();
}
