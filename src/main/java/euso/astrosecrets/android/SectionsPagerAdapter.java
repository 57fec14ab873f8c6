package euso.astrosecrets.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

  private static final String TAG = SectionsPagerAdapter.class.getName();

  // Number of pages in the adapter
  private static int pageCount = 5;

  public SectionsPagerAdapter(FragmentManager fragmentManager) {
    super(fragmentManager);
  }

  /**
   * Called for positions 0 to pageCount - 1, so with pageCount 5 the pager asks for pages 0
   * through 4.
   */
  @Override
  public Fragment getItem(int i) {
    // getItem is called to instantiate the fragment for the given page.
    return WelcomeFragment.newInstance(i);
  }

  @Override
  public int getCount() {
    return pageCount;
  }
}
