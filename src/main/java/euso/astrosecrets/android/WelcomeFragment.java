/*
 * Builds one page of a welcome flow from a shared layout. newInstance stores a page number in the
 * fragment arguments, and onCreateView reads it back, inflates the layout and fills its icon and
 * texts for that page. Pages 0 to 4 each get their own icon and strings; any other number leaves
 * the inflated layout as it is.
 */
package euso.astrosecrets.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.astrosecret.woman.R;

/**
 * Shows one page of the welcome flow. The page number comes from the fragment arguments set in
 * newInstance.
 */
public class WelcomeFragment extends Fragment
{
    private static final String TAG = WelcomeFragment.class.getName();

    /**
     * Argument key written by newInstance and read by onCreateView; both must use the same key, or
     * every page falls back to the default page.
     */
    private static String ARG_NUM = "num";
    private static int DEFAULT_PAGE = 0;
    private static int PAGE_MESSAGE = 1;
    private static int PAGE_SPECIAL_DAY = 2;
    private static int PAGE_DAY = 3;
    private static int PAGE_ACTION = 4;

    /**
     * Passes the page through the arguments rather than a constructor field, so the framework
     * keeps it when it recreates the fragment.
     */
    public static WelcomeFragment newInstance(int num)
    {
        Log.d(TAG, "newInstance()");
        WelcomeFragment f = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_NUM, num);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // With no arguments, or with no value under the key, the page is 0, the first welcome
        // page.
        int page = DEFAULT_PAGE;
        Bundle args = getArguments();
        if (args != null)
        {
            page = args.getInt(ARG_NUM, DEFAULT_PAGE);
        }
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.welcome_fragment, container, false);
        ImageView img = (ImageView) v.findViewById(R.id.welcome_icon);
        TextView title = (TextView) v.findViewById(R.id.welcome_title);
        TextView subTitle = (TextView) v.findViewById(R.id.welcome_subtitle);
        TextView details = (TextView) v.findViewById(R.id.welcome_summary);

        // Page 0 shows only the title; the subtitle and summary are hidden.
        if (page == DEFAULT_PAGE)
        {
            img.setImageResource(R.drawable.astro_welcome_icon);
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.welcome_page_welcome_title);
            subTitle.setVisibility(View.GONE);
            details.setVisibility(View.GONE);
        }
        else if (page == PAGE_MESSAGE)
        {
            img.setImageResource(R.drawable.astro_welcome_icon);
            details.setText(R.string.welcome_page_welcome_message);
            subTitle.setVisibility(View.GONE);
        }
        else if(page == PAGE_SPECIAL_DAY)
        {
            img.setImageResource(R.drawable.astro_welcome_special_day_icon);
            subTitle.setText(R.string.welcome_page_astrosecret_title_1);
            details.setText(R.string.welcome_page_astrosecret_message_1);
        }
        else if(page == PAGE_DAY)
        {
            img.setImageResource(R.drawable.astro_welcome_day_icon);
            subTitle.setText(R.string.welcome_page_astrosecret_title_2);
            details.setText(R.string.welcome_page_astrosecret_message_2);
        }
        else if(page == PAGE_ACTION)
        {
            img.setImageResource(R.drawable.astro_welcome_action_icon);
            subTitle.setText(R.string.welcome_page_action_title);
            details.setText(R.string.welcome_page_action_message);
        }
        return v;
    }
}
