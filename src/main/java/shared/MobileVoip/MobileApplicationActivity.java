/*
 * Abstract base activity that traces each overridden lifecycle step while holding the CLock lock
 * and ties broadcast handling to the lifecycle. Subclasses declare their handlers in
 * registerSubscriptions, which onCreate calls with the shared IntentDispatcher. The dispatcher is
 * registered in onResume and unregistered in onPause, and onDestroy unregisters it again only if
 * it is still registered. When menuEnabled is set, the options menu is inflated from menuResId and
 * selections go to onOptionItem before falling back to the superclass.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;

import java.util.Arrays;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public abstract class MobileApplicationActivity extends AppCompatActivity {
  private int menuResId = 0;
  private boolean menuEnabled = false;
  protected IntentDispatcher broadcasts = new IntentDispatcher(this);
  private boolean resumed = false;
  private HashMap<String, Object> extras = new HashMap<String, Object>();
  
  public MobileApplicationActivity() {
    super();
    menuEnabled = false;
  }

  protected abstract void
  registerSubscriptions(BroadcastSubscription subscriber);

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean menuCreated = false;
    if (menuEnabled) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(menuResId, menu);
      menuCreated = true;
    } else {
      menuCreated = super.onCreateOptionsMenu(menu);
    }
    return menuCreated;
  }
  
  /**
   * Hook for subclasses: return true when itemId was handled, or false to let the superclass try.
   */
  protected boolean onOptionItem(int itemId) {
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    if (menuEnabled) {
      handled = onOptionItem(item.getItemId());
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The lock covers only the trace call; the platform callback runs after it is released.
    CLock.getInstance().myLock();
    try {
      TraceScope.logFormat(this, "onCreated - savedInstanceState=%s", savedInstanceState);
    }
    finally {
      CLock.getInstance().myUnlock();
    }
    super.onCreate(savedInstanceState);
    // Called after super.onCreate, so subclasses subscribe against an initialized activity; the
    // same dispatcher is registered later in onResume.
    registerSubscriptions(this.broadcasts); // needs in-class override
  }
  
  @Override
  protected void onStart() {
    CLock.getInstance().myLock();
    try {
      TraceScope.logFormat(this, "onStart");
    }
    finally {
      CLock.getInstance().myUnlock();
    }
    super.onStart();
  }
  
  @Override
  protected void onRestart() {
    CLock.getInstance().myLock();
    try {
      TraceScope.logFormat(this, "onRestart");
    }
    finally {
      CLock.getInstance().myUnlock();
    }
    super.onRestart();
  }
  
  @Override
  protected void onResume() {
    CLock.getInstance().myLock();
    try {
      TraceScope.logFormat(this, "[" + this.getClass().getName() + "] > onResume()");
    }
    finally {
      CLock.getInstance().myUnlock();
    }
    super.onResume();
    this.resumed = true;
    // Registration is paired with the unregister in onPause, so the dispatcher is registered only
    // while the activity is resumed.
    this.broadcasts.register();
  }
  
  @Override
  protected void onPause() {
    CLock.getInstance().myLock();
    try {
      TraceScope.logFormat(this, "onPause");
    }
    finally {
      CLock.getInstance().myUnlock();
    }
    super.onPause();
    this.resumed = false;
    this.broadcasts.unregister();
  }
  
  @Override
  protected void onStop() {
    CLock.getInstance().myLock();
    try {
      TraceScope.logFormat(this, "onStop");
    }
    finally {
      CLock.getInstance().myUnlock();
    }
    super.onStop();
  }

  
  @Override
  protected void onDestroy() {
    try {
      // Logs the current call stack with one frame per line; any failure while building it is
      // ignored so that teardown continues.
      Log2.logTrace("MOBAPPACT", "Stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace()).replace(",", ",\n"));
    } catch (Exception e) {
      //ignore
    }
    CLock.getInstance().myLock();
    try {
      TraceScope.logFormat(this, "onDestroy");
    }
    finally {
      CLock.getInstance().myUnlock();
    }
    super.onDestroy();
    // onPause has normally unregistered already, and this check avoids a second unregister.
    if (this.broadcasts.isRegistered()) {
      this.broadcasts.unregister();
    }
  }
}
