/*
 * Shows a mobile top-up web page in a WebView, fetching its URL from the user account handler when
 * the user is logged on and showing local HTML messages otherwise. A request started with
 * startTopUpUrlRequest is tracked in urlReference until onAcceptText loads the returned URL or
 * onAccept shows an error, and onPause or a new phone number cancels it. refreshPage starts a new
 * request only when none is pending and more than 30 seconds have passed since lastUrlTime.
 * Broadcasts for a new phone number or a user state change reset that timer and refresh. Most
 * callbacks hold the CLock lock while touching this state, and callbacks post their WebView
 * changes to MainActivity's UI thread.
 */
package solredor.MobileVoip.ui.fragments.container;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipJumper.R;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

@SuppressLint("SetJavaScriptEnabled")
public class MobileTopUpFragment extends BaseFragment implements AppUserControlListener.MessageSink
{
    /**
     * Empty until a non-empty number arrives from saved state, arguments or the TOPUP_PHONENUMBER
     * broadcast; passed to each top-up URL request.
     */
    private        String     phoneNumber     = "";
    /**
     * -1 means no URL request is pending; otherwise it holds the handle from startTopUpUrlRequest,
     * used to cancel that request.
     */
    private        int        urlReference    = -1;

    private        WebView    webView         = null;
    /**
     * System.nanoTime() of the last received URL, or 0 when none was received or after a failure,
     * phone number change or user state change.
     */
    private        long       lastUrlTime     = 0;
    private        WebViewClient webViewClient = null;
    /**
     * HTML font colour for the local messages; while null, onCreateView and refreshPage load no
     * message and refreshPage starts no request.
     */
    private        String     textColor = null;
    private        Bundle     savedState = null;
    
	/**
	 * Sets the tab and body types and makes sure an arguments Bundle exists, because onCreate
	 * reads the phone number and timestamp from it and onPause writes them back into it.
	 */
	public MobileTopUpFragment()
	{
		super();
		m_eTabFragmentType = TabFragmentType.MobileTopUp;
		m_eBodyFragmentType = BodyFragmentType.MobileTopUp;

		if (getArguments() == null)
			setArguments(new Bundle());
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The colour depends on how the hello string starts, ignoring case; any prefix other than
        // the two checked gives white.
        if (getBaseActivity().getString(R.string.hello).toLowerCase().startsWith("mobilevoip"))
            textColor = "white";
        else if (getBaseActivity().getString(R.string.hello).toLowerCase().startsWith("mobicalls"))
            textColor = "gray";
        else
            textColor = "white";

        // Without saved state, the arguments Bundle is used, so values that onPause stored there
        // are read back when the fragment is created again.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        if (savedInstanceState != null)
        {
            String phonenumber = savedInstanceState.getString("phonenumber");

            if(phonenumber != null && !phonenumber.isEmpty())
                phoneNumber = phonenumber;

            // A missing timestamp reads as 0.
            lastUrlTime = savedInstanceState.getLong("LastUrlTime", 0);
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        try
        {
            // Loads the AsyncTask class by name; any error is swallowed.
            Class.forName("android.os.AsyncTask");
        }
        catch (Throwable ignore)
        {
            // ignored
        }

        // The lock covers inflating the view and starting the request, and the finally block
        // releases it even if a step throws.
        CLock.getInstance().myLock();

        View view = inflater.inflate(getLayoutIds(), container, false);

        webView = (WebView) view.findViewById(R.id.WebView);
        webView.setWebChromeClient(new WebChromeClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setBackgroundColor(Color.TRANSPARENT);

		// Software rendering is set on API 11 and later, and onPageFinished sets it again after
		// each page load.
		if (Build.VERSION.SDK_INT >= 11)
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webViewClient = new WebViewClient()	{
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                if (Build.VERSION.SDK_INT >= 11)
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        };
        webView.setWebViewClient(webViewClient);

        // Restores the WebView's history from the saved state written by onSaveInstanceState.
        if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);

        try
        {
            if (getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn)
            {
                Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] > GetMobileTopUpUrl()");

                // A new request starts only when the WebView has no URL, so a restored page is
                // kept; an empty URL shows the waiting message instead.
                if (webView.getUrl() == null)
                {
                    urlReference = getApp().userAccountHandler.startTopUpUrlRequest(this, phoneNumber);
                }
                else if(webView.getUrl().isEmpty() && textColor != null && !textColor.isEmpty())
                {
                    String webViewMessage = "<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) + "</font></body></html>";
                    webView.loadData(webViewMessage, "text/html", null);
                }
            }
            else if (textColor != null && !textColor.isEmpty())
            {
                String webViewMessage = "<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_MessageLogOn) + "</font></body></html>";
                webView.loadData(webViewMessage, "text/html", null);
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

		return view;
	}

	@Override
	public void onResume()
	{
        super.onResume();
        // Refreshes first, then reports container item 8 with the parent fragment to the listener
        // that onAttach stored.
        refreshPage(true);
        m_onContainerItemChangedListener.onContainerItemChanged(8, (BaseFragment)getParentFragment());
    }

    @Override
    public void onPause()
	{
		super.onPause();

        CLock.getInstance().myLock();

        TraceScope.begin();
		try
		{
            // Cancels a pending request and clears the reference, so a later refreshPage is free
            // to start a new one.
            if (urlReference != -1)
            {
                CrashReporter.log(this.getClass().getName() + ".onPause() > CancelGetUrl() -> use UrlReferences: " + urlReference);
                getApp().userAccountHandler.cancelGetUrl(urlReference);
                urlReference = -1;
            }
        }
        finally
        {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }

        // Stores the phone number and timestamp in the arguments so onCreate can read them back.
        Bundle savedInstanceState = getArguments();
        if (savedInstanceState != null)
        {
            savedInstanceState.putString("phonenumber", phoneNumber);
            savedInstanceState.putLong("LastUrlTime", lastUrlTime);
        }

        // save WebView state
        savedState = new Bundle();
        webView.saveState(savedState);
    }

    @Override
    public void onAcceptText(final String url)
    {
        // Success callback: clears the pending reference, records the time and loads the URL on
        // the UI thread.
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  IGetUrlSuccess() <<<<<<<<<< " + url);

        CLock.getInstance().myLock();

        TraceScope.begin();
        try
        {
            urlReference = -1;
            // This timestamp starts the 30-second window that refreshPage checks before requesting
            // again.
            lastUrlTime = System.nanoTime();

            MainActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] > IGetUrlSuccess() : old: " + webView.getUrl() + ", new: " + url);

                    // Skips reloading when the WebView already shows the same URL, compared
                    // ignoring case.
                    if (webView.getUrl() == null || !webView.getUrl().equalsIgnoreCase(url))
                        webView.loadUrl(url);
                }
            });
        }
        finally {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void onAccept()
    {
        // Failure callback: clears the reference and the timestamp so the next refreshPage
        // requests again, and shows the default error in red.
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  IGetUrlFailed() <<<<<<<<<<");
        CLock.getInstance().myLock();
        TraceScope.begin();
        try
        {
            // Try again later
            urlReference = -1;
            lastUrlTime = 0;

            if (MainActivity.instance != null)
            {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    // The activity is read when the Runnable is created, while the lock is still
                    // held.
                    final MainActivity activity = MainActivity.instance;

                    public void run() {
                        String webViewMessage = "<html><body><font color='red'>" +  activity.getResources().getString(R.string.VCCBError_default) + "</font></body></html>";
                        webView.loadData(webViewMessage, "text/html", null);
                    }
                });
            }
        }
        finally {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
	public void refreshPage(boolean doRefreshPage)
	{
        // Does nothing unless the top-up tab is current. Example: with a URL received at time t, a
        // refresh at t+10 s gives a difference of 10,000,000,000 ns, below the 30,000,000,000 ns
        // limit, so no request is made; at t+31 s a new request starts.
        Log2.logInfo("FRAGMENT", "[" + getClass().getName() + "] Refresh MobileTopUp -> visible: " + doRefreshPage + ", currentTab: " + getBaseActivity().getCurrentTabType());

        if (getBaseActivity().getCurrentTabType() != TabFragmentType.MobileTopUp)
        {
            Log2.logInfo("FRAGMENT", "[" + getClass().getName() + "] Refresh MobileTopUp -> Update NOT nescessary!! (1)");
            return;
        }

        if (getApp() != null && doRefreshPage && textColor != null && !textColor.isEmpty())
        {
            if (getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn && urlReference == -1 && System.nanoTime() - lastUrlTime > 30000000000L)
            {
                // Shows the waiting message and starts a request; the non -1 reference blocks
                // further requests until a callback or a cancel clears it.
                String webViewMessage = "<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) + "</font></body></html>";
                webView.loadData(webViewMessage, "text/html", null);
                urlReference = getApp().userAccountHandler.startTopUpUrlRequest(this, phoneNumber);
            }
            else if (getApp().userAccountHandler.getUserState() != IUserAccount.UserState.LoggedOn)
            {
                String webViewMessage = "<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_MessageLogOn) + "</font></body></html>";
                webView.loadData(webViewMessage, "text/html", null);
            }
            else
            {
                Log2.logInfo("FRAGMENT", "[" + getClass().getName() + "] Refresh MobileTopUp -> Update NOT nescessary!! (2)");
            }
        }

        // Reached on every call that passes the tab check, whichever branch ran above.
        super.refreshPage(doRefreshPage);
	}

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription localeReceiver)
    {
        Log2.logDebug("FRAGMENT", "[MobileTopUpFragment] - registerBroadcastReceivers: Register receivers");

        // A null, empty or unchanged number is ignored; a new one resets the timer, cancels any
        // pending request and refreshes so the next request uses the new number.
        localeReceiver.subscribe("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                String phonenumber = intent.getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER");
                Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] > receive(): " + phonenumber);

                if(phonenumber != null && !phonenumber.isEmpty() && !phonenumber.equals(MobileTopUpFragment.this.phoneNumber))
                {
                    MobileTopUpFragment.this.phoneNumber = phonenumber;
                    MobileTopUpFragment.this.lastUrlTime = 0;
                    if (MobileTopUpFragment.this.urlReference != -1)
                    {
                        getApp().userAccountHandler.cancelGetUrl(MobileTopUpFragment.this.urlReference);
                        MobileTopUpFragment.this.urlReference = -1;
                    }
                    MobileTopUpFragment.this.refreshPage(true);
                }
            }
        });

        // A user state change resets the timer under the lock and refreshes, so logging on starts
        // a request and logging off shows the log-on message.
        localeReceiver.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                CLock.getInstance().myLock();

                try
                {
                    Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] > receive(): Userstate changed");

                    MobileTopUpFragment.this.lastUrlTime = 0;
                    MobileTopUpFragment.this.refreshPage(true);
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        super.registerBroadcastReceivers(localeReceiver);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host activity must implement OnContainerItemChangedListener, or attaching throws
        // ClassCastException.
        if (!(context instanceof OnContainerItemChangedListener))
            throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnContainerItemChangedListener");

        m_onContainerItemChangedListener = (OnContainerItemChangedListener) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared on detach; onResume dereferences it, so it is only valid between attach and
        // detach.
        m_onContainerItemChangedListener = null;
    }

    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        // Uses the same keys that onCreate reads; the WebView state goes into the same Bundle,
        // which onCreateView restores from.
        outState.putString("phonenumber", phoneNumber);
        outState.putLong("LastUrlTime", lastUrlTime);

        if (webView != null)
            webView.saveState(outState);
	}

    // ################################# Static Methods ##################################
    public static int getLayoutIds()
    {
        // Layout inflated by onCreateView; it must contain a WebView with the id WebView.
        return R.layout.fragment_mobiletopup;
    }
}
