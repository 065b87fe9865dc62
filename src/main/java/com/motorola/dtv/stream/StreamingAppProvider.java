/*
 * Supplies the fixed catalogue of streaming apps shown to the user, a single Globo Play entry
 * built from static resources.
 */
package com.motorola.dtv.stream;

import com.motorola.dtv.R;

import java.util.Collections;
import java.util.List;

public class StreamingAppProvider {

    private static final StreamingApp STREAM_GLOBO_PLAY =
            new StreamingApp(0L,
                    "com.globo.globotv",
                    R.string.globo_play_app_name,
                    R.string.globo_play_description,
                    R.drawable.ic_globo_play_icon,
                    R.drawable.globo_play_placeholder);

    /**
     * singletonList is immutable and shared, so every caller gets the same list, and any add or
     * remove throws UnsupportedOperationException.
     */
    private static List<StreamingApp> AVAILABLE_STREAM_APPS =
            Collections.singletonList(STREAM_GLOBO_PLAY);

    public List<StreamingApp> getStreamingApps() {
        return AVAILABLE_STREAM_APPS;
    }
}
