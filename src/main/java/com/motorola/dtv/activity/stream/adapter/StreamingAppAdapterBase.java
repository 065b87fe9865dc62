package com.motorola.dtv.activity.stream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.dtv.R;
import com.motorola.dtv.stream.StreamingApp;
import com.motorola.dtv.util.PackageUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter to manage which StreamingApps are expanded or collapsed.
 * It is also used to manage the interactions (i.e. button actions) of
 * each individual streaming app view.
 */
public abstract class StreamingAppAdapterBase extends RecyclerView.Adapter<StreamingAppAdapterBase.StreamViewHolder> {

    /**
     * Package-private so subclasses read it by adapter position during bind. It is replaced only
     * through setData.
     */
    final List<StreamingApp> mStreamingApps = new ArrayList<>();

    /** The context */
    protected final Context mContext;
    final LayoutInflater mInflater;
    /**
     * Position of the single expanded row. It starts at 0 and setData never resets it, so after a
     * shorter list no row may match.
     */
    private int mCurrentSelectedPosition = 0;

    /** The listener to be notified of the user's actions on streaming apps */
    protected final StreamAppActionsListener mListener;

    /** An interface that defines how to manage user's actions on how to respond to them */
    public interface StreamAppActionsListener {
        void onDownloadStreamApp(String packageName, int packageCode, int packageDisplayName);
        void onLaunchStreamApp(String packageName, int packageCode, int packageDisplayName);
    }

    static final int VIEW_TYPE_COLLAPSED = 0;
    static final int VIEW_TYPE_EXPANDED = 1;

    /**
     * Constructs an instance of {@link StreamingAppAdapterBase}.
     */
    StreamingAppAdapterBase(Context context, StreamAppActionsListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mListener = listener;
    }

    /**
     * Replaces all streaming app records in this adapter. All items are
     * cleared from memory and re-added.
     */
    public void setData(Collection<StreamingApp> streamingApps) {
        // The items are copied into this adapter's own list, so later changes to the caller's
        // collection are not seen until setData runs again.
        mStreamingApps.clear();
        mStreamingApps.addAll(streamingApps);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Exactly one row is expanded. A change of selection changes the view type of two rows.
        return position == mCurrentSelectedPosition
                ? VIEW_TYPE_EXPANDED : VIEW_TYPE_COLLAPSED;
    }

    @Override
    public int getItemCount() {
        return mStreamingApps.size();
    }

    @Override
    public void onBindViewHolder(final StreamViewHolder holder, final int position) {
        final StreamingApp streamingApp = mStreamingApps.get(position);
        final boolean isExpanded = mCurrentSelectedPosition == position;
        final boolean isInstalled = PackageUtils.isPackageInstalled(mContext.getPackageManager(),
                streamingApp.getPackageName());

        if (isExpanded) {
            // Runs on every bind of the expanded row, including rebinds during scrolling.
            delegateDisplay(streamingApp);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on installed rows do nothing, so only apps that are not installed can
                // become selected by tapping.
                if (!isInstalled) {
                    // if the app is not installed, display it and select its cell
                    delegateDisplay(streamingApp);
                    if (!isExpanded) {
                        // Read at click time because the holder may have moved since bind.
                        // RecyclerView.NO_POSITION (-1) here expands no row.
                        mCurrentSelectedPosition = holder.getAdapterPosition();
                    }

                    // re-render the list so the newly selected cell is displayed
                    notifyDataSetChanged();
                }
            }
        });

        holder.iconView.setImageResource(streamingApp.getIconResource());
        holder.titleView.setText(streamingApp.getDisplayName());

        if (isInstalled) {
            holder.subtitleView.setText(R.string.stream_app_subtitle_installed);
            holder.downloadIconView.setVisibility(View.GONE);
            // Clears a download listener the recycled holder may carry from an uninstalled app.
            holder.downloadIconView.setOnClickListener(null);
        } else {
            holder.subtitleView.setText(R.string.stream_app_subtitle_not_installed);
            holder.downloadIconView.setVisibility(View.VISIBLE);
            holder.downloadIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null){
                        mListener.onDownloadStreamApp(
                                streamingApp.getPackageName(),
                                (int) streamingApp.getCode(),
                                streamingApp.getDisplayName());
                    }
                }
            });
        }
    }

    /**
     * Hook called with the expanded or tapped app. The base class does nothing.
     */
    void delegateDisplay(StreamingApp streamingApp){

    }

    /**
     * Views shared by every row layout. Each item layout must define these ids.
     */
    static class StreamViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleView;
        TextView subtitleView;
        ImageView downloadIconView;

        StreamViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.iv_icon);
            titleView = (TextView) view.findViewById(R.id.tv_app_name);
            subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
            downloadIconView = (ImageView) view.findViewById(R.id.iv_download);
        }
    }
}
