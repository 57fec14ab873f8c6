/*
 * Draws each day cell of a month grid, layering a background, text colors, a cycle-day number, an
 * astro rating label and a row of event icons. getView inflates or reuses a cell and hands its
 * subviews to styleCell. styleCell reads the MonthInfo that the calendar fragment stores in the
 * adapter's extra data under the MonthInfo class name; without that entry only date-range,
 * selection and today styling apply. Per-day cycle flags come from the month's CycleTracker and
 * its PeriodRecord. Event backgrounds and labels come from MonthInfo, keyed by a year-month-day
 * string, and several icons also depend on AppSettings switches.
 */
package euso.astrosecrets.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import euso.astrosecrets.android.calendar.CycleTracker;
import euso.astrosecrets.android.calendar.PeriodRecord;
import hirondelle.date4j.DateTime;
import net.astrosecret.woman.R;

public class DateCellAdapter extends com.roomorama.caldroid.CaldroidGridAdapter {

    private static final String TAG = DateCellAdapter.class.getName();

    public DateCellAdapter(Context context, int month, int year,
                           HashMap<String, Object> caldroidData,
                           HashMap<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
        // Fetched once here; the field is final and getView uses it for every new cell.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private final LayoutInflater inflater;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For reuse
        View view = convertView;
        // A recycled view keeps its old contents, which is why styleCell resets every text and
        // background it touches.
        if (convertView == null) {
            view = inflater.inflate(R.layout.caldroid_date_cell, parent, false);
        }

        // Get dateTextView and imageView
        TextView tv = (TextView) view.findViewById(R.id.calendar_tv);
        TextView bgImageView = (TextView) view
                .findViewById(R.id.calendar_bg_img);

        TextView tvCycleDay = (TextView) view.findViewById(R.id.calendar_cycle_day);
        TextView tvAstroDayRating = (TextView) view.findViewById(R.id.calendar_astro_day_rating);
        LinearLayout tvIconHolder = (LinearLayout) view.findViewById(R.id.calendar_icon_holder);

        // Set customize style for each cell
        styleCell(position, tv, bgImageView, tvIconHolder, tvCycleDay, tvAstroDayRating);
        return view;
    }

    /**
     * Steps run in order, and later ones overwrite earlier backgrounds and text colors: disabled
     * state (before the min date, after the max date or a disabled date), then selected, then the
     * default or today background, then astro event backgrounds, which win over all.
     */
    protected void styleCell(int position, TextView dateTv, TextView bgImage, LinearLayout tvIconHolder, TextView tvCycleDay, TextView tvAstroDayRating) {
        // Resets the color first because a recycled cell may still carry the color of a day drawn
        // before.
        dateTv.setTextColor(resources.getColor(R.color.date_cell_text));

        // Get dateTime of this cell
        DateTime cellDate = datetimeList.get(position);
        // The grid also shows days of the neighbouring months; these get a dimmer color here and
        // for the cycle-day number further down.
        boolean anotherMonth = cellDate.getMonth() != month;

        if (anotherMonth) {
            dateTv.setTextColor(resources.getColor(R.color.date_cell_text_another_month));
        }

        boolean isToday = cellDate.isSameDayAs(getToday());
        boolean isBeforeMinDate = minDateTime != null && cellDate.lt(minDateTime);
        boolean isAfterMaxDate = maxDateTime != null && cellDate.gt(maxDateTime);
        boolean isDisabledDate = disableDates != null && disableDatesMap.containsKey(cellDate);

        // Stays true only when no disabled styling was applied, and only then may the default
        // background be drawn below.
        boolean clearBg = true;
        if (isBeforeMinDate || isAfterMaxDate || isDisabledDate) {
            dateTv.setTextColor(com.roomorama.caldroid.CaldroidFragment.disabledTextColor);
            // A value of -1 means no custom disabled drawable is set, so the built-in one is used.
            if (com.roomorama.caldroid.CaldroidFragment.disabledBackgroundDrawable == -1) {
                bgImage.setBackgroundResource(R.drawable.caldroid_disable_cell);
            } else {
                bgImage.setBackgroundResource(com.roomorama.caldroid.CaldroidFragment.disabledBackgroundDrawable);
            }

            clearBg = false;

            // Today keeps its own bordered drawable even when it is disabled.
            if (isToday) {
                bgImage.setBackgroundResource(R.drawable.caldroid_red_border_gray_bg);
            }
        }

        // Set special background for selected dates
        boolean isSelectedDate = false;
        if (selectedDates != null && selectedDatesMap.containsKey(cellDate)) {
            isSelectedDate = true;
            // Same -1 convention: without a custom selected drawable, a plain sky-blue color fills
            // the cell.
            if (com.roomorama.caldroid.CaldroidFragment.selectedBackgroundDrawable != -1) {
                bgImage.setBackgroundResource(com.roomorama.caldroid.CaldroidFragment.selectedBackgroundDrawable);
            } else {
                bgImage.setBackgroundColor(resources.getColor(R.color.caldroid_sky_blue));
            }
            dateTv.setTextColor(com.roomorama.caldroid.CaldroidFragment.selectedTextColor);
        }

        // Default background; icons get a border on a highlighted cell
        boolean useBorderIcons = false;
        // Disabled or selected cells keep those backgrounds; any other cell gets the plain or
        // today background, and today's cell switches its icons to the bordered versions.
        if (clearBg && !isSelectedDate) {
            if (isToday) {
                bgImage.setBackgroundResource(R.drawable.astro_cell_bg_today);
                useBorderIcons = true;
            } else {
                bgImage.setBackgroundResource(R.drawable.astro_cell_bg);
            }
        }

        // Display text for each cell
        dateTv.setText("" + cellDate.getDay());

        // Remove old icons
        tvIconHolder.removeAllViews();
        // Icons from an earlier use of this view were removed just above; every icon added below
        // shares this one wrap-content layout.
        ViewGroup.LayoutParams iconLayout = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Get cycle day id (if presents)
        String cycleDayNumber = "";
        // Both texts start empty, so a cell without a cycle day or event label clears whatever a
        // reused view showed before.
        String astroDayNumber = "";

        // Get event data
        HashMap<String, Object> monthData = getExtraData();
        // Null when the fragment has not attached any data yet.
        if (monthData != null) {
            // Matches the key CalendarFragment2.applyData uses; the value itself is null while a
            // reload is pending.
            MonthInfo monthInfo = (MonthInfo)monthData.get(MonthInfo.class.getName());
            if (monthInfo != null) {
                // A zero-padded year-month-day string; the same key looks up events in MonthInfo
                // and logged and pregnancy days in the tracker.
                String dateKey = cellDate.format("YYYY-MM-DD");

                // Set icons for cycle day
                CycleTracker tracker = monthInfo.getTracker();
                // With no tracker, or no record covering this day, every cycle flag below is false
                // and cycleDay stays -1.
                PeriodRecord period = tracker != null ? tracker.findPeriod(cellDate) : null;

                // Counts a missing record as a prediction, though the period icons need a record
                // anyway.
                boolean isPrediction = period == null || period.isPredicted();
                boolean isPeriod = period != null && period.isInPeriod(cellDate);
                boolean isFertility = period != null && period.isInFertileWindow(cellDate);
                boolean isOvulation = period != null && period.isOvulationDate(cellDate);
                // -1 marks "no cycle day" and leaves the number text empty.
                int cycleDay = period != null ? period.daysFromStart(cellDate) : -1;
                if (cycleDay != -1) {
                    cycleDayNumber = String.valueOf(cycleDay);
                }

                // Loaded anew for each drawn cell, so every event cell runs its own scaling
                // animation.
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_astro_day_scale);
                // Set background image based on categories of the event
                if (monthInfo.hasWeakEvent(dateKey)) {
                    dateTv.setTextColor(resources.getColor(R.color.astro_text_brown));
                    if (isToday) {
                        bgImage.setBackgroundResource(R.drawable.astro_cell_bg_astro_today);
                    } else {
                        bgImage.setBackgroundResource(R.drawable.astro_cell_bg_astro);
                    }
                    bgImage.startAnimation(animation);
                    useBorderIcons = true;
                } else if (monthInfo.hasStrongEvent(dateKey)) {
                    dateTv.setTextColor(resources.getColor(R.color.astro_text_brown));
                    if (isToday) {
                        bgImage.setBackgroundResource(R.drawable.astro_cell_bg_astro_main_today);
                    } else {
                        bgImage.setBackgroundResource(R.drawable.astro_cell_bg_astro_main);
                    }
                    bgImage.startAnimation(animation);
                    useBorderIcons = true;
                }

                // Non-null only for non-primary events, as a plus sign and the rate, so a rate of
                // 3 shows "+3"; primary events show no label.
                String eventRate = monthInfo.getEventLabel(dateKey);
                if (eventRate != null) {
                    astroDayNumber = eventRate;
                }

                // A period day shows only the period icon; the fertility icon appears only on
                // fertile days outside the period, and only when the setting allows it.
                if (isPeriod) {
                    if (isPrediction) {
                        tvIconHolder.addView(createEventIcon(context, iconLayout,
                                useBorderIcons ? R.drawable.astro_event_period_prediction_border : R.drawable.astro_event_period_prediction));
                    } else {
                        tvIconHolder.addView(createEventIcon(context, iconLayout,
                                useBorderIcons ? R.drawable.astro_event_period_border : R.drawable.astro_event_period));
                    }
                } else if (isFertility && AppSettings.isFertilityShown(context)) {
                    tvIconHolder.addView(createEventIcon(context, iconLayout,
                            useBorderIcons ? R.drawable.astro_event_fertility_border : R.drawable.astro_event_fertility));
                }

                // Checked apart from the period branch, so an ovulation icon can sit beside a
                // period or fertility icon.
                if (isOvulation && AppSettings.isOvulationShown(context)) {
                    // isOvulation is true only when period is not null, so this call never runs
                    // on a null record.
                    if (period.isOvulationPredicted()) {
                        tvIconHolder.addView(createEventIcon(context, iconLayout,
                                useBorderIcons ? R.drawable.astro_event_ovulation_prediction_border : R.drawable.astro_event_ovulation_prediction));
                    } else {
                        tvIconHolder.addView(createEventIcon(context, iconLayout,
                                useBorderIcons ? R.drawable.astro_event_ovulation_border : R.drawable.astro_event_ovulation));
                    }
                }

                // Icons go into the holder in a fixed order: period or fertility, then ovulation,
                // then intimacy, then pregnancy.
                if (tracker != null && tracker.isLogged(dateKey) && AppSettings.isIntimacyShown(context)) {
                    tvIconHolder.addView(createEventIcon(context, iconLayout,
                            useBorderIcons ? R.drawable.astro_event_intimacy_border : R.drawable.astro_event_intimacy));
                }

                // Like the period icon, and unlike the fertility, ovulation and intimacy icons,
                // this one has no AppSettings switch.
                if (tracker != null && tracker.isPregnancyDate(dateKey)) {
                    tvIconHolder.addView(createEventIcon(context, iconLayout,
                            useBorderIcons ? R.drawable.astro_event_pregnancy_border : R.drawable.astro_event_pregnancy));
                }
            }
        }

        // Always set, so a cell without a cycle day clears its old number.
        tvCycleDay.setText(cycleDayNumber);
        tvCycleDay.setTextColor(resources.getColor(
                anotherMonth ? R.color.date_cell_text_another_month : R.color.date_cell_text));

        tvAstroDayRating.setText(astroDayNumber);

        // Apply the calendar's custom resources to this cell
        setCustomResources(cellDate, dateTv, dateTv);
    }

    /**
     * Every icon of a cell gets the same layout params instance passed in here.
     */
    private ImageView createEventIcon(Context context, ViewGroup.LayoutParams iconLayout, int icon) {
        ImageView iconView = new ImageView(context);
        iconView.setLayoutParams(iconLayout);
        iconView.setImageResource(icon);
        return iconView;
    }

    @Override
    public String toString() {
        // Year and month joined by a dash, so year 1234 and month 5 give "1234-5".
        return year + "-" + month;
    }
}
