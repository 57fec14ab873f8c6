/*
 * Shows a list of strings from an array resource, with an optional title and an extra text line,
 * inside a hand-built layout. A picked item is handled only by the listener the caller sets
 * through setOnItemClickListener. The fragment itself neither dismisses the dialog nor returns a
 * result. A -1 title or message resource id leaves out the title or hides the extra text.
 */
package euso.astrosecrets.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.astrosecret.woman.R;

public class SingleChoiceDialogFragment extends DialogFragment {

    private static final String tag = SingleChoiceDialogFragment.class.getName();
    /**
     * Not stored in the arguments bundle, so a fragment recreated by the system has none. It must
     * be set before onCreateDialog runs, because the list picks it up there.
     */
    private AdapterView.OnItemClickListener itemClickListener;


    public static SingleChoiceDialogFragment newInstance(int titleId, int arrayListId, int extraMessageId) {
        SingleChoiceDialogFragment fragment = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putInt("arrayListId", arrayListId);
        args.putInt("extraMessageId", extraMessageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // These reads have no defaults, so a missing key gives 0; only -1 turns the title or the
        // extra text off.
        int titleId = args.getInt("titleId");
        int arrayListId = args.getInt("arrayListId");
        String[] items = getResources().getStringArray(arrayListId);
        int messageId = args.getInt("extraMessageId");

        LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.single_choice_dialog_fragment, null);
        ListView listView = (ListView) layout.findViewById(R.id.dialog_list);
        listView.setAdapter(new StringArrayAdapter(items));
        listView.setOnItemClickListener(itemClickListener);
        // An empty footer that carries no data and cannot be selected (isSelectable is false).
        listView.addFooterView(new View(getActivity()), null, false);
        if (messageId != -1) {
            TextView text = (TextView) layout.findViewById(R.id.dialog_extra_text);
            text.setText(messageId);
        } else {
            ((TextView) layout.findViewById(R.id.dialog_extra_text)).setVisibility(View.GONE);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (titleId != -1) builder.setTitle(titleId);
        builder.setView(layout);
        return builder.create();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * A minimal adapter over the string array; getView casts the inflated simple_adapter_item root
     * straight to TextView, so that layout's root must be a TextView.
     */
    private class StringArrayAdapter extends BaseAdapter {


        private String[] items;

        public StringArrayAdapter(String[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int index) {
            return items[index];
        }

        @Override
        public long getItemId(int index) {
            // The item id is the position.
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused, and only its text is reset.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)
                        getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.simple_adapter_item, null);
            }
            TextView text = (TextView) view;
            text.setText(items[position]);
            return view;

        }
    }

}
