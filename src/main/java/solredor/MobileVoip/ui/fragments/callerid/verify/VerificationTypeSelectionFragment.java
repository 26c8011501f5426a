/*
 * Presents three ways to verify the phone number held by the parent wizard fragment, which is
 * captured in onAttach and cleared in onDetach. Clicking a choice row does something only when the
 * number is non-null: it records an analytics event, then passes the chosen VerifyMethod back to
 * the parent through setVerificationType followed by showEnterCode. The text and phone-call rows
 * first start the matching verification on the account handler, while the have-a-code row only
 * advances the wizard. The number appears in a header on resume or when pushed in through
 * showPhoneNumber.
 */
package solredor.MobileVoip.ui.fragments.callerid.verify;

import GarleLin.CLock;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solredor.MobileVoip.account.AppUserControlListener.VerifyHandler;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipJumper.R;

/**
 * Lets the user choose how the phone number is verified: by text message,
 * by phone call or with a code already received.
 */
public class VerificationTypeSelectionFragment extends BaseFragment {

	/**
	 * Parent wizard that owns the phone number and the next step. It is set only between onAttach
	 * and onDetach, so the click handlers and onResume rely on the fragment being attached.
	 */
	private VerificationWizardFragment detailsFragment = null;

	private ImageView codeOptionIcon;
	private ImageView phoneCallOptionIcon;
	private ImageView textOptionIcon;
	private RelativeLayout codeOptionLayout;
	private RelativeLayout phoneCallOptionLayout;
	private RelativeLayout textOptionLayout;
	private TextView phoneNumberView;

	public static int getLayoutIds() {
		return R.layout.wizard_fragment_verification_selectmethod;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(getLayoutIds(), container, false);

		textOptionLayout = (RelativeLayout) view.findViewById(R.id.RelLayoutVerificationTypeSelectionText);
		phoneCallOptionLayout = (RelativeLayout) view.findViewById(R.id.RelLayoutVerificationTypeSelectionPhonecall);
		codeOptionLayout = (RelativeLayout) view.findViewById(R.id.RelLayoutVerificationTypeSelectionHavecode);
		phoneNumberView = (TextView) view.findViewById(R.id.TextViewPhoneNumberToVerify);

		textOptionIcon = (ImageView) view.findViewById(R.id.ButtonVerificationTypeSelectionText);
		// Tints each option icon with the ContentImage colour, which needs getBaseActivity to be
		// available while the view is being built.
		textOptionIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
		phoneCallOptionIcon = (ImageView) view.findViewById(R.id.ButtonVerificationTypeSelectionPhonecall);
		phoneCallOptionIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
		codeOptionIcon = (ImageView) view.findViewById(R.id.ButtonVerificationTypeSelectionHaveCode);
		codeOptionIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

		textOptionLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// A null number makes the click a no-op: nothing is started, tracked or switched.
				String phoneNumber = detailsFragment.getPhoneNumber();
				if (phoneNumber != null) {

					// The handler call sits between myLock and myUnlock, with the unlock in
					// finally so it runs even if startSmsRetriever throws. If it does throw, the
					// tracking and the step change below are never reached.
					CLock.getInstance().myLock();
					try {
						getApp().userAccountHandler.startSmsRetriever(phoneNumber);
					}
					finally {
						CLock.getInstance().myUnlock();
					}

					// Logs one click (value 1) under the caller-ID category before the wizard
					// advances.
					mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyText),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
							1L);

					selectVerificationType(VerifyHandler.VerifyMethod.Text);
				}
			}
		});

		phoneCallOptionLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String phoneNumber = detailsFragment.getPhoneNumber();
				if (phoneNumber != null) {

					CLock.getInstance().myLock();
					try {
						// Same locking pattern as the text row, but starts a call-based
						// verification instead.
						getApp().userAccountHandler.startNarratorVerification(phoneNumber);
					}
					finally {
						CLock.getInstance().myUnlock();
					}

					mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyPhone),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
							1L);

					selectVerificationType(VerifyHandler.VerifyMethod.PhoneCall);
				}
			}
		});

		codeOptionLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike the other two rows, this one starts nothing on the account handler; it
				// only moves the wizard to code entry in Validate mode.
				if (detailsFragment.getPhoneNumber() != null) {
					mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyCode),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
							1L);

					selectVerificationType(VerifyHandler.VerifyMethod.Validate);
				}
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		String phoneNumber = detailsFragment.getPhoneNumber();
		// Empty numbers are skipped as well as null ones, so the header keeps its current text.
		// showPhoneNumber does not filter like this.
		if ((phoneNumber != null) && !phoneNumber.isEmpty()) {
			phoneNumberView.setText(getBaseResources().getString(R.string.VerificationTypeSelectionActivity_NumberToVerify) + "  " + phoneNumber);
		}
	}

	/**
	 * The parent must know the method before showEnterCode switches it to the code-entry step.
	 */
	private void selectVerificationType(VerifyHandler.VerifyMethod verificationType) {
		detailsFragment.setVerificationType(verificationType);
		detailsFragment.showEnterCode();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// The cast requires the parent fragment to be a VerificationWizardFragment; any other
		// parent throws ClassCastException here.
		detailsFragment = (VerificationWizardFragment) getParentFragment();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		detailsFragment = null;
	}

	public void showPhoneNumber(String phoneNumber) {
		// phoneNumberView is null until onCreateView runs, so earlier calls are dropped. The text
		// is the label, two spaces, then the number exactly as given.
		if (phoneNumberView != null) {
			phoneNumberView.setText(getBaseResources().getString(R.string.VerificationTypeSelectionActivity_NumberToVerify) + "  " + phoneNumber);
		}
	}
}
