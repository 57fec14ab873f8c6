/*
 * Supplies the drawer list's rows. Each row shows the name at its position and a left icon chosen
 * from the drawer_list_ids entry at that same position, so the names and the ids must line up.
 */
package euso.astrosecrets.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import euso.astrosecrets.android.date.ResourceUtils;
import net.astrosecret.woman.R;

public class DrawerListAdapter extends ArrayAdapter<String> {

  private static final String TAG = DrawerListAdapter.class.getName();

  private BaseDrawerActivity activity;

  /**
   * The context must be a BaseDrawerActivity, or the cast throws. Names are added in array order,
   * so row i shows objects[i].
   */
  public DrawerListAdapter(Context context, String[] objects) {
    super(context, R.layout.astro_secrets_drawer_list_item);
    activity = (BaseDrawerActivity) context;

    for (String item : objects) {
      add(item);
    }
  }

  private static class ViewHolder {

    public TextView label;

  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LinearLayout layout = (LinearLayout) convertView;

    // A row is inflated and given its holder only when no recycled view is offered. A recycled row
    // already carries the holder set here as its tag.
    if (layout == null) {
      layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.astro_secrets_drawer_list_item, null);

      ViewHolder holder = new ViewHolder();
      holder.label = (TextView) layout.findViewById(R.id.drawer_item_text_view);
      layout.setTag(holder);
    }

    ViewHolder holder = (ViewHolder) layout.getTag();
    holder.label.setText(getItem(position));

    // Example: if the id at position 2 is "2", that row gets the settings icon.
    String itemId = ResourceUtils.getStringArrayItem(activity, R.array.drawer_list_ids, position);

    if ("0".equals(itemId)) { // Calendar
      holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.astro_menu_calendar, 0, 0, 0);
    } else if ("1".equals(itemId)) {
      holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.astro_menu_profile, 0, 0, 0);
    } else if ("2".equals(itemId)) {
      holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.astro_menu_settings, 0, 0, 0);
    } else if ("3".equals(itemId)) {
      holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.astro_menu_subscription, 0, 0, 0);
    } else if ("4".equals(itemId)) {
      holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.astro_menu_user_guide, 0, 0, 0);
    } else if ("5".equals(itemId)) {
      holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.astro_menu_contact, 0, 0, 0);
    } else if ("6".equals(itemId)) {
      holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.astro_menu_about, 0, 0, 0);
    } else {
      // Unknown ids clear the icon, so a recycled row does not keep the icon from its earlier
      // position.
      holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    return layout;
  }

}
