/*
 * Shows a date picker dialog seeded from a Calendar in the arguments, or today if there is none.
 * It sends the chosen year, month and day to the host activity through OnDateSelectedListener,
 * with the caller's request id. No date-set listener is given to the dialog; the OK button is
 * replaced with a handler that reads the picker directly, so cancelling never reports a date. On
 * API 11 and up the picker comes from getDatePicker(); below that, it is found by scanning the
 * dialog's declared fields with reflection.
 */
package euso.astrosecrets.android.widget;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;

import net.astrosecret.woman.R;

public class DatePickerFragment extends DialogFragment {

    private static final String tag = DatePickerFragment.class.getName();

    public interface OnDateSelectedListener {
        void onDateSelected(int requestId, int year, int monthOfYear, int dayOfMonth);
    }

    public DatePickerFragment() {
    }

    public static DatePickerFragment newInstance(int requestId, Calendar dateTime) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("requestId", requestId);
        // Calendar is Serializable, so it can travel in the bundle; a null value is handled in
        // onCreateDialog.
        args.putSerializable("calendar", dateTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(tag, "onCreateDialog()");


        Bundle args = getArguments();
        final int requestId = args.getInt("requestId", -1);

        Calendar dateTime = (Calendar) args.getSerializable("calendar");
        if (dateTime == null) dateTime = Calendar.getInstance();

        int year = dateTime.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which matches DatePickerDialog and picker.getMonth(), so
        // the listener also receives 0 for January.
        int month = dateTime.get(Calendar.MONTH);
        int day = dateTime.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), null, year, month, day);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // With a null listener, Cancel only dismisses.
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), (DialogInterface.OnClickListener) null);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                DatePicker picker = findPicker(dialog);
                if (picker != null) {
                    // clearFocus commits a value still being typed into the picker's field before
                    // it is read.
                    picker.clearFocus();
                    FragmentActivity activity = getActivity();
                    if (activity instanceof OnDateSelectedListener) {

                        ((OnDateSelectedListener) activity).onDateSelected(requestId,
                                picker.getYear(), picker.getMonth(),
                                picker.getDayOfMonth());
                    }
                }
            }
        };
        // Overrides the dialog's own positive button, so the result goes only through this
        // handler.
        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.dialog_button_ok), clickListener);


        return dialog;
    }

    private DatePicker findPicker(DatePickerDialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) return getDatePicker(dialog);
        try {
            // getDeclaredFields sees only fields declared by the runtime class itself, not its
            // superclasses; the first field whose type is DatePicker or one of its supertypes is
            // read and cast.
            Field[] fields = dialog.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (field.getType().isAssignableFrom(DatePicker.class)) {
                    field.setAccessible(true);
                    return (DatePicker) field.get(dialog);
                }
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }
        // Returns null when no field matched or reflection threw; the click handler then reports
        // nothing.
        return null;
    }

    /**
     * Kept in its own annotated method so the API 11 call sits behind the version check in
     * findPicker.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private DatePicker getDatePicker(DatePickerDialog dialog) {
        return dialog.getDatePicker();
    }

}
