/*
 * Shows the live status of a phone-to-phone call: number, state and duration for the A side and B
 * side, plus charges when present. updateCallInfo reads the current CallInformation from the app's
 * call event handler under the lock and fills both sides. It runs on resume and on every UPDATE or
 * END broadcast. A null CallInformation, onCallEnded and the disconnect button all lead to
 * scheduleHangup, which after 1.5 seconds clears the call activities through CallManager and
 * resets the disconnect flags.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import solredor.MobileVoip.account.CallManager;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipJumper.R;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

public class Phone2PhoneCallFragment extends BaseFragment {

	// Sidedata
	private TextView aSideNumberView;
	private TextView aSideStateView;
	private TextView aSideDurationView;
	private TextView aSideChargeView;
	private TextView aSideConnectionFeeView;
    private TextView bSideNumberView;
    private TextView bSideStateView;
    private TextView bSideDurationView;
    private TextView bSideChargeView;
    private TextView bSideConnectionFeeView;
    private TextView numpadNumberView;

    private Button disconnectButton;

	// Handles delayed finish()
	private Handler handler = new Handler();
	private Runnable hangupRunnable;
	/**
	 * disconnecting blocks repeat clicks on the disconnect button until the delayed hangup has
	 * run.
	 */
	private boolean disconnecting = false;
	private boolean hangupScheduled = false;

    public Phone2PhoneCallFragment()
    {
        super();

        // Built once in the constructor so scheduleHangup always posts the same instance. It
        // resets both flags after clearing the activities, so a later hangup can be scheduled
        // again.
        hangupRunnable = new Runnable() {

            @Override
            public void run() {
                CallManager.getInstance().clearActivities((BaseActivity) getActivity());
                disconnecting = false;
                hangupScheduled = false;
            }
        };
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log2.logDebug("FRAGMENT", "onCreateView ActiveCallBack");

		View view = inflater.inflate(getLayoutIds(), container, false);

		disconnectButton = (Button) view.findViewById(R.id.imagebuttondisconnect);

		numpadNumberView = (TextView) view.findViewById(R.id.p2p_textviewcallnumpadtelephonenumber);
		// The numpad number view may be absent from the layout, hence the null checks here and in
		// updateCallInfo.
		if (numpadNumberView != null)
			numpadNumberView.setText("");
		aSideNumberView =  (TextView) view.findViewById(R.id.textviewtelephonenumberPh2PhA);
		aSideStateView =  (TextView) view.findViewById(R.id.textviewcallstatePh2PhA);
		aSideDurationView =  (TextView) view.findViewById(R.id.textviewdurationPh2PhA);
		aSideChargeView =  (TextView) view.findViewById(R.id.textviewCallingChargePh2PhA);
		aSideConnectionFeeView =  (TextView) view.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhA);
		// The charge and fee rows start hidden and empty; updateCallInfo shows them only for a
		// side that has a Charge.
		aSideChargeView.setVisibility(View.GONE);
		aSideConnectionFeeView.setVisibility(View.GONE);
		aSideNumberView.setText("");
		aSideStateView.setText("");
		aSideDurationView.setText("");
		aSideChargeView.setText("");
		aSideConnectionFeeView.setText("");
        bSideNumberView =  (TextView) view.findViewById(R.id.textviewtelephonenumberPh2PhB);
        bSideStateView =  (TextView) view.findViewById(R.id.textviewcallstatePh2PhB);
        bSideDurationView =  (TextView) view.findViewById(R.id.textviewdurationPh2PhB);
        bSideChargeView =  (TextView) view.findViewById(R.id.textviewCallingChargePh2PhB);
        bSideConnectionFeeView =  (TextView) view.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhB);
        bSideChargeView.setVisibility(View.GONE);
        bSideConnectionFeeView.setVisibility(View.GONE);
        bSideNumberView.setText("");
        bSideStateView.setText("");
        bSideDurationView.setText("");
        bSideChargeView.setText("");
        bSideConnectionFeeView.setText("");

		disconnectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops the callback and refreshes the views under the lock, then removes the
				// active-call view. The finally ends the trace scope and unlocks in reverse order,
				// and the hangup is scheduled after the lock is released.
				if (!disconnecting) {
					disconnecting = true;

					CLock.getInstance().myLock();
					TraceScope.begin();
					try {
						getApp().callEventHandler.stopCallBack();
						updateCallInfo();

						getBaseActivity().removeActiveCallView();
					} finally {
						TraceScope.end();
						CLock.getInstance().myUnlock();
					}

					// Wait a while before finishing
					scheduleHangup();
				}
			}
		});

		return view;
	}


    @Override
    public void onResume() {
        super.onResume();

        updateCallInfo();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);

        // UPDATE and END both only refresh the view. An ended call is detected when
        // getPhone2PhoneInformation returns null, and that schedules the hangup.
        subscription.subscribe("solredor.MobileVoip.Phone2Phone.UPDATE", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {

                updateCallInfo();
            }
        });
        subscription.subscribe("solredor.MobileVoip.Phone2Phone.END", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {

                updateCallInfo();
            }
        });
    }

    private void updateCallInfo() {
		CLock.getInstance().myLock();
		TraceScope.begin();
		try {
			IPhone2PhoneControl.CallInformation ci = getApp().callEventHandler.getPhone2PhoneInformation();
			// A null ci means there is no call information any more, so the delayed hangup is
			// scheduled instead of updating the views.
			if (ci != null) {
				// Sidewise Call Status
				// aSide
				aSideNumberView.setText(ci.ASideInfo.Nr);
				aSideStateView.setText(describePhoneState(ci.ASideInfo.State));
				aSideDurationView.setText(formatDuration(ci.ASideInfo.ConnectedSecs));
				// A null Charge hides both cost rows. Otherwise the call event handler formats the
				// tariff with its interval and the setup charge.
				if (ci.ASideInfo.Charge == null) {
					aSideChargeView.setVisibility(View.GONE);
					aSideConnectionFeeView.setVisibility(View.GONE);
				} else {
					aSideChargeView.setVisibility(View.VISIBLE);
					aSideConnectionFeeView.setVisibility(View.VISIBLE);
					aSideChargeView.setText(getApp().callEventHandler.formatCharge(ci.ASideInfo.Charge.Tariff, ci.ASideInfo.Charge.Interval));
					aSideConnectionFeeView.setText(getApp().callEventHandler.formatSetupCharge(ci.ASideInfo.Charge.SetupCharge));
				}
				// bSide
				if (numpadNumberView != null)
					numpadNumberView.setText(ci.BSideInfo.Nr);
				bSideNumberView.setText(ci.BSideInfo.Nr);
				bSideStateView.setText(describePhoneState(ci.BSideInfo.State));
				bSideDurationView.setText(formatDuration(ci.BSideInfo.ConnectedSecs));
				if (ci.BSideInfo.Charge == null) {
					bSideChargeView.setVisibility(View.GONE);
					bSideConnectionFeeView.setVisibility(View.GONE);
				} else {
					bSideChargeView.setVisibility(View.VISIBLE);
					bSideConnectionFeeView.setVisibility(View.VISIBLE);
					bSideChargeView.setText(getApp().callEventHandler.formatCharge(ci.BSideInfo.Charge.Tariff, ci.BSideInfo.Charge.Interval));
					bSideConnectionFeeView.setText(getApp().callEventHandler.formatSetupCharge(ci.BSideInfo.Charge.SetupCharge));
				}
			} else {
				scheduleHangup();
			}
		} finally {
			TraceScope.end();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * psIdle and any state not listed map to an empty string, which leaves the state line blank.
	 */
	private String describePhoneState(IPhone2PhoneControl.CallInformation.PhoneState ps) {
		switch (ps) {
			case psConnected:
				return getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psConnected);
			case psDialing:
				return getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psDialing);
			case psIdle:
				return "";
			case psRinging:
				return getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psRinging);
			default:
				return "";
		}
	}

	// Formats a duration in seconds as H:MM:SS
	private String formatDuration(int seconds) {
		// Zero seconds gives an empty string rather than 0:00:00. Example: 3725 s becomes 3725000
		// ms, hours 1, minutes 62-60=2, secs 3725-3600-120=5, giving "1:02:05"; 59 s gives
		// "0:00:59". Hours are not zero-padded.
		if (seconds == 0)
			return "";
		long diffInMs = seconds * 1000;
		int hours = (int) (diffInMs / (1000 * 60 * 60));
		int minutes = (int) (diffInMs / (1000 * 60) - hours * 60);
		int secs = (int) (diffInMs / 1000 - hours * 3600 - minutes * 60);

		StringBuilder s = new StringBuilder(10);
		s.append(hours);
		s.append(':');
		if (minutes < 10)
			s.append('0');
		s.append(minutes);
		s.append(':');
		if (secs < 10)
			s.append('0');
		s.append(secs);
		return s.toString();
	}

	public void onCallEnded() {
		scheduleHangup();
	}

	public void scheduleHangup() {

		NotificationManager notificationManager = ((NotificationManager) getBaseActivity().getSystemService(Activity.NOTIFICATION_SERVICE));
		// The notification with id 2 is cancelled on every call, even when a hangup is already
		// pending.
		notificationManager.cancel(2);

		// Calls made while a hangup is pending post nothing more, so the 1500 ms delay is counted
		// from the first request.
		if (!hangupScheduled) {
			handler.postDelayed(hangupRunnable, 1500L);
			hangupScheduled = true;
		}
	}

	public static int getLayoutIds() {
		return R.layout.detail_fragment_callback;
	}
}
