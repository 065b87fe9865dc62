/*
 * Builds and shows a password prompt that lifts a parental block from inside the given activity.
 * The dialog's own positive and negative buttons are hidden once it is shown, and the layout's OK
 * and Cancel buttons forward to them with performClick. OK checks the typed text against the
 * stored password. On a mismatch it shows a toast and clears the field. On a match it closes the
 * dialog and asks ChannelController to unblock. The dialog is returned already showing.
 */
package com.motorola.dtv.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.motorola.dtv.R;
import com.motorola.dtv.util.DTVPreference;

public class ParentalControlDialogs {

    public static AlertDialog showPasswordDialog(
            final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View passwordView = inflater.inflate(R.layout.parental_block_password_dialog, null);
        builder.setTitle(R.string.parental_block_dialog_title_password);
        builder.setView(passwordView);

        AlertDialog dialog = builder.create();
        Button cancelDialog = (Button)passwordView.findViewById(
                                                R.id.parental_block_cancel_password_dialog);
        Button okDialog = (Button)passwordView.findViewById(
                                                R.id.parental_block_ok_password_dialog);
        final EditText editText = (EditText)passwordView.findViewById(R.id.password);

        // show() has to come before getButton, because AlertDialog creates its button views only
        // when the dialog is shown.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);

        cancelDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel clicks the hidden negative button, so cancelling takes the same dialog
                // path as a built-in button.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        });

        okDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String typedPassword = editText.getText().toString();
                // Empty input is always rejected. When no password is stored (null), any non-empty
                // input is accepted.
                if (typedPassword.isEmpty()
                        || (DTVPreference.getPassword(activity) != null
                                && !typedPassword.equals(DTVPreference.getPassword(activity)))) {
                    //Display a toast with the warning when password is incorrect
                    Toast toast = Toast.makeText(activity, R.string.settings_incorrect_password,
                                        Toast.LENGTH_SHORT);
                    toast.show();
                    // The field is cleared and the dialog stays open, so the user can try again.
                    editText.setText("");
                } else {
                    //On Positive button click, it accepts and unblocked the age rating
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    // This runs only after a password has been accepted, and it follows the
                    // positive-button click that closes the dialog.
                    ChannelController.getInstance().unblockContentByPassword();
                }
            }
        });
        return dialog;
    }
}
