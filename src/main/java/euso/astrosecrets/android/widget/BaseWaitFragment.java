/*
 * A headless, retained fragment base that creates no view and keeps itself across configuration
 * changes. It starts the subclass's work by calling loadData() from onCreate. Subclasses set a
 * waiting flag and show or hide one progress dialog, which is registered in the fragment manager
 * under the tag "waitDialog". Both showWaitDialog and hideWaitDialog check the manager and the
 * local reference, so a dialog that was added but not yet attached is not added twice and is not
 * missed on hide.
 */
package euso.astrosecrets.android.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseWaitFragment extends Fragment {

    private static final String tag = BaseWaitFragment.class.getName();

    /**
     * Changed only through setWaiting and read through isWaiting; nothing here ties it to the
     * dialog.
     */
    private boolean waiting = false;

    // the dialog this fragment added, until it is hidden; found by tag only once its transaction ran
    private WaitDialogFragment waitDialog;

    protected void setWaiting(boolean flag) {
        waiting = flag;
    }

    protected void showWaitDialog() {
        synchronized (this) {
            try {
                WaitDialogFragment fragment = (WaitDialogFragment) getFragmentManager()
                        .findFragmentByTag("waitDialog");
                // Both checks are needed because commit() is asynchronous: right after a show, the
                // tag lookup still returns null, and only the field stops a second dialog from
                // being added.
                if (fragment == null && waitDialog == null) {
                    waitDialog = new WaitDialogFragment();
                    getFragmentManager().beginTransaction().add(waitDialog, "waitDialog")
                            .commit();
                }
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage(), ex);
            }
        }
    }

    protected void hideWaitDialog() {
        synchronized (this) {
            try {
                WaitDialogFragment fragment = (WaitDialogFragment) getFragmentManager()
                        .findFragmentByTag("waitDialog");
                if (fragment == null) {
                    fragment = waitDialog;
                }
                // Cleared before dismissing, so a later show adds a fresh dialog even if dismiss
                // throws.
                waitDialog = null;
                if (fragment != null) {
                    fragment.dismiss();
                }
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage(), ex);
            }
        }
    }

    public boolean isWaiting() {
        return waiting;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null keeps this fragment headless.
        return null;
    }

    public abstract void loadData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not recreated on rotation, so onCreate, and with it loadData,
        // runs once per instance.
        setRetainInstance(true);
        loadData();
    }
}
