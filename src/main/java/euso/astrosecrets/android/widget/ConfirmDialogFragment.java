/*
 * Builds a yes/no alert from a message resource and reports the pressed button to the host
 * activity through OnConfirmListener, tagged with the caller's request id. The newInstance
 * overloads cascade, filling in default cancel and OK labels. All values go into the arguments
 * bundle, so the dialog can be rebuilt after recreation. An optional "do not show again" checkbox
 * is inflated into the dialog, and its state is passed along with a positive answer.
 */
package euso.astrosecrets.android.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import net.astrosecret.woman.R;

public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String tag = ConfirmDialogFragment.class.getName();
    /**
     * Set only when the checkbox option was requested; while it is null, onClick treats it as
     * unchecked.
     */
    private CheckBox checkBox;

    /**
     * The host activity implements this; the fragment keeps no listener reference and checks
     * getActivity() on each click instead.
     */
    public interface OnConfirmListener {
        void onCancel(int requestId);

        void onConfirm(int requestId, boolean doNotShowAgain);
    }

    public ConfirmDialogFragment() {
    }

    public static ConfirmDialogFragment newInstance(int requestId, int messageId, boolean showDoNotShowAgain) {
        return newInstance(requestId, messageId, showDoNotShowAgain, R.string.dialog_button_cancel);
    }

    public static ConfirmDialogFragment newInstance(int requestId, int messageId, boolean showDoNotShowAgain, int cancelOptionId) {
        return newInstance(requestId, messageId, showDoNotShowAgain, cancelOptionId, R.string.dialog_button_ok);
    }

    /**
     * Passing -1 as cancelOptionId leaves out the negative button.
     */
    public static ConfirmDialogFragment newInstance(int requestId, int messageId, boolean showDoNotShowAgain, int cancelOptionId, int okOptionId) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("requestId", requestId);
        args.putInt("messageId", messageId);
        args.putBoolean("doNotShowAgainOption", showDoNotShowAgain);
        args.putInt("cancelOptionId", cancelOptionId);
        args.putInt("okOptionId", okOptionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int messageId = args.getInt("messageId", R.string.app_name);
        boolean showDoNotShowAgain = args.getBoolean("doNotShowAgainOption", false);
        int cancelOptionId = args.getInt("cancelOptionId", R.string.dialog_button_cancel);
        int okOptionId = args.getInt("okOptionId", R.string.dialog_button_ok);


        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageId);
        // A cancel by back press does not go through onClick, so neither listener method fires for
        // it.
        builder.setCancelable(true);
        builder.setPositiveButton(okOptionId, this);
        if (cancelOptionId != -1) builder.setNegativeButton(cancelOptionId, this);
        if (showDoNotShowAgain) {
            View view = View.inflate(getActivity(), R.layout.dialog_checkbox, null);
            checkBox = (CheckBox) view.findViewById(R.id.dialog_checkbox);
            checkBox.setText(R.string.dialog_do_not_show_again);
            builder.setView(view);
        }
        Dialog dialog = builder.create();
        // A touch outside does not dismiss, so the user must press a button or back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = getActivity();
        if (activity instanceof OnConfirmListener) {
            // Falls back to -1 if the bundle has no request id.
            int requestId = getArguments().getInt("requestId", -1);
            OnConfirmListener listener = (OnConfirmListener) activity;
            // Any other button value is ignored; no neutral button is set here.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                listener.onCancel(requestId);
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                // Example: checkbox shown and ticked gives onConfirm(id, true); checkbox not shown
                // gives onConfirm(id, false).
                listener.onConfirm(requestId, checkBox != null && checkBox.isChecked());
            }
        }
    }

}
