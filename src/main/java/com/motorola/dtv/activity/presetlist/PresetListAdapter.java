/*
 * Renders each preset as a card with its name, medium-format save date and a channel-count line,
 * and turns taps into callbacks. Tapping the card reports the preset id with its channel count as
 * a selection. Tapping the delete icon reports the id with the row position as a delete request.
 * Both go to the listener given at construction and are skipped when it is null; the row position
 * later identifies the row to drop from the backing list.
 */
package com.motorola.dtv.activity.presetlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.dtv.R;
import com.motorola.dtv.db.PresetEntry;

import java.util.List;

/**
 * An adapter to display a list of presets.
 */
public class PresetListAdapter extends ArrayAdapter<PresetEntry> {
    /**
     * Built once from the context's locale and user date settings, then reused for every row.
     */
    private java.text.DateFormat mDateFormat;
    private PresetListItemListener mListener;

    PresetListAdapter(Context context, int resource, List<PresetEntry> presets,
                      PresetListItemListener listener) {

        super(context, resource, presets);
        mDateFormat = DateFormat.getMediumDateFormat(getContext());
        mListener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Recycled rows are rebound in place; only a missing row is inflated, without a parent,
        // because the list attaches it itself.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.preset_list_item, null);
        }

        final PresetEntry entry = this.getItem(position);
        // getItem can return null, in which case the row is returned without rebinding.
        if (entry != null) {
            final int presetId = entry.getId();

            View card = view.findViewById(R.id.preset_item_card);
            TextView item_name = view.findViewById(R.id.preset_item_name);
            TextView item_save_date = view.findViewById(R.id.preset_item_save_date);
            TextView item_channels_count = view.findViewById(R.id.preset_item_channels_count);
            ImageView delete_icon = view.findViewById(R.id.preset_item_delete_icon);

            if (card != null) {
                // Listeners are reassigned on every bind, so a recycled row reports the preset now
                // shown in it and not the one it showed before.
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onPresetSelected(presetId, entry.getChannelsCount());
                        }
                    }
                });
            }

            if (item_name != null) {
                item_name.setText(entry.getPresetName());
                item_name.setSelected(true);
            }

            if (item_save_date != null) {
                // java.text.DateFormat.format accepts a Date or a Number of milliseconds, so
                // getSaveDate must return one of these.
                item_save_date.setText(mDateFormat.format(entry.getSaveDate()));
            }

            if (item_channels_count != null) {
                int channelsCount = entry.getChannelsCount();
                Resources res = getContext().getResources();
                String text;

                // Picks the wording by count: 0 gives the no-channel text, 1 gives the singular
                // text, and any other value, such as 12, gives the plural text with 12 filled in.
                switch(channelsCount) {
                    case 0: text = res.getString(R.string.preset_no_channel_found);
                        break;
                    case 1: text = res.getString(R.string.preset_channels_found_singular, channelsCount);
                        break;
                    default: text = res.getString(R.string.preset_channels_found_plural, channelsCount);
                        break;
                }

                item_channels_count.setText(text);
            }

            if (delete_icon != null) {
                delete_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            // position is the adapter position, which equals the index into the
                            // backing list that onPresetListUpdated later removes.
                            mListener.onDeletePreset(presetId, position);
                        }
                    }
                });
            }
        }

        return view;
    }
}
