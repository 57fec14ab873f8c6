/*
 * Customises a Caldroid calendar: each month page is a CalendarFragment2 grid filled by
 * DateCellAdapter, and month titles and weekday names come from app resources in the app's
 * language. refreshFragments asks every live month page to reload.
 */
package euso.astrosecrets.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import euso.astrosecrets.android.date.ResourceUtils;
import net.astrosecret.woman.R;

public class CalendarFragment extends com.roomorama.caldroid.CaldroidFragment {

    @Override
    public com.roomorama.caldroid.DateGridFragment getNewDateGridFragment(int month, int year) {
        // Arguments go in as year then month, the reverse of this method's parameters.
        return CalendarFragment2.newInstance(year, month);
    }

    @Override
    public com.roomorama.caldroid.CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        // extraData is the inherited Caldroid map, passed along with the calendar data.
        return new DateCellAdapter(getActivity(), month, year,
                getCaldroidData(), extraData);
    }

    protected String getMonthTitle() {
        return getMonthTitle(year, month);
    }

    @Override
    protected String getMonthTitle(int year, int month) {
        // month is 1-based here, so month 3 reads item 2 of month_names; if no item comes back,
        // the superclass title is used.
        String result = ResourceUtils.getStringArrayItem(getActivity(), R.array.month_names, month - 1);
        if (result != null) {
            return result + " " + year;
        }

        return super.getMonthTitle(year, month);
    }

    @Override
    protected ArrayList<String> getDaysOfWeek() {
        ArrayList<String> list = null;
        try {
            // A language-only locale from a string resource makes weekday names follow the app's
            // translation; any exception, such as getActivity() returning null, falls back to the
            // default names.
            Locale locale = new Locale(getActivity().getString(R.string.locale_lang));
            list = getDaysOfWeek(locale);
        } catch (Exception e) {
            list = super.getDaysOfWeek();
        }

        return list;
    }

    public void refreshFragments() {
        FragmentManager fm = getChildFragmentManager();
        // getFragments may return null and may hold null slots, so both are checked.
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f instanceof CalendarFragment2) {
                    ((CalendarFragment2) f).reload();
                }
            }
        }
    }
}
