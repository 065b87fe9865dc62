package com.motorola.dtv.activity.presetlist;

/**
 * Row callbacks from PresetListAdapter. PresetListFragment forwards both to its host activity.
 */
public interface PresetListItemListener {
    /**
     * Listens to the request to select a preset in the list.
     *
     * @param presetId      The ID of the selected preset.
     * @param channelsCount The amount of channels in the selected preset.
     */
    void onPresetSelected(int presetId, int channelsCount);

    /**
     * Listens to the request to delete a preset from the list.
     *
     * @param presetId      The ID of the preset to be deleted.
     * @param itemPosition  The position of the preset to be deleted.
     */
    void onDeletePreset(int presetId, int itemPosition);
}
