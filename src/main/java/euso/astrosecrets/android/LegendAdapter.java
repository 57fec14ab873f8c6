/*
 * Builds the rows of an event legend, each pairing an image and a label for one event code. The
 * codes array given to the constructor sets the order and number of rows. The no-argument
 * constructor uses defaultEvents, five codes, and zeroEvents holds only the main computed astro
 * code. getView recycles rows through a ViewHolder kept as the row's tag. It hides the secondary
 * text before filling a row, so only the computed astro row shows it.
 */
package euso.astrosecrets.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.astrosecret.woman.R;

public class LegendAdapter extends BaseAdapter {

  private static final String TAG = LegendAdapter.class.getName();

  /**
   * Codes are plain ints compared in getView. Their values do not follow declaration order
   * (fertility is 6 and 7, ovulation 8 and 9), so only the value matters, not the place in this
   * list.
   */
  public static final int EVENT_ASTRO_MAIN_COMPUTED = 0;
  public static final int EVENT_ASTRO_COMPUTED = 1;
  public static final int EVENT_ASTRO_MAIN_PREDICTED = 2;
  public static final int EVENT_ASTRO_PREDICTED = 3;
  public static final int EVENT_PERIOD = 4;
  public static final int EVENT_PERIOD_PREDICTED = 5;
  public static final int EVENT_OVULATION = 8;
  public static final int EVENT_OVULATION_PREDICTED = 9;
  public static final int EVENT_FERTILITY = 6;
  public static final int EVENT_FERTILITY_PREDICTED = 7;

  /**
   * Legend rows appear in this order: predicted fertility, period, predicted period, main astro,
   * then astro.
   */
  public static final int[] defaultEvents = {
      LegendAdapter.EVENT_FERTILITY_PREDICTED,
      LegendAdapter.EVENT_PERIOD,
      LegendAdapter.EVENT_PERIOD_PREDICTED,
      LegendAdapter.EVENT_ASTRO_MAIN_COMPUTED,
      LegendAdapter.EVENT_ASTRO_COMPUTED
  };

  public static final int[] zeroEvents = {
      LegendAdapter.EVENT_ASTRO_MAIN_COMPUTED
  };

  private final LayoutInflater inflater;
  /**
   * Kept as passed, without a copy. getCount and getView read it on every call, so its length is
   * the row count.
   */
  private final int[] events;

  public LegendAdapter(Context context) {
    this(context, defaultEvents);
  }

  public LegendAdapter(Context context, int[] events) {
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.events = events;
  }

  private static class ViewHolder {

    public ImageView image;
    public TextView primaryText;
    public TextView secondaryText;

  }

  @Override
  public int getCount() {
    return events.length;
  }

  /**
   * No item object or stable id is offered; rows are known only by their position in events.
   */
  @Override
  public Object getItem(int i) {
    return null;
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    LinearLayout layout = (LinearLayout) view;

    // A freshly inflated row has no tag yet, which the check below catches so its holder is built
    // once.
    if (null == layout) {
      layout = (LinearLayout) inflater.inflate(R.layout.astro_legend_item, null);
    }

    ViewHolder holder = (ViewHolder) layout.getTag();

    if (null == holder) {
      holder = new ViewHolder();
      holder.image = (ImageView) layout.findViewById(R.id.legend_image);
      holder.primaryText = (TextView) layout.findViewById(R.id.legend_primary_text);
      holder.secondaryText = (TextView) layout.findViewById(R.id.legend_secondary_text);
      layout.setTag(holder);
    }

    // position comes from the list and stays below getCount, the length of events.
    final int event = events[position];
    // A recycled row may still show the secondary text of the astro event.
    holder.secondaryText.setVisibility(View.GONE);

    if (EVENT_ASTRO_MAIN_COMPUTED == event) {
      holder.image.setBackgroundResource(R.drawable.astro_event_astro_main);
      holder.primaryText.setText(R.string.astro_legend_event_astro_main);
    } else if (EVENT_ASTRO_COMPUTED == event) {
      holder.image.setBackgroundResource(R.drawable.astro_event_astro);
      holder.primaryText.setText(R.string.astro_legend_event_astro);
      holder.secondaryText.setText(R.string.astro_legend_event_astro_secondary);
      holder.secondaryText.setVisibility(View.VISIBLE);
    } else if (EVENT_ASTRO_MAIN_PREDICTED == event) {
      holder.image.setBackgroundResource(R.drawable.astro_event_astro_main_prediction);
      holder.primaryText.setText(R.string.astro_legend_event_astro_main_prediction);
    } else if (EVENT_ASTRO_PREDICTED == event) {
      holder.image.setBackgroundResource(R.drawable.astro_event_astro_prediction);
      holder.primaryText.setText(R.string.astro_legend_event_astro_prediction);
    } else if (EVENT_PERIOD == event) {
      holder.image.setBackgroundResource(R.drawable.astro_event_period);
      holder.primaryText.setText(R.string.astro_legend_event_period);
    } else if (EVENT_PERIOD_PREDICTED == event) {
      holder.image.setBackgroundResource(R.drawable.astro_event_period_prediction);
      holder.primaryText.setText(R.string.astro_legend_event_period_prediction);
    } else if (EVENT_FERTILITY == event) {
      holder.image.setBackgroundResource(R.drawable.astro_event_fertility);
      holder.primaryText.setText(R.string.astro_legend_event_fertility);
    } else if (EVENT_FERTILITY_PREDICTED == event) {
      // Both fertility codes set the same drawable and differ only in their label text.
      holder.image.setBackgroundResource(R.drawable.astro_event_fertility);
      holder.primaryText.setText(R.string.astro_legend_event_fertility_prediction);
    } else if (EVENT_OVULATION == event) {
      holder.image.setBackgroundResource(R.drawable.astro_event_ovulation);
      holder.primaryText.setText(R.string.astro_legend_event_ovulation);
    } else if (EVENT_OVULATION_PREDICTED == event) {
      holder.image.setBackgroundResource(R.drawable.astro_event_ovulation_prediction);
      holder.primaryText.setText(R.string.astro_legend_event_ovulation_prediction);
    }

    // A code not listed above changes nothing else on the row.
    return layout;
  }

}
