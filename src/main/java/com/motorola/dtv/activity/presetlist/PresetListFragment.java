package com.motorola.dtv.activity.presetlist;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.motorola.dtv.R;
import com.motorola.dtv.db.PresetDBHelper;
import com.motorola.dtv.db.PresetEntry;

import java.util.List;

/**
 * Fragment to show the list of {@link com.motorola.dtv.db.PresetEntry}.
 */
public class PresetListFragment extends Fragment implements PresetListItemListener {
    private List<PresetEntry> mList;
    private PresetListAdapter mAdapter;

    private PresetActionListener mListener;

    /** Interface to communicate with the parent activity */
    public interface PresetActionListener {
        /**
         * Handles the action of selecting a preset as the current one.
         *
         * @param presetId      The ID of the selected preset.
         * @param channelsCount The amount of channels in the selected preset.
         */
        void onSelectAction(int presetId, int channelsCount);

        /**
         * Handles the action of deleting a preset from the list.
         *
         * @param presetId      The ID of the preset to be deleted.
         * @param itemPosition  The position of the preset to be deleted in the list of presets.
         */
        void onDeleteAction(int presetId, int itemPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The list is reloaded from the database each time the view is created.
        mList = PresetDBHelper.getInstance().getPresetList(getContext());

        PresetEntry pe = null;
        // The loop does not stop at the first match, so the last entry with ID 0 is the one
        // removed; any other ID 0 entries stay.
        for (PresetEntry item : mList) {
            if (item.getId() == 0) {
                pe = item;
            }
        }

        if (pe != null) {
            mList.remove(pe);
        }

        // The adapter is backed by mList itself, so onPresetListUpdated only needs to edit mList
        // and notify the adapter.
        mAdapter = new PresetListAdapter(getActivity(), R.layout.preset_list_item,
                                         mList, this);

        View root = inflater.inflate(R.layout.fragment_preset_list, container, false);
        ListView listView = root.findViewById(R.id.preset_list_lv);
        if (listView != null) {
            // Passing false makes the footer not selectable. Header and footer are added before
            // setAdapter.
            listView.addFooterView(inflater.inflate(R.layout.list_view_footer, container, false), null, false);
            listView.addHeaderView(inflater.inflate(R.layout.list_view_header, container, false));
            listView.setAdapter(mAdapter);
        }

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A failed cast is rethrown with a message naming the host that lacks
            // PresetActionListener.
            mListener = (PresetActionListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PresetActionListener");
        }
    }

    @Override
    public void onPresetSelected(int presetId, int channelsCount) {
        if (mListener != null) {
            mListener.onSelectAction(presetId, channelsCount);
        }
    }

    @Override
    public void onDeletePreset(int presetId, int itemPosition) {
        if (mListener != null) {
            mListener.onDeleteAction(presetId, itemPosition);
        }
    }

    /**
     * Removes an item from the list and updates the adapter accordingly.
     *
     * @param itemPosition  The position of the preset to be deleted in the list.
     */
    public void onPresetListUpdated(int itemPosition) {
        if (mList != null) {
            // itemPosition is an index into mList, and remove(int) removes by index. An index
            // outside the list throws.
            mList.remove(itemPosition);

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
