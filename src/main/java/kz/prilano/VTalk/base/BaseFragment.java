/*
 * Base fragment that gives subclasses the data helper, preferences, current state and contact
 * manager. These are resolved from the Context in onAttach and set back to null in onDetach, so
 * they are usable only while the fragment is attached. share is assigned once at construction and
 * is kept across detach.
 */
package kz.prilano.VTalk.base;

import android.content.Context;
import android.support.v4.app.Fragment;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.api.Preferences;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.api.database.DataHelper;
import kz.prilano.VTalk.api.database.DataHelperKt;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.repo.CurrentStateKt;
import kz.prilano.VTalk.repo.Share;
import kz.prilano.VTalk.repo.ShareKt;

public abstract class BaseFragment extends Fragment implements Constants{
  private static final String TAG = BaseFragment.class.getSimpleName();
  protected DataHelper dataHelper;
  protected Preferences preferences;
  protected CurrentState currentState;
  protected ContactManager contactManager;
  protected Share share = ShareKt.getShare();

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    dataHelper = DataHelperKt.getDataHelper(context);
    preferences = PreferencesKt.getPreferences(context);
    currentState = CurrentStateKt.getCurrentState(context);
    contactManager = ContactManagerKt.getContactManager(context);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // A subclass touching these fields after onDetach gets a NullPointerException until the next
    // onAttach.
    dataHelper = null;
    preferences = null;
    currentState = null;
    contactManager = null;
  }
}
