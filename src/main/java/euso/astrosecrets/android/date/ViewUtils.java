/*
 * Fills a shared form-item layout inside a parent view, finding its icon, title, summary and
 * checkbox by fixed child ids. A resource id of -1 means none: the title then takes the given
 * string, and the icon or summary is left untouched. These helpers only ever make views visible
 * and never hide them.
 */
package euso.astrosecrets.android.date;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.astrosecret.woman.R;

public class ViewUtils {

    private static final String logTag = ViewUtils.class.getName();

    public static void setTextAndShow(View parent, int id, int stringResource) {
        TextView textView = (TextView) parent.findViewById(id);
        textView.setText(stringResource);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the parent, sets each part that has a resource, and returns the checkbox whether or
     * not displayCheckbox made it visible.
     */
    public static CheckBox bindFormItem(View parent, int iconResource, int titleResource,
                                        String titleString, int summaryResource, boolean displayCheckbox) {
        parent.setVisibility(View.VISIBLE);
        if (iconResource != -1) {
            ImageView iconView = (ImageView) parent.findViewById(R.id.include_form_item_icon);
            iconView.setImageResource(iconResource);
            iconView.setVisibility(View.VISIBLE);
        }
        TextView titleView = (TextView) parent.findViewById(R.id.include_form_item_title);
        if (titleResource != -1) {
            titleView.setText(titleResource);
        } else {
            titleView.setText(titleString);
        }
        if (summaryResource != -1) {
            TextView summaryView = (TextView) parent.findViewById(R.id.include_form_item_summary);
            summaryView.setText(summaryResource);
            summaryView.setVisibility(View.VISIBLE);
        }
        CheckBox checkboxView = (CheckBox) parent.findViewById(R.id.include_form_item_checkbox);
        if (displayCheckbox) {
            checkboxView.setVisibility(View.VISIBLE);
        }
        return checkboxView;
    }

    /**
     * Sets the title from the resource, or from the string when the id is -1, and returns the
     * title view.
     */
    public static TextView setFormItemTitle(View parent, int titleResource, String title) {
        TextView titleView = (TextView) parent.findViewById(R.id.include_form_item_title);
        if (titleResource != -1) {
            titleView.setText(titleResource);
        } else {
            titleView.setText(title);
        }

        return titleView;
    }

    /**
     * The summary is made visible before any text is set, even when the string is null.
     */
    public static void setFormItemSummary(View parent, int summaryResource, String summary) {
        TextView summaryView = (TextView) parent.findViewById(R.id.include_form_item_summary);
        summaryView.setVisibility(View.VISIBLE);
        if (summaryResource != -1) {
            summaryView.setText(summaryResource);
        } else {
            summaryView.setText(summary);
        }
    }

    /**
     * Finds the form item by id inside parentView, then toggles its title, checkbox and summary;
     * the icon keeps its state.
     */
    public static void setFormItemEnabled(View parentView, int formItemId, boolean enabled) {
        View formItemView = parentView.findViewById(formItemId);
        formItemView.findViewById(R.id.include_form_item_title).setEnabled(enabled);
        formItemView.findViewById(R.id.include_form_item_checkbox).setEnabled(enabled);
        formItemView.findViewById(R.id.include_form_item_summary).setEnabled(enabled);
    }
}
