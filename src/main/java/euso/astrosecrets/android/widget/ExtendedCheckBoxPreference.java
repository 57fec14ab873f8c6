/*
 * A checkbox preference whose title wraps onto several lines instead of being cut off at one. It
 * does this by turning off single-line mode on the standard title view each time the row is bound.
 */
package euso.astrosecrets.android.widget;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ExtendedCheckBoxPreference extends CheckBoxPreference {


    public ExtendedCheckBoxPreference(Context context) {
        super(context);
    }

    public ExtendedCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView text = (TextView) view.findViewById(android.R.id.title);
        // The null check skips layouts that lack the stock title id.
        if (text != null) text.setSingleLine(false);
    }
}
