/*
 * Shows a dialog by adding it under the given tag and committing with state loss allowed, so a
 * call after the host saved its state does not throw.
 */
package com.motorola.dtv.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DTVDialogFragment extends DialogFragment {
    public void showAllowingStateLoss(FragmentManager fragmentManager, String id) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, id);
        transaction.commitAllowingStateLoss();
    }
}
