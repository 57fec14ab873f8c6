package euso.astrosecrets.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.astrosecret.woman.R;

/**
 * Subscription products as groups (title, price, state), each with one child holding the
 * description and, for a paid product not active, the buy button.
 */
public class SubscriptionListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = SubscriptionListAdapter.class.getName();

    private final SubscriptionActivity activity;
    private final LayoutInflater inflater;
    private List<Purchase> products = new ArrayList<>();

    public SubscriptionListAdapter(SubscriptionActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    public void setProducts(List<Purchase> products) {
        this.products = products != null ? products : new ArrayList<Purchase>();
        notifyDataSetChanged();
    }

    private static boolean isFree(Purchase purchase) {
        return "net.astrosecret.free".equals(purchase.packageName);
    }

    @Override
    public int getGroupCount() {
        return products.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return products.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return products.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.subscription_list_group, parent, false);
        Purchase purchase = products.get(groupPosition);

        // orderId carries the title and receipt the price text (none for the free week).
        ((TextView) view.findViewById(R.id.subscription_title)).setText(purchase.orderId);
        ((TextView) view.findViewById(R.id.subscription_price)).setText(purchase.receipt != null ? purchase.receipt : "");

        int stateId;
        if (isFree(purchase)) {
            stateId = purchase.status == 1 ? R.string.subscription_state_trial : R.string.subscription_state_expired;
        } else {
            stateId = purchase.status == 1 ? R.string.subscription_state_active : R.string.subscription_state_not_subscribed;
        }
        ((TextView) view.findViewById(R.id.subscription_state)).setText(stateId);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.subscription_list_child, parent, false);
        final Purchase purchase = products.get(groupPosition);

        ((TextView) view.findViewById(R.id.subscription_description)).setText(purchase.purchaseToken);

        View buyButton = view.findViewById(R.id.subscription_buy);
        buyButton.setVisibility(!isFree(purchase) && purchase.status != 1 ? View.VISIBLE : View.GONE);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startPurchase(purchase.packageName);
            }
        });
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
