/*
 * Base activity that injects Kodein dependencies, loads the current state and preferences, and
 * applies language and theme. It also keeps a queue of pending permission callbacks.
 * requestPermission either reports success at once or queues the PermHelper and asks the system.
 * onRequestPermissionsResult offers each result to the queued callbacks until one accepts it. The
 * queue survives configuration changes inside a RotateData object. The home button acts as back,
 * and back also hides the keyboard.
 */
package kz.prilano.VTalk.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.github.salomonbrys.kodein.KodeinInjector;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.MyApp;
import kz.prilano.VTalk.api.Preferences;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.base.permissions.PermHelper;
import kz.prilano.VTalk.base.permissions.PermissionCallback;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.repo.CurrentStateKt;
import kz.prilano.VTalk.repo.Share;
import kz.prilano.VTalk.repo.ShareKt;
import kz.prilano.VTalk.utils.Utils;

public class BaseActivity extends AppCompatActivity implements Constants{

  /**
   * Carries the callback list across activity recreation. It holds the same list object, not a
   * copy.
   */
  class RotateData {
    ArrayList<PermissionCallback> permissionCallbacks;
  }

  /**
   * Replaced in onCreate by the retained list when the activity is recreated, so callbacks queued
   * before rotation still get their results.
   */
  private ArrayList<PermissionCallback> permissionCallbacks = new ArrayList<PermissionCallback>();

  protected Share share = ShareKt.getShare();
  protected KodeinInjector injector = new KodeinInjector();

  public CurrentState currentState;
  public String TAG = getClass().getSimpleName();
  public Preferences preferences;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    MyApp myApp = (MyApp) getApplication();
    // Injection happens before super.onCreate, so injected values already exist while the
    // superclass restores its saved state.
    injector.inject(myApp.getKodein());
    super.onCreate(savedInstanceState);
    currentState = CurrentStateKt.getCurrentState(this);
    preferences = PreferencesKt.getPreferences(this);

    // Non-null only when this instance replaces one destroyed by a configuration change.
    RotateData rotateData = (RotateData) getLastCustomNonConfigurationInstance();
    if (rotateData != null)
      permissionCallbacks = rotateData.permissionCallbacks;

    // Must run after currentState and preferences are assigned, because it reads the language and
    // the theme from them.
    setThemeLang();
  }

  @Override
  @Deprecated
  public Object onRetainCustomNonConfigurationInstance() {
    RotateData rotateData = new RotateData();
    rotateData.permissionCallbacks = permissionCallbacks;
    return rotateData;
  }

  private void setThemeLang() {
    Utils.applyLang(this, preferences.getLang());
    Utils.setAppTheme(this, currentState.getTheme());
  }

  /**
   * If Utils.checkPermissions reports the permissions as held, success is signalled synchronously
   * and nothing is queued. Otherwise the helper is queued before the system request so that the
   * result can find it. With a null helper, request code 0 is used and no callback is registered.
   */
  public void requestPermission(@NonNull String[] permissions, @Nullable PermHelper permHelper) {

    if (Utils.checkPermissions(this, permissions)) {
      if (permHelper != null)
        permHelper.resultSuccess();
    } else {
      if (permHelper != null) {
        permissionCallbacks.add(permHelper);
        ActivityCompat.requestPermissions(this, Utils.getNeededPermissions(this, permissions), permHelper.getRequestCode());
      } else {
        ActivityCompat.requestPermissions(this, Utils.getNeededPermissions(this, permissions), 0);
      }
    }
  }

  /**
   * Метод запроса доступа
   *
   * @param permission    - нужный доступ. Код из {@see Manifest.permission}
   * @param permHelper    - обработчик результата запроса, может быть null
   */
  public void requestPermission(String permission, @Nullable PermHelper permHelper) {
    requestPermission(new String[]{permission}, permHelper);
  }


  /**
   * Each queued callback decides for itself whether the result is its own. The first one that
   * returns true is removed, and the loop stops. The break right after the removal keeps the index
   * loop from skipping entries. Callbacks that never accept stay queued.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    //Ищем обработчика для результата
    for (int i = 0; i < permissionCallbacks.size(); i++) {
      PermissionCallback callback = permissionCallbacks.get(i);
      boolean succ = callback.result(requestCode, permissions, grantResults);
      if (succ) {
        //Удаляем обработчика, если выполнился
        permissionCallbacks.remove(callback);
        break;
      }
    }

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret;

    // The action-bar home item is handled as a back press and reported as consumed.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      ret = true;
    } else {
      ret = super.onOptionsItemSelected(item);
    }

    return ret;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Runs after the superclass has handled the back press.
    Utils.hideKeyboard(this);
  }
}
