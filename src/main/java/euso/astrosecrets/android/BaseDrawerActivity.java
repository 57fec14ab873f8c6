/*
 * Gives its subclasses a navigation drawer whose rows open the app's other screens or a contact or
 * about dialog. A subclass must call initDrawer once its layout is set, because the method looks
 * up the drawer views by id. Until then the drawer fields stay null, and each method that uses
 * them checks for null, so screens without a drawer still work. DrawerToggle keeps the action bar
 * title and menu in step with the drawer. Menu clicks pass through the toggle before
 * handleMenuItem, and onItemClick turns a row's id into an Intent, a dialog or nothing.
 */
package euso.astrosecrets.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import euso.astrosecrets.android.date.ResourceUtils;
import euso.astrosecrets.android.widget.SingleChoiceDialogFragment;
import net.astrosecret.woman.R;

/**
 * Base activity with a navigation drawer menu.
 */
public abstract class BaseDrawerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

  private static final String TAG = BaseDrawerActivity.class.getName();

  /**
   * @param item is clicked menu element model.
   * @return TRUE if this menu item handled or FALSE if not.
   */
  protected abstract boolean handleMenuItem(MenuItem item);

  private DrawerLayout drawerLayout;
  private ActionBarDrawerToggle drawerToggle;
  private ListView drawerList;

  /**
   * Shows the app name while the drawer is open and the subclass title once it closes. After each
   * swap it invalidates the options menu so the menu is rebuilt for the new drawer state.
   */
  private class DrawerToggle extends ActionBarDrawerToggle {

    private DrawerToggle(BaseDrawerActivity activity, DrawerLayout drawerLayout) {
      super(
          activity,
          drawerLayout,
          R.string.drawer_show,
          R.string.drawer_hide
      );
    }

    @Override
    public void onDrawerClosed(View drawerView) {
      super.onDrawerClosed(drawerView);

      BaseDrawerActivity.this.getSupportActionBar().setTitle(getActionBarTitle());
      BaseDrawerActivity.this.supportInvalidateOptionsMenu();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
      super.onDrawerOpened(drawerView);

      BaseDrawerActivity.this.getSupportActionBar().setTitle(R.string.app_name);
      BaseDrawerActivity.this.supportInvalidateOptionsMenu();
    }

  }

  /**
   * Read again on every drawer close, so a subclass can return a title that changes over time.
   */
  protected abstract String getActionBarTitle();

  /**
   * Must run after the content view holds the drawer layout and list. Otherwise findViewById finds
   * nothing and the calls below fail. Row names come from drawer_list_names, while
   * DrawerListAdapter and onItemClick read drawer_list_ids at the same position, so the two arrays
   * must stay aligned.
   */
  protected void initDrawer() {
    drawerLayout = (DrawerLayout) findViewById(R.id.layout_astro_base);
    drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    drawerToggle = new DrawerToggle(this, drawerLayout);
    drawerLayout.setDrawerListener(drawerToggle);

    drawerList = (ListView) findViewById(R.id.menu_drawer_list);
    String[] menuItemNames = getResources().getStringArray(R.array.drawer_list_names);
    drawerList.setAdapter(new DrawerListAdapter(this, menuItemNames));
    drawerList.setOnItemClickListener(this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // Null when initDrawer was never called. Otherwise syncState aligns the toggle's indicator
    // with the drawer state restored during creation.
    if (drawerToggle != null) {
      drawerToggle.syncState();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    if (drawerToggle != null) {
      drawerToggle.onConfigurationChanged(newConfig);
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // The toggle sees the item first, so the home button opens or closes the drawer. Only
    // unhandled items reach the subclass, through handleMenuItem, since this method is final.
    if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }

    if (handleMenuItem(item)) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The menu key toggles the drawer instead of opening an options menu. Without a drawer the key
    // gets the default handling.
    if (drawerLayout != null && keyCode == KeyEvent.KEYCODE_MENU) {
      if (drawerLayout.isDrawerOpen(drawerList)) {
        drawerLayout.closeDrawer(drawerList);
      } else {
        drawerLayout.openDrawer(drawerList);
      }

      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onItemClick(AdapterView<?> av, View view, int position, long id) {
    final Context context = getApplicationContext();
    Intent intent = null;
    // Rows are matched by the id at their position rather than by the position itself.
    String itemId = ResourceUtils.getStringArrayItem(context, R.array.drawer_list_ids, position);

    if ("0".equals(itemId)) {
      intent = new Intent(context, AstroSecretsActivity.class);
      // CLEAR_TOP removes screens above an existing AstroSecretsActivity in the task instead of
      // stacking a new copy on top of them.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    } else if ("1".equals(itemId)) {
      intent = new Intent(context, ProfileActivity.class);
      intent.putExtra("profileModeEdit", true);
    } else if ("2".equals(itemId)) {
      intent = new Intent(context, UserPreferencesActivity.class);
    } else if ("3".equals(itemId)) {
      intent = new Intent(context, SubscriptionActivity.class);
    } else if ("4".equals(itemId)) {
      intent = new Intent(context, WelcomeActivity.class);
      intent.putExtra("welcomeModeUserGuide", true);
      AnalyticsTracker.getInstance(this).logEvent("showHelp");
    } else if ("5".equals(itemId)) {
      // Dialog choices are handled in the listener and build no Intent, so intent stays null and
      // only the drawer closes below.
      final SingleChoiceDialogFragment dialog = SingleChoiceDialogFragment.newInstance(
          R.string.contact_activity_title,
          R.array.contact_list_names,
          R.string.contact_activity_text);
      dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View view, int i, long id) {
          String itemId = ResourceUtils.getStringArrayItem(getApplicationContext(), R.array.contact_list_ids, i);

          if ("0".equals(itemId)) {
            sendEmail(getString(R.string.contact_email), getString(R.string.contact_subject), "");
            AnalyticsTracker.getInstance(BaseDrawerActivity.this).logEvent("showContactUs");
          } else if ("2".equals(itemId)) {
            final String packageName = getPackageName();
            final String URL_PREFIX_MARKET = "market://details?id=";
            final String URL_PREFIX_WEB = "http://play.google.com/store/apps/details?id=";
            // The market: link needs a store app; if starting it throws, openUrl falls back to the
            // web page for the same package.
            openUrl(URL_PREFIX_MARKET + packageName, URL_PREFIX_WEB + packageName);
            AnalyticsTracker.getInstance(BaseDrawerActivity.this).logEvent("showRateUs");
          } else if ("1".equals(itemId)) {
            sendEmail("", getString(R.string.tell_a_friend_subject), getString(R.string.tell_a_friend_body));
            AnalyticsTracker.getInstance(BaseDrawerActivity.this).logEvent("showTellAFriend");
          }

          // Dismissed after every choice, including ids not matched above.
          dialog.dismiss();
        }
      });
      dialog.show(getSupportFragmentManager(), "contactDialog");
    } else if ("6".equals(itemId)) {
      final SingleChoiceDialogFragment dialog = SingleChoiceDialogFragment.newInstance(
          R.string.about_activity_title,
          R.array.about_list_names,
          -1);
      dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View view, int i, long id) {
          String itemId = ResourceUtils.getStringArrayItem(getApplicationContext(), R.array.about_list_ids, i);

          if ("0".equals(itemId)) {
            openUrl(getString(R.string.contact_url), null);
            AnalyticsTracker.getInstance(BaseDrawerActivity.this).logEvent("showAboutUs");
          } else if ("1".equals(itemId)) {
            openUrl(getString(R.string.privacy_url), null);
            AnalyticsTracker.getInstance(BaseDrawerActivity.this).logEvent("showPrivacy");
          }

          dialog.dismiss();
        }
      });
      dialog.show(getSupportFragmentManager(), "aboutDialog");
    }

    closeDrawer();

    // An explicit Intent always names a component, and no activity starts when that component is
    // the current class. Example: choosing profile from ProfileActivity only closes the drawer.
    // Choosing it from SubscriptionActivity starts ProfileActivity and finishes
    // SubscriptionActivity.
    if (intent != null
        && intent.getComponent() != null
        && !getClass().getName().equals(intent.getComponent().getClassName())) {
      startActivity(intent);

      // AstroSecretsActivity stays beneath the new screen so back returns to it. Any other screen
      // is finished rather than left behind.
      if (!(this instanceof AstroSecretsActivity)) {
        finish();
      }
    }
  }

  /**
   * Tries url1 and, if starting the viewer throws, logs the error and retries once with url2. The
   * retry passes null as its own fallback, so the recursion stops there.
   */
  private void openUrl(String url1, String url2) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url1)));
    } catch (Throwable e) {
      Log.e(TAG, e.getMessage(), e);
      // Fall back to the second URL, if any
      if (url2 != null) {
        openUrl(url2, null);
      }
    }
  }

  /**
   * Starts an ACTION_SEND of plain text with a single recipient, a subject and a body. If no app
   * can take it, the exception is logged and the click has no further effect.
   */
  private void sendEmail(String address, String subject, String text) {
    try {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(intent);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  /**
   * False both when initDrawer was never called and when the drawer is closed.
   */
  protected boolean isDrawerOpen() {
    return drawerLayout != null && drawerLayout.isDrawerOpen(drawerList);
  }

  /**
   * Returns whether this screen has a drawer.
   */
  protected boolean closeDrawer() {
    // onItemClick calls this after every click, whether or not an Intent or dialog follows.
    if (drawerLayout != null) {
      drawerLayout.closeDrawer(drawerList);
      return true;
    }
    return false;
  }
}
