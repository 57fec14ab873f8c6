/*
 * Posts one of four reminder notifications. Each type has its own title, a message chosen by a day
 * number from 0 to 3, and a fixed notification id. Any other day value returns before a builder is
 * made, so nothing is shown. Each public method fills in the title and text, then hands off to
 * postNotification, which adds the tap action, icon and shared settings and posts through the
 * system NotificationManager. Because the id is fixed per type, a new notification replaces the
 * previous one of its own type but leaves the other types alone.
 */
package euso.astrosecrets.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import net.astrosecret.woman.R;

public class NotificationHelper {

  public void showAstroSecretNotification(Context context, int day) {
    final String message;
    // Example: day 2 selects notification_astro_secret_day_2, while day 4 or -1 falls to the else
    // branch and returns.
    if (0 == day) {
      message = context.getString(R.string.notification_astro_secret_day_0);
    } else if (1 == day) {
      message = context.getString(R.string.notification_astro_secret_day_1);
    } else if (2 == day) {
      message = context.getString(R.string.notification_astro_secret_day_2);
    } else if (3 == day) {
      message = context.getString(R.string.notification_astro_secret_day_3);
    } else {
      return;
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentTitle(context.getString(R.string.notification_astro_secret_day_title));
    builder.setContentText(message);

    // Each show method passes its own constant id, so the four types never replace one another.
    final int id = 1111;
    postNotification(context, id, builder);
  }

  public void showPeriodNotification(Context context, int day) {
    final String message;
    if (0 == day) {
      message = context.getString(R.string.notification_period_day_0);
    } else if (1 == day) {
      message = context.getString(R.string.notification_period_day_1);
    } else if (2 == day) {
      message = context.getString(R.string.notification_period_day_2);
    } else if (3 == day) {
      message = context.getString(R.string.notification_period_day_3);
    } else {
      return;
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentTitle(context.getString(R.string.notification_period_title));
    builder.setContentText(message);

    final int id = 2222;
    postNotification(context, id, builder);
  }

  public void showFertilityNotification(Context context, int day) {
    final String message;
    if (0 == day) {
      message = context.getString(R.string.notification_fertility_day_0);
    } else if (1 == day) {
      message = context.getString(R.string.notification_fertility_day_1);
    } else if (2 == day) {
      message = context.getString(R.string.notification_fertility_day_2);
    } else if (3 == day) {
      message = context.getString(R.string.notification_fertility_day_3);
    } else {
      return;
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentTitle(context.getString(R.string.notification_fertility_title));
    builder.setContentText(message);

    final int id = 3333;
    postNotification(context, id, builder);
  }

  public void showOvulationNotification(Context context, int day) {
    final String message;
    if (0 == day) {
      message = context.getString(R.string.notification_ovulation_day_0);
    } else if (1 == day) {
      message = context.getString(R.string.notification_ovulation_day_1);
    } else if (2 == day) {
      message = context.getString(R.string.notification_ovulation_day_2);
    } else if (3 == day) {
      message = context.getString(R.string.notification_ovulation_day_3);
    } else {
      return;
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentTitle(context.getString(R.string.notification_ovulation_title));
    builder.setContentText(message);

    final int id = 4444;
    postNotification(context, id, builder);
  }

  /**
   * notificationId also serves as the PendingIntent request code, so each type gets its own
   * PendingIntent. FLAG_CANCEL_CURRENT drops the earlier one for that code before creating the new
   * one, so a tap delivers the newest intent.
   */
  private void postNotification(Context context, int notificationId, NotificationCompat.Builder builder) {
    // Create intent to route back to the app
    Intent intent = new Intent(context, AstroSecretsActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Ask the activity to close all notifications when opened
    intent.putExtra("closeAllNotifications", true);
    builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT));

    // Devices from API 11 on get astro_notification_icon as the small icon; older ones get
    // astro_icon.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      builder.setSmallIcon(R.drawable.astro_notification_icon);
    } else {
      builder.setSmallIcon(R.drawable.astro_icon);
    }

    // Auto-cancel removes the notification once tapped, and DEFAULT_ALL turns on the default
    // sound, vibration and lights.
    builder.setAutoCancel(true);
    builder.setPriority(Notification.PRIORITY_DEFAULT);
    builder.setDefaults(Notification.DEFAULT_ALL);
    builder.setCategory(Notification.CATEGORY_EVENT);
    builder.setColor(context.getResources().getColor(R.color.astro_notification_bg));

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Posting with an id that is already shown updates that notification in place.
    notificationManager.notify(notificationId, builder.build());
  }
}
