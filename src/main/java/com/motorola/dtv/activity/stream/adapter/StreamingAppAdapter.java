/*
 * Adapter for the portrait list of streaming apps. It reuses the base binding and selection and
 * adds only the description to the expanded row. Showing the full card is handed to a
 * DisplayStreamAppDelegate. The base calls it when the selected row is bound and when the row of
 * an app that is not installed is tapped.
 */
package com.motorola.dtv.activity.stream.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.dtv.R;
import com.motorola.dtv.stream.StreamingApp;

public class StreamingAppAdapter extends StreamingAppAdapterBase {
    private final DisplayStreamAppDelegate mDisplayDelegate;

    /**
     * Receives the app whose card should be shown in full; it is called again on each rebind of
     * the selected row, not only when the selection changes.
     */
    public interface DisplayStreamAppDelegate {
        void onDisplayStreamApp(StreamingApp streamingApp);
    }

    public StreamingAppAdapter(Context context, StreamAppActionsListener listener,
            DisplayStreamAppDelegate displayDelegate) {
        super(context, listener);
        mDisplayDelegate = displayDelegate;
    }

    @Override
    public StreamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            // The base getItemViewType picks the type: the selected position gets expanded, all
            // other rows collapsed.
            case VIEW_TYPE_COLLAPSED:
                return new CollapsedStreamViewHolder(mInflater.inflate(
                        R.layout.stream_list_item, parent, false));
            case VIEW_TYPE_EXPANDED:
                return new ExpandedStreamViewHolder(mInflater.inflate(
                        R.layout.stream_list_item_expanded, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(StreamViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final StreamingApp streamingApp = mStreamingApps.get(position);
        if(holder instanceof ExpandedStreamViewHolder){
            final ExpandedStreamViewHolder viewHolder = (ExpandedStreamViewHolder) holder;
            viewHolder.descriptionView.setText(streamingApp.getDescription());
        }
    }

    @Override
    void delegateDisplay(StreamingApp streamingApp) {
        // A null delegate is allowed and simply drops the display request.
        if(mDisplayDelegate != null){
            mDisplayDelegate.onDisplayStreamApp(streamingApp);
        }
    }

    private static class CollapsedStreamViewHolder extends StreamViewHolder {

        TextView installedTextView;

        private CollapsedStreamViewHolder(View view) {
            super(view);
            installedTextView = (TextView) view.findViewById(R.id.tv_subtitle);
        }
    }

    private static class ExpandedStreamViewHolder extends StreamViewHolder {

        TextView installedTextView;
        TextView descriptionView;

        private ExpandedStreamViewHolder(View view) {
            super(view);
            installedTextView = (TextView) view.findViewById(R.id.tv_subtitle);
            descriptionView = (TextView) view.findViewById(R.id.tv_app_description);
        }
    }
}
