/*
 * Shows an alert holding a NumberPicker bounded by the range in the arguments. It sends the picked
 * value to the host activity through OnNumberSelectedListener, tagged with the caller's request
 * id. newInstance stores the range, start value, request id and title resource in the bundle.
 * onCreateDialog rebuilds the view from them and keeps it in contentView, which the OK handler
 * reads through getSelectedValue. Cancel and back report nothing.
 */
package euso.astrosecrets.android.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import net.astrosecret.woman.R;

public class NumberPickerFragment extends DialogFragment {

    private static final String tag = NumberPickerFragment.class.getName();
    /**
     * Set in onCreateDialog and read only when OK is clicked.
     */
    private View contentView;

    public NumberPickerFragment() {

    }

    public interface OnNumberSelectedListener {
        void onNumberSelected(int requestId, int number);
    }

    public static NumberPickerFragment newInstance(int requestId, int from, int to, int number, int titleId) {
        NumberPickerFragment fragment = new NumberPickerFragment();
        Bundle args = new Bundle();
        args.putInt("minValue", from);
        args.putInt("maxValue", to);
        args.putInt("currentValue", number);
        args.putInt("requestId", requestId);
        args.putInt("titleId", titleId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The TargetApi annotation only tells lint that these NumberPicker calls target API 11 and up;
     * it adds no runtime check.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(tag, "onCreateDialog()");

        Bundle args = getArguments();
        int minValue = args.getInt("minValue", 1);
        int maxValue = args.getInt("maxValue", 100);
        int currentValue = args.getInt("currentValue", 1);
        final int requestId = args.getInt("requestId", -1);
        int titleId = args.getInt("titleId", R.string.app_name);

        // Clamps the start value into [min, max]; for example, with a range of 1..31, a start of
        // 40 becomes 31 and a start of 0 becomes 1.
        currentValue = Math.min(maxValue, Math.max(minValue, currentValue));

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId);
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.numberpicker_dialog, null);
        builder.setView(contentView);

        NumberPicker picker = (NumberPicker) contentView.findViewById(R.id.number_picker);
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(currentValue);
        // Holding an arrow steps the value every 100 ms.
        picker.setOnLongPressUpdateInterval(100);
        // Without wrapping, scrolling past the maximum stops there rather than jumping back to the
        // minimum.
        picker.setWrapSelectorWheel(false);

        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentActivity activity = getActivity();
                if (activity instanceof OnNumberSelectedListener) {

                    // Gets the picker's value, or -1 if contentView was never set.
                    int number = getSelectedValue();
                    ((OnNumberSelectedListener) activity).onNumberSelected(requestId, number);
                }
            }
        };
        builder.setPositiveButton(getString(R.string.dialog_button_ok), clickListener);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private int getSelectedValue() {
        if (contentView != null) {
            NumberPicker picker = (NumberPicker) contentView.findViewById(R.id.number_picker);
            // clearFocus first, so a number typed into the picker's edit field is committed before
            // getValue reads it.
            picker.clearFocus();
            return picker.getValue();
        } else {
            return -1;
        }
    }

}
