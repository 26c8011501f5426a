/*
 * Base class for tabbed activities that ties their lifetime to the application's call service and
 * to the user's login state. onCreate starts the MobileApplication and subscribes to two
 * broadcasts through an IntentDispatcher. The receiversRegistered flag tracks that registration so
 * register and unregister stay paired across onResume, isAppActive and onDestroy. On each resume
 * the service state is checked: Stopped or Stopping drops the receivers and finishes the activity,
 * and any other state recomputes the tab state from the login state and reports changes through
 * onTabStateChanged. Trace logging and reads of application state sit between CLock myLock and
 * myUnlock calls, with the unlock in finally blocks.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import solredor.MobileVoip.account.VoipBase;
import solredor.MobileVoip.trace.TraceScope;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;
import shared.MobileVoip.MobileApplication;

public abstract class MobileApplicationTabActivity extends DrawerBaseActivity {

    //region members
    protected MobileApplication mobileApplication;

    /**
     * Passed to registerStateReceivers as the BroadcastSubscription, then registered as one unit;
     * receiversRegistered keeps it from being registered or unregistered twice.
     */
    protected IntentDispatcher stateReceiverHelper = new IntentDispatcher(this);
    private TabState tabState = TabState.none;
    /**
     * True from register until unregister of stateReceiverHelper; every path that changes
     * registration also updates this flag, so a repeated register or unregister is skipped.
     */
    private boolean receiversRegistered = false;
    //endregion members

    //region class TabState
    public enum TabState {
        /**
         * none means the user is logged on; userActionNeeded covers logged off, failed logon and
         * no internet; processBusy covers every other user state, as mapped in
         * updateTabFromLoginState.
         */
        none,
        userActionNeeded,
        processBusy,
    }
    //endregion class TabState

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CLock.getInstance().myLock();
        try {
            TraceScope.logFormat(this, "onCreated - savedInstanceState=%s", savedInstanceState);
        } finally {
            CLock.getInstance().myUnlock();
        }
        super.onCreate(savedInstanceState);

        // The cast requires the application object to be a MobileApplication; any other class
        // throws ClassCastException here.
        mobileApplication = (MobileApplication) getApplication();
        mobileApplication.start();
        // Subscriptions are added before register so both actions are in place when the dispatcher
        // starts listening.
        registerStateReceivers(stateReceiverHelper);
        stateReceiverHelper.register();
        receiversRegistered = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        CLock.getInstance().myLock();
        try {
            TraceScope.logFormat(this, "[" + getClass().getName() + "] > onResume()");
        } finally {
            CLock.getInstance().myUnlock();
        }
        super.onResume();

        // isAppActive may unregister the receivers and finish the activity, so the tab is
        // refreshed only while the call service is running.
        if (isAppActive()) {
            if (!receiversRegistered) {
                stateReceiverHelper.register();
                receiversRegistered = true;
            }

            // Clears any processing indicator a subclass shows; the base setProcessing does
            // nothing.
            setProcessing(false);
            updateTabFromLoginState();
        }
    }

    @Override
    protected void onPause() {
        CLock.getInstance().myLock();
        try {
            TraceScope.logFormat(this, "onPause");
        } finally {
            CLock.getInstance().myUnlock();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        CLock.getInstance().myLock();
        try {
            TraceScope.logFormat(this, "onStop");
        } finally {
            CLock.getInstance().myUnlock();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CLock.getInstance().myLock();
        try {
            TraceScope.logFormat(this, "onDestroy");
        } finally {
            CLock.getInstance().myUnlock();
        }
        super.onDestroy();

        // Unregister only if still registered, since isAppActive may already have done it when it
        // saw the service stopping.
        if (receiversRegistered) {
            stateReceiverHelper.unregister();
            receiversRegistered = false;
        }
    }

    public abstract void onUiStateChanged();

    /**
     * Returns true and calls onTabStateChanged only on a real change, e.g. none to
     * userActionNeeded; setting the same state again returns false with no callback.
     */
    private boolean updateTabState(TabState tabState2) {
        if (tabState != tabState2) {
            tabState = tabState2;
            onTabStateChanged(tabState);

            return true;
        }

        return false;
    }

    protected void onTabStateChanged(TabState tabState) {
    }

    /**
     * Maps the current user state to a tab state, e.g. NoInternet gives userActionNeeded and any
     * state not listed in the switch gives processBusy.
     */
    private void updateTabFromLoginState() {
        CLock.getInstance().myLock();
        try {
            IUserAccount.UserState userState = mobileApplication.userAccountHandler.getUserState();
            switch (userState) {
                case LoggedOn:
                    updateTabState(TabState.none);
                    break;
                case LoggedOff:
                case LoggedOnFailed:
                case NoInternet:
                    updateTabState(TabState.userActionNeeded);
                    break;
                default:
                    updateTabState(TabState.processBusy);
                    break;
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    protected void registerStateReceivers(BroadcastSubscription subscription) {

        subscription.subscribe("solredor.MobileVoip.Value.VCCB_STATE", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {
                // Called for its effect: if the call service has stopped, the activity unregisters
                // and finishes; the boolean result is not needed here.
                isAppActive();
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.UI_STATE", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {
                onUiStateChanged();
            }
        });
    }

    protected void setProcessing(boolean processing) {
    }

    /**
     * Returns false after unregistering the receivers and calling finish when the service state is
     * Stopped or Stopping; every other state returns true.
     */
    private boolean isAppActive() {
        CLock.getInstance().myLock();
        try {
            VoipBase.ServiceState serviceState = mobileApplication.callCoordinator.getState();
            switch (serviceState) {
                case Stopped:
                case Stopping:
                    if (receiversRegistered) {
                        stateReceiverHelper.unregister();
                        receiversRegistered = false;
                    }
                    finish();
                    return false;
            }

            return true;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
