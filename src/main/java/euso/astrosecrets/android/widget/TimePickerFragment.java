/*
 * Shows a time picker dialog seeded from a Calendar in the arguments, or the current time if there
 * is none. It follows the device's 24-hour setting and reports the hour and minute to the host
 * activity through OnTimeSelectedListener, with the caller's request id. The OK button is replaced
 * with a handler that finds the TimePicker by reflection and reads it. On API 26 and up, the
 * dialog's own time-set callback is registered as well. Both paths go through notifyTimeSelected,
 * whose timeSelected flag lets only the first report through.
 */
package euso.astrosecrets.android.widget;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.Calendar;

import net.astrosecret.woman.R;

public class TimePickerFragment extends DialogFragment {

    private static final String tag = TimePickerFragment.class.getName();

    /**
     * Once set, it stays true for this instance, so the listener hears at most one time per
     * fragment.
     */
    private boolean timeSelected = false;

    public interface OnTimeSelectedListener {
        void onTimeSelected(int requestId, int hourOfDay, int minute);
    }

    public TimePickerFragment() {
    }

    public static TimePickerFragment newInstance(int requestId, Calendar dateTime) {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("requestId", requestId);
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

        // HOUR_OF_DAY is 0 to 23 whatever the display mode, so 3 PM seeds 15.
        int hour = dateTime.get(Calendar.HOUR_OF_DAY);
        int minute = dateTime.get(Calendar.MINUTE);


        TimePickerDialog.OnTimeSetListener timeSetListener = null;
        // On API 26 and up, if both this callback and the OK handler fire for one press, the flag
        // in notifyTimeSelected drops the second call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    notifyTimeSelected(requestId, hour, minute);
                }
            };
        }

        final TimePickerDialog dialog = new TimePickerDialog(getActivity(), timeSetListener, hour, minute, DateFormat.is24HourFormat(getActivity()));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Cancel has no listener, so it only dismisses.
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), (DialogInterface.OnClickListener) null);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                TimePicker picker = findPicker(dialog);
                if (picker != null) {
                    picker.clearFocus();
                    // The Integer hour and minute are unboxed here; the hour is 0 to 23.
                    notifyTimeSelected(requestId, picker.getCurrentHour(), picker.getCurrentMinute());
                }
            }
        };
        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.dialog_button_ok), clickListener);

        return dialog;
    }

    private synchronized void notifyTimeSelected(int requestId, int hourOfDay, int minute) {
        Log.d(tag, "onTimeSelected: " + hourOfDay + ":" + minute + ", isTimeSelected: " + timeSelected);
        // The second and any later calls return here without notifying.
        if (timeSelected) return;
        FragmentActivity activity = getActivity();
        if (activity instanceof OnTimeSelectedListener) {
            ((OnTimeSelectedListener) activity).onTimeSelected(requestId, hourOfDay, minute);
        }
        timeSelected = true;
    }

    private TimePicker findPicker(TimePickerDialog dialog) {
        try {
            // Only fields declared by the dialog's runtime class are scanned; the first one whose
            // type is TimePicker or a supertype is read and cast.
            Field[] fields = dialog.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (field.getType().isAssignableFrom(TimePicker.class)) {
                    field.setAccessible(true);
                    return (TimePicker) field.get(dialog);
                }
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }
        // A null return leaves the OK press unreported, unless the API 26 callback has already
        // reported the time.
        return null;
    }

}
