/*
 * Builds a feedback form in which the user picks an issue type, enters a name and text, and
 * submits them through the app's user account handler. onCreateView wires the views and listeners,
 * onViewCreated fills the spinner with one entry per EIssueType constant, and onResume restores
 * the spinner position, fills the username from the account state and sets length limits.
 * Submission progress lives in the handler's feedback sender. refreshSubmitState reads it on
 * resume and on each SUBMIT_FEEDBACK_UPDATE broadcast, shows or dismisses the progress dialog,
 * then marks the state processed. Calls into the handler are bracketed by CLock myLock/myUnlock.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

public class FeedbackFragment extends BaseFragment {

	private Spinner issueSpinner;

	private EditText usernameInput;
	private EditText feedbackInput;
	private Button submitButton;
	private TextView feedbackCounter;
	private ProgressDialog progressDialog;
	
	/**
	 * Serves both as the feedback input's length filter and as the base of the
	 * remaining-characters counter.
	 */
	final int maxFeedbackLength = 250;
	
	private ArrayList<IssueTypeItem> issueTypes;
	private ArrayAdapter<IssueTypeItem> issueAdapter;
	
	public FeedbackFragment() {
		super();
		// An empty arguments Bundle means getArguments is non-null in onPause and onResume, so the
		// spinner position can be kept there while the fragment instance lives.
		setArguments(new Bundle());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with attachToRoot false because the fragment container attaches the returned
		// view itself.
		View v = inflater.inflate(getLayoutIds(), container, false);
		
		issueSpinner = (Spinner)v.findViewById(R.id.issue_spinner);
		//The following line changes the color of the arrow in Spinner
		issueSpinner.getBackground().setColorFilter(android.support.v4.content.ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);
		
		issueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		usernameInput = (EditText)v.findViewById(R.id.Input_Username);
		usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Shows the soft keyboard when the username field gains focus and hides it
					// from the field's window when focus leaves.
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(usernameInput, InputMethodManager.SHOW_IMPLICIT);
				}
				else {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);					
				}
			}
		});
	
		feedbackInput = (EditText)v.findViewById(R.id.Input_Feedback);
		feedbackInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		// Add listener for feedbackInput to update the remaining character counter
		feedbackInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// The counter shows maxFeedbackLength minus the current text length, so 40 typed
				// characters display 210.
				int remainChars = maxFeedbackLength;
				updateCounter(remainChars);			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}			
		});
				
		submitButton = (Button)v.findViewById(R.id.Button_SubmitFeedback);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Submits only when both fields are non-empty and an issue is selected; otherwise
				// the branches below report the first missing piece in the order username,
				// feedback text, issue type.
				if (!usernameInput.getText().toString().equals("") && !feedbackInput.getText().toString().equals("") && issueSpinner.getSelectedItem() != null) {
					// The lock covers both the analytics event and sendFeedback, and the finally
					// block releases it even if either call throws.
					CLock.getInstance().myLock();
					try {
						// The event action carries the chosen issue type in brackets, so each type
						// is counted separately.
						mTracker.trackEvent(	getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Feedback),
									getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendFeedback) + " [ " + ((IssueTypeItem)issueSpinner.getSelectedItem()).getIssueType().toString() + " ]",
									getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
									1L);
						getApp().userAccountHandler.sendFeedback(
								feedbackInput.getText().toString(),
								((IssueTypeItem)issueSpinner.getSelectedItem()).getIssueType(),
								usernameInput.getText().toString());
					}
					finally {
						CLock.getInstance().myUnlock();
					}
				}
				else if (usernameInput.getText().toString().equals("")) {
					usernameInput.requestFocus();
					getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.FeedbackActivity_MissingFields), Toast.LENGTH_LONG, 0);
				}
				else if (feedbackInput.getText().toString().equals("")) {
					feedbackInput.requestFocus();
					getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.FeedbackActivity_MissingFields), Toast.LENGTH_LONG, 0);
				}
				else {
					getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.FeedbackActivity_Spinner_notSelected), Toast.LENGTH_LONG, 0);
				}
			}
		});
		
		feedbackCounter = (TextView) v.findViewById(R.id.Feedback_counter);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		issueTypes =  new ArrayList<IssueTypeItem>();
		
		// Items follow the enum's declaration order, and each label is looked up by the name
		// "FeedbackActivity_Enum_" plus the constant name. That string resource must exist,
		// because toString passes the id straight to getString.
		for (UserAccount.EIssueType issue_type : UserAccount.EIssueType.values()) {
			String resId = "FeedbackActivity_Enum_" + issue_type.name();
			int id = getBaseResources().getIdentifier(resId, "string", getPackageName());
			
			issueTypes.add(new IssueTypeItem(issue_type, id));
		}

		// ArrayAdapter zum Anzeigen
		issueAdapter = new ArrayAdapter<FeedbackFragment.IssueTypeItem>(getActivity(), R.layout.dropdown_item, issueTypes);
		
		issueSpinner.setAdapter(issueAdapter);
		issueAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		Bundle args = getArguments();
		if ( null != args) {
			// Stores the selected position in the arguments so onResume can restore it after the
			// view is recreated.
			args.putInt("IssueTypePos", issueSpinner.getSelectedItemPosition());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("IssueTypePos", issueSpinner.getSelectedItemPosition());

		super.onSaveInstanceState(outState);
	}	

	@Override
	public void onDestroyView() {
		// Dismisses any progress dialog before the view goes away, so it does not outlive the
		// window it was shown on.
		dismissProgress();
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {

		super.onResume();

		// Applies the sender's current state on every resume, which also covers a change that
		// arrived while no view was showing.
		refreshSubmitState();

		int issueTypeNum = UserAccount.EIssueType.issueTypeNotListed.getId();

		Bundle args = getArguments();

		if ( null != args) {
			// The fallback passes issueTypeNotListed's id to setSelection as a spinner position,
			// so that id must be a valid index into issueTypes.
			issueTypeNum = args.getInt("IssueTypePos", UserAccount.EIssueType.issueTypeNotListed.getId());

			if ( null != issueSpinner) {
				issueSpinner.setSelection(issueTypeNum);
			}
		}
		
		CLock.getInstance().myLock();
		try {
			// A logged-on user's name comes from the account and cannot be edited. Otherwise the
			// field is cleared and enabled on every resume, which drops any name typed earlier.
			if (getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
				String username = getApp().userAccountHandler.getUserName();
				usernameInput.setText(username == null ? "" : username);
			 	usernameInput.setEnabled(false);
			}
			else {
				usernameInput.setText("");
				usernameInput.setEnabled(true);
			}
		}
		finally {
			CLock.getInstance().myUnlock();
		}
		
		// The limits are set again on each resume: 40 characters for the username and
		// maxFeedbackLength (250) for the feedback. LengthFilter truncates input beyond the limit.
		InputFilter[] FilterArrayUsername = new InputFilter[1];
		FilterArrayUsername[0] = new InputFilter.LengthFilter(40);
		usernameInput.setFilters(FilterArrayUsername);
		
		InputFilter[] FilterArrayFeedback = new InputFilter[1];
		FilterArrayFeedback[0] = new InputFilter.LengthFilter(maxFeedbackLength);
		feedbackInput.setFilters(FilterArrayFeedback);

	}

private void updateCounter(int number) {
		
		// Because the filter caps the text at maxFeedbackLength, the difference stays between 0
		// and 250 when number is maxFeedbackLength.
		int diff = number - feedbackInput.getText().toString().length();
		String format = "%d";
		feedbackCounter.setText(String.format(Locale.US, format, diff));
		
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription broadcastReceivers) {

		// Each update broadcast re-reads the sender state, which is how the progress dialog and
		// the result react to a submission.
		broadcastReceivers.subscribe("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE", new IntentDispatcher.IntentHandler() {
			@Override
			public void receive(Intent intent) {
				refreshSubmitState();
			}
		});
	}

		
		/**
		 * Used to store a particular issue type along with its resourceId for displaying in
		 * the dropdown spinner list.
		 */
	public class IssueTypeItem {

		private int labelResId;
		private UserAccount.EIssueType issueType;

		public IssueTypeItem(UserAccount.EIssueType issueType, int labelResId) {
			this.labelResId = labelResId;
			this.issueType = issueType;
		}

		/**
		 * @return the issueType
		 */
		public UserAccount.EIssueType getIssueType() {
			return issueType;
		}

		@Override
		public String toString() {

			// ArrayAdapter shows this string as the row label. The inner class uses the enclosing
			// fragment's resources to resolve it.
			return getBaseResources().getString(labelResId);
		}
	}
	
	private void refreshSubmitState() {
		try {
			// The lock is taken inside the try, so the finally block unlocks even if
			// getFeedbackSender throws.
			CLock.getInstance().myLock();
			AppUserControlListener.FeedbackState state =	getApp().userAccountHandler.getFeedbackSender();
			// Only a state not yet marked processed is acted on, so a repeated broadcast or resume
			// does not repeat the thank-you message or the error dialog.
			if (!state.isProcessed()) {
				
				switch (state.getState()) {
				case Idle :
					dismissProgress();
					break;
				case WaitResponse :
					showProgress();
					break;
				// On success, a thank-you toast is shown and popBackStackToTag is called with this
				// fragment's tag.
				case Submitted :
					dismissProgress();
					getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.FeedbackActivity_ThankYou), Toast.LENGTH_LONG, 0);
					getBaseActivity().popBackStackToTag(this.getFragmentTag());
					
					break;
				// The Retry button resends the current field contents together with the issueTypes
				// entry at the spinner's selected position. The Back button has no listener, so it
				// only closes the dialog.
				case Error:
					dismissProgress();
					getApp().userAccountHandler.showDialog(	getBaseResources().getString(R.string.FeedbackActivity_ProgressTitle),
															getBaseResources().getString(R.string.FeedbackActivity_ProgressError),
		
															new AppUserControlListener.AlertInfo.ButtonInfo(	getBaseResources().getString(R.string.FeedbackActivity_ProgressRetry),
																												new DialogInterface.OnClickListener() {
																													public void onClick(DialogInterface dialog, int id) {
																														CLock.getInstance().myLock();
																														try {
																															getApp().userAccountHandler.sendFeedback(	feedbackInput.getText().toString(),
																																							issueTypes.get(
																																							issueSpinner.getSelectedItemPosition()).getIssueType(),
																																							usernameInput.getText().toString());
																														}
																														finally {
																														    CLock.getInstance().myUnlock();
																														}
																													}
																												}),
	
															new AppUserControlListener.AlertInfo.ButtonInfo(	getBaseResources().getString(	R.string.FeedbackActivity_ProgressBack),
																												null));
					break;
				default:
					break;
				}
				
				// Marks the state processed after every case, the default included.
				state.markProcessed();
			}
		}
		finally {
			CLock.getInstance().myUnlock();
		}
	}

	private void dismissProgress() {
		if ( null != progressDialog) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Clearing the reference makes the next showProgress build a fresh dialog.
			progressDialog = null;
		}
	}

	private void showProgress() {
		if (progressDialog == null) {
			// The dialog is indeterminate and cancelable. Cancelling it resets the feedback sender
			// under the lock, so the form can be submitted again.
			progressDialog = ProgressDialog.show(	getBaseActivity(),
													getBaseResources().getString(R.string.FeedbackActivity_ProgressTitle),
													getBaseResources().getString(R.string.FeedbackActivity_ProgressMessage),
													true, 
													true, 
													new DialogInterface.OnCancelListener() {
															@Override
															public void onCancel(DialogInterface dialog) {
																CLock.getInstance().myLock();
																try {
																	getApp().userAccountHandler.getFeedbackSender().reset();
																}
																finally {
																	CLock.getInstance().myUnlock();
																}
															}
													});
		}
		// A kept dialog may have been hidden, so it is shown again and its message reset on each
		// call.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		progressDialog.setMessage(getBaseResources().getString(R.string.FeedbackActivity_ProgressMessage));
	}
	
	/**
	 * Static so the layout id can be read without an instance. onCreateView inflates it.
	 */
	public static int getLayoutIds() {
		
		return R.layout.fragment_feedback;
	}
}
