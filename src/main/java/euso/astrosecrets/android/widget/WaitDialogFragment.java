/*
 * A spinner-style progress dialog with a fixed wait message from resources; back press and outside
 * touches cannot dismiss it, so only a dismiss call from code closes it.
 */
package euso.astrosecrets.android.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import net.astrosecret.woman.R;

public class WaitDialogFragment extends DialogFragment {

    public WaitDialogFragment() {
        // Also set non-cancelable at the fragment level, because DialogFragment applies its own
        // flag to the dialog it shows.
        this.setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle("");
        dialog.setMessage(getString(R.string.wait_dialog));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
