/*
 * Dialog for renaming a recording. The caller sets the URI and the current name, the user edits
 * only the part before the extension, and the host activity is told through RenameListener whether
 * the rename was confirmed or cancelled. The instance is retained across configuration changes, so
 * the stored URI, name and extension survive, and the new name keeps the original extension.
 */
package com.motorola.dtv.activity.filelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.motorola.dtv.R;
import com.motorola.dtv.dialog.DTVDialogFragment;

import java.util.regex.Pattern;

public class FileListRenameDialog extends DTVDialogFragment {

    private Uri mUri = null;
    private String mName = null;
    private String mExtension = null;

    private RenameListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mUri, mName and mExtension, which are not written to the
        // saved state.
        setRetainInstance(true);
    }

    /**
     * Must run before the dialog is created. It splits at the last dot: "clip.v1.mp4" gives name
     * "clip.v1" and extension ".mp4". A name without a dot leaves the extension unset.
     */
    void setFileInformation(Uri uri, String name) {
        mUri = uri;
        int extensionIndex = name.lastIndexOf(".");
        if (extensionIndex >= 0) {
            mExtension = name.substring(extensionIndex);
            mName = name.substring(0, extensionIndex);
        } else {
            mName = name;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The text is read from the shown dialog at the moment of the click.
                EditText editText = getDialog().findViewById(R.id.fl_rename_edit);
                String editTextValue = null;
                if (editText != null) {
                    editTextValue = editText.getText().toString();
                }

                if (editTextValue != null) {
                    // An invalid name only shows a toast; neither listener method is called.
                    if (!isValidName(editTextValue)) {
                        Toast.makeText(getActivity(), getString(R.string.file_list_invalid_name), Toast.LENGTH_SHORT).show();
                    } else if (editTextValue.equals(mName)) {
                        mListener.onRenameCancelled();
                    } else {
                        // The original extension is appended: typing "match" for "clip.mp4" yields
                        // "match.mp4".
                        String newName = mExtension != null ? editTextValue + mExtension : editTextValue;
                        mListener.onRenameFinished(mUri, newName);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mListener.onRenameCancelled();
            }
        });

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_rename, null);
        EditText editText = dialogLayout.findViewById(R.id.fl_rename_edit);
        // Prefills the field with the name without its extension.
        if (editText != null && mName != null) {
            editText.setText(mName);
        }
        builder.setView(dialogLayout);
        builder.setCustomTitle(layoutInflater.inflate(R.layout.dialog_rename_title, null));
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside the dialog is reported as a cancel as well.
        mListener.onRenameCancelled();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement RenameListener, or attaching throws a
            // ClassCastException.
            mListener = (RenameListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnRenameListener");
        }

    }

    /**
     * Rejects empty names, names starting with a dot, and names containing any of < > : " ' / | ?
     * * or a backslash; for example, "my:clip" fails.
     */
    private boolean isValidName(String name) {
        //check if name contains reserved characters
        return !name.isEmpty() && !name.startsWith(".")
                && !Pattern.compile("[<>:\"'/|\\?*\\\\]").matcher(name).find();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message keeps the retained dialog from being dismissed when its
            // view is destroyed during a configuration change.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public interface RenameListener {
        void onRenameCancelled();

        void onRenameFinished(Uri uri, String name);
    }
}
