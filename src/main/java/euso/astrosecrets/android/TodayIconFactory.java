/*
 * Draws today's day of the month in white bold text onto a copy of the ic_action_today icon and
 * returns it as a drawable, or null if any step throws.
 */
package euso.astrosecrets.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.Calendar;

import net.astrosecret.woman.R;

public class TodayIconFactory {

    private static final String TAG = TodayIconFactory.class.getName();

    public static Drawable createTodayIcon(Context context) {
        try {
            final Resources res = context.getResources();

            // Decoded bitmaps are immutable, so a mutable ARGB_8888 copy is made for the Canvas to
            // draw on.
            Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.ic_action_today).copy(Bitmap.Config.ARGB_8888, true);

            final Paint textStyle = new Paint();
            textStyle.setStyle(Paint.Style.FILL);
            textStyle.setColor(Color.WHITE);
            textStyle.setAntiAlias(true);
            textStyle.setTextAlign(Paint.Align.CENTER);
            textStyle.setFakeBoldText(true);
            textStyle.setTextSize(res.getDimensionPixelSize(R.dimen.action_today_text_size));
            // Read from the default calendar at call time, so the icon shows the day on which it
            // was created.
            final String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

            final Canvas ttc = new Canvas(bmp);

            //vertical correction
            float yPos = (ttc.getHeight() / 2) - ((textStyle.descent() + textStyle.ascent()) / 2) + 1.5f * res.getDisplayMetrics().density;
            // With centre alignment set above, x is the middle of the text.
            ttc.drawText(day, bmp.getWidth() / 2, yPos, textStyle);

            return new BitmapDrawable(res, bmp);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }
}
