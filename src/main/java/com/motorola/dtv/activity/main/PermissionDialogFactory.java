/*
 * Builds the AlertDialogs used by the permission flow from a dialog type and its listeners. Every
 * dialog shares one theme and one inflated text layout, and the type picks title, message, buttons
 * and cancelability. The three shorter overloads fill unused listeners with null and all lead to
 * the six-argument method, which returns an unshown dialog for the caller to show.
 */
package com.motorola.dtv.activity.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.motorola.dtv.R;

/**
 * Creates the permission dialogs, which can have one or two buttons.
 */
class PermissionDialogFactory {
    /**
     * Each feature has an EXPLAIN dialog shown before the system request and a CANNOT_EXECUTE
     * dialog shown after a denial.
     */
    enum PermissionDialog {
        EXPLAIN_STORAGE,
        CANNOT_EXECUTE_STORAGE,
        EXPLAIN_MOD,
        CANNOT_EXECUTE_MOD,
        EXPLAIN_SCOPED,
        CANNOT_EXECUTE_SCOPED,
    }

    /**
     * For types that need no button listeners: EXPLAIN_STORAGE, EXPLAIN_MOD and
     * CANNOT_EXECUTE_SCOPED.
     */
    static Dialog createDialog(final Activity activity,
                               PermissionDialog type,
                               DialogInterface.OnDismissListener dismissListener) {
        return createDialog(activity, type, dismissListener, null, null, null);
    }

    /**
     * For EXPLAIN_SCOPED's Allow and Cancel buttons. A bare null as the fifth argument would be
     * ambiguous between this overload and the next one.
     */
    static Dialog createDialog(final Activity activity,
                               PermissionDialog type,
                               DialogInterface.OnDismissListener dismissListener,
                               DialogInterface.OnClickListener positiveListener,
                               DialogInterface.OnClickListener negativeListener) {
        return createDialog(activity, type, dismissListener, positiveListener, negativeListener,
                null);
    }

    /**
     * For the CANNOT_EXECUTE storage and mod dialogs, which have a settings button and a cancel
     * listener.
     */
    static Dialog createDialog(final Activity activity,
                               PermissionDialog type,
                               DialogInterface.OnDismissListener dismissListener,
                               DialogInterface.OnClickListener positiveListener,
                               DialogInterface.OnCancelListener cancelListener) {
        return createDialog(activity, type, dismissListener, positiveListener, null, cancelListener);
    }

    @SuppressLint("InflateParams")
    static Dialog createDialog(final Activity activity,
            PermissionDialog type,
            DialogInterface.OnDismissListener dismissListener,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity,
                R.style.PermissionAlertDialogTheme);

        // The dismiss listener runs on every close path, whether button, cancel or dismiss();
        // callers rely on it to clear their dialog field.
        dialog.setOnDismissListener(dismissListener);
        LayoutInflater inflater = activity.getLayoutInflater();
        // A dialog body has no parent to inflate into, hence the null root and the lint
        // suppression.
        View view = inflater.inflate(R.layout.dialog_permission_text, null);
        TextView text = view.findViewById(R.id.dialog_permission_message);

        switch (type) {
            case EXPLAIN_STORAGE:
            case EXPLAIN_MOD:
                createExplainDialog(dialog, text, type);
                break;
            case EXPLAIN_SCOPED:
                createExplainScoped(dialog, text, positiveListener, negativeListener);
                break;
            case CANNOT_EXECUTE_STORAGE:
            case CANNOT_EXECUTE_MOD:
                createCannotExecute(dialog, text, positiveListener, cancelListener, type);
                break;
            case CANNOT_EXECUTE_SCOPED:
                createCannotExecuteScoped(dialog, text);
                break;
            default:
                // Not reached by any current enum value; a caller would then receive null.
                return null;
        }

        dialog.setView(view);

        return dialog.create();
    }

    private static void createExplainDialog(AlertDialog.Builder dialog,
                                            TextView text,
                                            PermissionDialog type) {
        // If the layout has no message view, the builder gets no title, text or button.
        if (text != null) {
            int message = 0;

            dialog.setTitle(R.string.runperm_title);

            switch (type) {
                case EXPLAIN_STORAGE:
                    message = R.string.runperm_storage_sub;
                    break;
                case EXPLAIN_MOD:
                    message = R.string.runperm_mod_sub;
                    break;
                default:
                    break;
            }

            // Show the explain dialog with a continue button.
            dialog.setPositiveButton(R.string.runperm_continue, null);
            dialog.setCancelable(true);
            // The message stays 0 only for types never passed here.
            text.setText(message);
        }
    }

    private static void createExplainScoped(AlertDialog.Builder dialog,
                                            TextView text,
                                            DialogInterface.OnClickListener positiveListener,
                                            DialogInterface.OnClickListener negativeListener) {
        dialog.setTitle(R.string.runperm_sdcard_access_title);
        text.setText(R.string.runperm_sdcard_access_message);
        dialog.setPositiveButton(R.string.runperm_dialog_action_allow, positiveListener);
        dialog.setNegativeButton(R.string.dialog_cancel, negativeListener);
        // Not cancelable, so the dialog can only close through Allow or Cancel.
        dialog.setCancelable(false);
    }

    private static void createCannotExecute(AlertDialog.Builder dialog,
                                            TextView text,
                                            DialogInterface.OnClickListener positiveListener,
                                            DialogInterface.OnCancelListener cancelListener,
                                            PermissionDialog type) {
        if (text != null) {
            int message = 0;
            switch (type) {
                case CANNOT_EXECUTE_STORAGE:
                    message = R.string.runperm_deby_sub;
                    break;
                case CANNOT_EXECUTE_MOD:
                    message = R.string.runperm_deby_mod_sub;
                    // Opposite of CANNOT_EXECUTE_STORAGE
                    dialog.setCancelable(false);
                    break;
                default:
                    break;
            }

            dialog.setTitle(R.string.runperm_title);
            // Pressing the app-info button dismisses the dialog without cancelling it, so the
            // cancel listener fires only on back or an outside touch.
            dialog.setOnCancelListener(cancelListener).setPositiveButton(R.string.runperm_appinfo, positiveListener);
            text.setText(message);
        }
    }

    private static void createCannotExecuteScoped(AlertDialog.Builder dialog, TextView text) {
        dialog.setTitle(R.string.runperm_sdcard_no_permission_title);
        text.setText(R.string.runperm_sdcard_no_permission_message);
        // OK only closes the dialog; the caller's dismiss listener does the reporting.
        dialog.setPositiveButton(R.string.dialog_OK, null);
    }
}
