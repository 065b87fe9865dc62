package com.motorola.dtv.activity.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.dtv.R;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.view.DTVSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter that shows each service as "number name". The collapsed spinner is given the
 * longest name so that its width fits any entry.
 */
class ChannelNameSpinnerAdapter extends DTVSpinnerAdapter {
    private int mSelectedColor;
    private List<ServiceEntry> mList;
    private LayoutInflater mInflater;
    private String mBiggestName;

    ChannelNameSpinnerAdapter(Context context, List<ServiceEntry> data) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectedColor = context.getColor(R.color.channel_spinner_selected_color);
        updateList(data);
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position or a null list gives null, which setChannelNameOnView shows as
        // empty text.
        if (mList == null || position < 0 || position >= mList.size()) {
            return null;
        }

        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across updateList calls.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.spinner_channel_name, null);
        }

        /* position rendering logic is quite complicated and depends on multiple aspects
         * let's split the solution in multiple if/else if/else blocks
         */

        int parentPosition = position;

        /* use the position that is already selected */
        if (parent instanceof AdapterView) {
            // Only an AdapterView parent knows the selected item. For any other parent,
            // parentPosition stays equal to position and the real name is shown.
            AdapterView av = (AdapterView)parent;
            parentPosition = av.getSelectedItemPosition();
        }

        // A non-selected position is filled with the longest name rather than its own. Any width
        // measured from these views then matches the widest entry. The selected one shows its real
        // name.
        TextView channelName = view.findViewById(R.id.spinner_channel_name_text);

        /* if the view is not displaying the name of the selected item and we already know the largest name */
        if (parentPosition != position && mBiggestName != null) {
            /* then use the position to create a blank entry with the largest name */
            channelName.setText(mBiggestName);
        } else {
            /* if the view visible to the user and it's displaying the selected item */
            /* then use the selected position */
            setChannelNameOnView(position, channelName);
        }

        return view;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.spinner_channel_name_item, null);
        }

        /* position rendering logic is quite complicated and depends on multiple aspects
         * let's split the solution in multiple if/else if/else blocks
         */

        boolean inSpinner = false;

        // A Spinner parent means this call did not come from the popup list. It gets the longest
        // name, again for sizing.
        if (parent instanceof Spinner) {
            inSpinner = true;
        }

        TextView channelName = view.findViewById(R.id.spinner_channel_name_item_text);

        // This returns early, so the selection highlight below is never applied to the sizing
        // view.
        if (inSpinner && mBiggestName != null) {
            channelName.setText(mBiggestName);
            return view;
        } else {
            setChannelNameOnView(position, channelName);
        }

        // Views are recycled, so both background and selected state are set in each branch.
        // Otherwise a reused row would keep a stale highlight.
        if (position == getSelectedPosition()) {
            channelName.setBackgroundColor(mSelectedColor);
            channelName.setSelected(true);
        } else {
            channelName.setBackgroundColor(Color.TRANSPARENT);
            channelName.setSelected(false);
        }

        return view;
    }

    void updateList(List<ServiceEntry> newList) {
        // The list is copied so that later changes to the caller's list do not reach the adapter.
        // A null list gives a count of zero.
        mList = newList == null ? null : new ArrayList<>(newList);
        if (mList != null) {
            int biggestSize = 0;
            for (ServiceEntry channel : mList) {
                String name = getFormattedName(channel);
                int sizeChannel = name.length();
                // The comparison is strict, so the first of several equally long names wins.
                // Length is counted in chars, not in rendered width.
                if (sizeChannel > biggestSize) {
                    mBiggestName = name;
                    biggestSize = sizeChannel;
                }
            }
        }

        notifyDataSetChanged();
    }

    private void setChannelNameOnView(int position, TextView view) {
        if (view != null) {
            ServiceEntry channel = (ServiceEntry)getItem(position);
            if (channel == null) {
                view.setText("");
            } else {
                view.setText(getFormattedName(channel));
            }
        }
    }

    private String getFormattedName(ServiceEntry channel) {
        // 11 is only the initial capacity and the builder grows past it. A 3-char number plus a
        // 4-char name gives 3 + 1 + 4 = 8 chars.
        return new StringBuilder(11)
                .append(channel.getFormattedChannelServiceNumber())
                .append(" ")
                .append(channel.getDisplayName())
                .toString();
    }
}
