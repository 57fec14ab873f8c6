/*
 * Shows a one-button alert with a message string passed in the arguments, falling back to a
 * generic error text from resources when none was given. The OK button has no listener and only
 * dismisses the dialog.
 */
package euso.astrosecrets.android.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import net.astrosecret.woman.R;

public class ErrorDialogFragment extends DialogFragment  {

    /**
     * Bundle key shared by newInstance and onCreateDialog; its value only has to match in both
     * places.
     */
    private static final String ARG_MESSAGE = "euso.astrosecrets.android.widget.g";


    public ErrorDialogFragment() {
    }

    public static ErrorDialogFragment newInstance(String message) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args.getString(ARG_MESSAGE);
        // A null message passed to newInstance also lands here, because getString returns null for
        // it.
        if (message == null) {
            message = getString(R.string.error_dialog_message);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNeutralButton(R.string.dialog_button_ok, null);

        return builder.create();
    }

}
