/*
 * Binds a list of DTVFile items to RecyclerView rows and keeps a multi-select state used for
 * deletion. The selection is stored as row positions rather than file identities, so updateData
 * remaps positions to where each file sits in the new list. Rows behave according to the mode.
 * Outside selection mode, a thumbnail tap asks the listener to play and a long press enters
 * selection mode; inside it, taps toggle selection for deletable files. Thumbnails load through a
 * ThumbnailLoader that the owner starts, stops, pauses and resumes. Each row's popup menu sends
 * delete, rename and share to the listener.
 */
package com.motorola.dtv.activity.filelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.dtv.R;
import com.motorola.dtv.storage.DTVFile;
import com.motorola.dtv.storage.StorageController;
import com.motorola.dtv.util.ThemeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgView;
        ImageView selectedView;
        TextView nameView;
        TextView sizeView;
        TextView dateView;
        ImageView menuView;
        View itemView;

        ViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            imgView = (ImageView) itemView.findViewById(R.id.fl_item_thumbnail);
            selectedView = (ImageView) itemView.findViewById(R.id.fl_item_thumbnail_selected);
            nameView = (TextView) itemView.findViewById(R.id.fl_item_file_name);
            sizeView = (TextView) itemView.findViewById(R.id.fl_item_duration_size);
            dateView = (TextView) itemView.findViewById(R.id.fl_item_date);
            menuView = (ImageView) itemView.findViewById(R.id.fl_item_menu_btn);
        }
    }

    /**
     * Per-bind copy of the item fields that the click handlers and the popup menu read.
     */
    private static class FileInfo {
        public int id;
        public Uri uri;
        public String name;
        boolean canDelete;
        boolean canRename;
    }

    private List<DTVFile> mList = new ArrayList<>();
    @SuppressLint("UseSparseArrays")
    private Set<Integer> mSelectedItems = new HashSet<>();
    /**
     * Controls row behaviour and the menu button's visibility. Entering or leaving the mode
     * notifies the listener.
     */
    private boolean mSelectionMode = false;

    private LayoutInflater mInflater;

    private int mImgHeight;

    private Context mContext;

    private ThumbnailLoader mLoader;

    private FileListItemListener mListener;

    /**
     * Non-null only while an item popup is showing; its dismiss listener clears it.
     */
    private MenuPopupHelper mPopupHelper;

    FileListAdapter(Activity activity,
                    FileListItemListener listener) {
        mListener = listener;

        // Thumbnail height in pixels, passed to every image load.
        mImgHeight = (int) activity.getResources().getDimension(R.dimen.file_list_image_height);

        mLoader = new ThumbnailLoader(activity);

        mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mContext = activity;
    }

    @Override
    public FileListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.file_list_item, parent, false);
        FileListAdapter.ViewHolder viewHolder = new FileListAdapter.ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FileListAdapter.ViewHolder view, final int pos) {
        if (pos < 0 || pos > mList.size()) {
            return;
        }

        final DTVFile item = mList.get(pos);
        final boolean selected = isSelected(pos);

        if (item == null) {
            return;
        }

        if (view.nameView != null) {
            view.nameView.setText(item.getDisplayName());
            view.nameView.setSelected(true);
        }

        if (view.sizeView != null) {
            long fileSize = item.getSize();

            final String fileSizeStr = mContext.getString(R.string.file_list_duration_size,
                                                          item.getDurationText(),
                                                          StorageController.getInstance().getFileSizeString(mContext, fileSize));

            view.sizeView.setText(fileSizeStr);
        }

        if (view.dateView != null) {
            // getDate is in seconds. The long literal makes the multiplication long arithmetic, so
            // 1,700,000,000 s becomes 1,700,000,000,000 ms for Date without int overflow.
            Date date = new Date(item.getDate() * 1000L);
            String dateStr = SimpleDateFormat.getDateInstance().format(date);

            view.dateView.setText(mContext.getString(R.string.file_list_date, dateStr));
        }

        // Built on every bind, so each row's listeners below keep that row's values.
        final FileInfo info = new FileInfo();
        info.id = item.getId();
        info.uri = item.getUri();
        info.name = item.getDisplayName();
        info.canDelete = item.canDelete();
        info.canRename = item.canRename();

        if (view.imgView != null) {
            view.imgView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { 
                    // The mode is read at click time, not bind time, so a tap follows the current
                    // mode even before the row is rebound.
                    if (isSelectionMode()) {
                        if (info.canDelete) {
                            toggleItem(pos);
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onPlayVideo(info.id, info.uri);
                        }
                    }
                }
            });

            // A long press can only enter selection mode, so the listener is attached only outside
            // that mode and only for deletable files.
            if (!isSelectionMode() && item.canDelete()) {
                view.imgView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        return handleLongClick(pos);
                    }
                });
            } else {
                view.imgView.setOnLongClickListener(null);
            }

            loadImage(view.imgView, item.getId(), item.getUri());
        }

        if (view.selectedView != null) {
            view.selectedView.setVisibility(selected ? View.VISIBLE : View.GONE);        
        }

        if (view.menuView != null) {
            final ImageView menuView = view.menuView;
            
            view.menuView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { 
                    showMenu(menuView, info);
                }
            });

            // INVISIBLE, unlike GONE, keeps the button's space, so the row layout stays the same
            // in both modes.
            menuView.setVisibility(isSelectionMode() ?
                                   View.INVISIBLE :
                                   View.VISIBLE);
        }

        if (view.itemView != null) {
            // A whole-row tap only toggles selection. Outside selection mode the row has no tap
            // listener, and playing stays with the thumbnail.
            if (mSelectionMode && item.canDelete()) {
                view.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { 
                        toggleItem(pos);
                    }
                });
            } else {
                view.itemView.setOnClickListener(null);
            }

            // Unlike the thumbnail, the row keeps its long-press listener in selection mode. There
            // handleLongClick returns false, so the press is not consumed.
            if (item.canDelete()) {
                view.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        return handleLongClick(pos);
                    }
                });
            } else {
                view.itemView.setOnLongClickListener(null);
            }

            view.itemView.setActivated(selected);
        }
    }

    private boolean handleLongClick(int pos) {
        if (!mSelectionMode) {
            enterSelectionMode();
            selectItem(pos);

            return true;
        }

        return false;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @SuppressLint("RestrictedApi")
    private void showMenu(View menuView, final FileInfo info) {
        // The popup theme attribute is resolved from the current theme and applied through a
        // wrapper, so the menu is inflated and drawn with that theme.
        int popupTheme = ThemeUtils.getResourceFromTheme(mContext, R.attr.popupTheme);
        // Inflating the Popup using xml file
        ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext, popupTheme);
        PopupMenu popup = new PopupMenu(wrapper, menuView);
        popup.inflate(R.menu.menu_file_list_item);

        Menu menu = popup.getMenu();
        // Delete and rename are hidden per file; share is always offered.
        if (!info.canDelete) {
            menu.findItem(R.id.menu_file_list_delete).setVisible(false);
        }

        if (!info.canRename) {
            menu.findItem(R.id.menu_file_list_rename).setVisible(false);
        }

        // registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (mListener != null) {
                    int id = item.getItemId();
                    if (id == R.id.menu_file_list_delete) {
                        mListener.onDeleteVideo(info.uri);
                        return true;
                    } else if (id == R.id.menu_file_list_rename) {
                        mListener.onEditVideo(info.uri, info.name);
                        return true;
                    } else if (id == R.id.menu_file_list_share) {
                        mListener.onShareVideo(info.id, info.uri);
                        return true;
                    }
                }

                return false;
            }
        });

        // The menu is shown through MenuPopupHelper, not popup.show(), because the helper can
        // force icons to show. The helper displays the same MenuBuilder that the PopupMenu
        // inflated.
        mPopupHelper = new MenuPopupHelper(wrapper, (MenuBuilder) popup.getMenu(), menuView);
        mPopupHelper.setForceShowIcon(true);
        mPopupHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onMenuDismissed();
            }
        });

        mPopupHelper.show();
    }

    private void onMenuDismissed() {
        mPopupHelper = null;
    }

    void updateData(List<DTVFile> newData) {
        List<DTVFile> oldList = new ArrayList<>(mList);
        mList.clear();

        if (newData != null) {
            mList.addAll(newData);
        }

        // The selected positions move to where their files now sit; positions of files that are
        // gone are dropped. Selection mode then follows whether any are left.
        Set<Integer> oldSelection = new HashSet<>(mSelectedItems);
        mSelectedItems.clear();
        for (int pos : oldSelection) {
            // Example: an old list [A, B, C] with {1} selected and a new list [B, C] gives {0},
            // where B now sits. A selected position past the end of the old list, as after
            // setSelectedItemsIds before any data, is kept only if it fits the new list.
            int newPos = pos < oldList.size() ? findPosition(oldList.get(pos).getUri())
                                              : (pos < mList.size() ? pos : -1);
            if (newPos >= 0) {
                mSelectedItems.add(newPos);
            }
        }

        // Both branches call notifyDataSetChanged, which is what redraws every row for the new
        // data. Entering runs again even when the adapter is already in selection mode.
        if (mSelectedItems.isEmpty()) {
            leaveSelectionMode();
        } else {
            enterSelectionMode();
        }
    }

    private int findPosition(Uri uri) {
        for (int ix = 0; ix < mList.size(); ix++) {
            // Linear search; a null uri never matches.
            if (uri != null && uri.equals(mList.get(ix).getUri())) {
                return ix;
            }
        }
        return -1;
    }

    private void loadImage(ImageView target, int id, Uri uri) {
        mLoader.loadImage(uri, id, target, mImgHeight);
    }    

    void suspendLoading() {
        mLoader.pause();
    }

    void resumeLoading() {
        mLoader.resume();
    }

    void startLoading() {
        mLoader.start();
    }

    void stopLoading() {
        mLoader.stop();
    }

    boolean hasItems() {
        return mList.size() > 0;
    }

    void enterSelectionMode() {
        mSelectionMode = true;

        // A full refresh is needed because every row's listeners and menu button visibility depend
        // on the mode.
        notifyDataSetChanged();
        notifySelectionChanged();
        notifySelectionModeChanged();
    }

    void leaveSelectionMode() {
        mSelectionMode = false;
        // Leaving always drops the selection, so re-entering starts empty unless positions are set
        // again.
        mSelectedItems.clear();

        notifyDataSetChanged();
        notifySelectionChanged();
        notifySelectionModeChanged();
    }

    /**
     * Returns a copy of the selected positions, not file ids, so callers cannot change the
     * adapter's set.
     */
    HashSet<Integer> getSelectedItemsIds() {
        return new HashSet<Integer>(mSelectedItems);
    }

    /**
     * Replaces the selection and enters selection mode even if the set is empty. Positions are not
     * checked against the list size.
     */
    void setSelectedItemsIds(HashSet<Integer> selectedItemsIds) {
        mSelectedItems.clear();
        mSelectedItems.addAll(selectedItemsIds);
        enterSelectionMode();
    }

    /**
     * The list follows the set's iteration order, not row order, and every stored position must
     * lie inside mList.
     */
    List<Uri> getSelectedItemsUris() {
        List<Uri> selectedItemsUris = new ArrayList<>();

        for (int pos : mSelectedItems) {
            selectedItemsUris.add(mList.get(pos).getUri());
        }

        return selectedItemsUris;
    }


    private void notifySelectionChanged() {
        if (mListener != null) {
            mListener.onSelectionChanged();
        }
    }

    private void notifySelectionModeChanged() {
        if (mListener != null) {
            mListener.onSelectionModeChanged();
        }
    }

    private void selectItem(int pos) {
        mSelectedItems.add(pos);

        // Only this row rebinds. The mode itself does not change, so deselecting the last row
        // leaves selection mode on.
        notifyItemChanged(pos);
        notifySelectionChanged();
    }

    private void deselectItem(int pos) {
        // Set has no remove(int), so pos is boxed and the value is removed rather than an index.
        mSelectedItems.remove(pos);

        notifyItemChanged(pos);
        notifySelectionChanged();
    }

    private void toggleItem(int pos) {
        if (isSelected(pos)) {
            deselectItem(pos);
        } else {
            selectItem(pos);
        }
    }

    private boolean isSelected(int pos) {
        return mSelectedItems.contains(pos);
    }

    boolean isSelectionMode() {
        return mSelectionMode;
    }

    boolean areAllSelected() {
        // selectAll skips files that cannot be deleted, so when the list holds any such file this
        // stays false even after selectAll.
        return hasItemSelected() && mSelectedItems.size() == mList.size();
    }

    boolean hasItemSelected() {
        return mSelectedItems.size() > 0;
    }

    void selectAll() {
        for (int ix = 0; ix < mList.size(); ix++) {
            if (mList.get(ix).canDelete()) {
                mSelectedItems.add(ix);
            }
        }

        notifyDataSetChanged();
        notifySelectionChanged();
    }

    void deselectAll() {
        mSelectedItems.clear();

        notifyDataSetChanged();
        notifySelectionChanged();
    }

    /**
     * Clears the set without redrawing rows or notifying the listener.
     */
    void clearSelectedItems() {
        mSelectedItems.clear();
    }

    @SuppressLint("RestrictedApi")
    void dismissMenu() {
        // Does nothing when no popup is showing.
        if (mPopupHelper != null) {
            mPopupHelper.dismiss();
        }
    }

}
