/*
 * Adapter for the landscape list of streaming apps. The shared base binds the icon, title, install
 * state, download button and row selection, and this class adds the layouts and the extra content
 * of the selected row. The selected row uses a landscape expanded layout with a description, a
 * preview image and a play button. When the app is installed, the play button asks the listener to
 * launch it.
 */
package com.motorola.dtv.activity.stream.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.dtv.R;
import com.motorola.dtv.stream.StreamingApp;
import com.motorola.dtv.util.PackageUtils;

public class LandscapeStreamingAppAdapter extends StreamingAppAdapterBase {

    public LandscapeStreamingAppAdapter(Context context,
            StreamAppActionsListener listener) {
        super(context, listener);
    }

    @Override
    public StreamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types come from the base getItemViewType, which returns expanded for the selected
        // position and collapsed for every other row.
        switch (viewType) {
        case VIEW_TYPE_COLLAPSED:
            return new CollapsedStreamViewHolder(mInflater.inflate(
                    R.layout.stream_list_item, parent, false));
        case VIEW_TYPE_EXPANDED:
            final View view = mInflater.inflate(
                    R.layout.stream_list_item_expanded_land, parent, false);
            return new ExpandedStreamViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(StreamViewHolder holder, final int position) {
        // The base call runs first so the common fields and the row click are bound before the
        // expanded extras.
        super.onBindViewHolder(holder, position);
        final StreamingApp streamingApp = mStreamingApps.get(position);
        boolean isCardInstalled;

        // Checked on every bind, so once a row is rebound it reflects installs made while the list
        // was shown.
        isCardInstalled = PackageUtils.isPackageInstalled(mContext.getPackageManager(),
                streamingApp.getPackageName());

        if (holder instanceof ExpandedStreamViewHolder) {
            final ExpandedStreamViewHolder viewHolder = (ExpandedStreamViewHolder) holder;
            viewHolder.descriptionView.setText(streamingApp.getDescription());
            viewHolder.previewImageView.setImageResource(streamingApp.getPreviewImageRes());

            // Visibility is set in both branches because recycled holders may still carry the
            // state of another app.
            if (isCardInstalled) {
                viewHolder.playButton.setVisibility(View.VISIBLE);
                viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mListener != null){
                            // The code is cast to int to match the listener signature; with a null
                            // listener the tap does nothing.
                            mListener.onLaunchStreamApp(streamingApp.getPackageName(),
                                    (int) streamingApp.getCode(),
                                    streamingApp.getDisplayName());
                        }
                    }
                });
            } else {
                viewHolder.playButton.setVisibility(View.GONE);
            }
        }
    }

    private static class CollapsedStreamViewHolder extends StreamViewHolder {

        /**
         * Bound to the same tv_subtitle view that the base holder fills as subtitleView.
         */
        TextView installedTextView;

        private CollapsedStreamViewHolder(View view) {
            super(view);
            installedTextView = (TextView) view.findViewById(R.id.tv_subtitle);
        }
    }

    private static class ExpandedStreamViewHolder extends StreamViewHolder {

        TextView installedTextView;
        TextView descriptionView;
        ImageView previewImageView;
        ImageButton playButton;

        private ExpandedStreamViewHolder(View view) {
            super(view);
            installedTextView = (TextView) view.findViewById(R.id.tv_subtitle);
            descriptionView = (TextView) view.findViewById(R.id.tv_app_description);
            previewImageView = (ImageView) view.findViewById(R.id.iv_preview_image);
            playButton = (ImageButton) view.findViewById(R.id.iv_play);
        }
    }
}
