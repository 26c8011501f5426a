/*
 * Declares the contract between the account screens and the object that backs them. It extends
 * IUserAccount and IUserAlert and adds calls that show messages and dialogs, run an AccountAction,
 * and read user state, account info and caller IDs. It also nests the small data holders and state
 * enums that those calls pass around. Several enums pair each constant with an int code and
 * convert codes back, each with its own rule for unknown input. The nested classes are plain
 * holders with public fields and no checks.
 */
package solredor.MobileVoip.account;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.DialogInterface;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public interface AppUserControlListener extends IUserAccount, IUserAlert {
    void showMessage(String message, int icon, int color);

    void showMessage(String title, String text, int duration, int gravity);

    /**
     * Takes the same title, message and button pair that AlertInfo bundles; each ButtonInfo
     * carries its own label and its own Android click listener.
     */
    void showDialog(String title, String message,
						   AlertInfo.ButtonInfo pb, AlertInfo.ButtonInfo nb);

	boolean performAction(AccountAction action);

	UserState getUserState();
	UserAccountInfo getAccountInfo();
	String getCallerIdText();
	ArrayList<String> getCallerIds();

	boolean showBuyCredit();

	void refresh();

	IConfigurationStorage.ApplicationType getApplicationType();

	/**
	 * The values passed to performAction to select an operation.
	 */
	enum AccountAction
	{
		LogIn,
		LogOut,
		ManageCallerId,
		BuyCredit,
		ForgotPassword,
		CreateUser,
		SendMessage,
		CallVoip,
		CallBack,
		LocalAccess,
		ViewVOIPContacts,
		SendInvitations,
		ForgotUsername,
		MobileTopUp
	}

	/**
	 * The natural order is by name, ignoring case; brandId, productId and providerId play no part
	 * in compareTo.
	 */
	class ListItem implements Comparable
	{
		public String name;
		public int brandId;
		public int productId;
		public int providerId;

		@Override
		public int compareTo(Object other)
		{
			// The cast throws ClassCastException when other is not a ListItem, so a list sorted by
			// natural order must hold only ListItem objects.
			return compareByLabel((ListItem) other);
		}

		@SuppressWarnings("UnusedDeclaration")
		public int compareByLabel(ListItem other)
		{
			// A null other ranks this item after it; a null name on this item throws
			// NullPointerException.
			if (other == null)
				return 1;
			return name.compareToIgnoreCase(other.name);
		}

		@Override
		public String toString()
		{
			// Returns null when name was never set.
			return name;
		}
	}

	/**
	 * Bundles the arguments of showDialog into one object; the fields stay public and mutable
	 * after construction.
	 */
	class AlertInfo
	{
		public String title;
		public String message;

		public ButtonInfo positiveButton;
		public ButtonInfo negativeButton;

		public AlertInfo(String title, String message, ButtonInfo pb, ButtonInfo nb)
		{
			this.title = title;
			this.message = message;
			positiveButton = pb;
			negativeButton = nb;
		}

		public static class ButtonInfo
		{
			public String label;
			public DialogInterface.OnClickListener listener;

			public ButtonInfo(String label, DialogInterface.OnClickListener listener)
			{
				this.label = label;
				this.listener = listener;
			}
		}
	}

	class AccountInfo
	{
		public String reason;
		public String suggestion;
		public String action;

		/**
		 * The argument order is action, reason, suggestion, which differs from the field order;
		 * the no-arg constructor leaves all three null.
		 */
		public AccountInfo(String action, String reason, String suggestion)
		{
			this.reason = reason;
			this.suggestion = suggestion;
			this.action = action;
		}

		public AccountInfo()
		{
		}
	}

	class BalanceInfo
	{
		/**
		 * Listener declares no methods, so callback only carries an object reference through
		 * BalanceInfo.
		 */
		public Listener callback;
		public String balance;
		public boolean lowBalance;

		/**
		 * balance stays null and lowBalance stays false until the caller sets them.
		 */
		public BalanceInfo(Listener callback)
		{
			this.callback = callback;
		}

		public interface Listener
		{};
	}


	/**
	 * Receives the VerifyHandler whose finished flag, success flag, result, message and method
	 * describe one verification attempt.
	 */
	interface VerificationListener {
		void deliverResult(VerifyHandler handler);
	}

	interface VerifyHandler {
		/**
		 * The codes fall in numeric bands: 0 to 5, 100 to 110, 1000 to 1004 with 1001 unused,
		 * 10000 to 10001, and 100000 to 100001.
		 */
		public static enum VerifyResult {

			rcUnknown(0),
			rcSuccess(1),

			rcSystemError(2),
			rcAlreadyVerified(3),	// Already verified.
			rcNotMobileNumber(4),
			rcThirdPartyError(5),

            rcAccountCliInBlockedPrefixes(100),
            rcAccountCliInBnrFraudBlock(101),
            rcAccountCliInBlockedPRSPrefixes(102),
            rcAccountCliInvalidNumber(103),
            rcAccountCliVelocityExceeded(104),
            rcAccountUsernameVelocityExceeded(105),
            rcAccountLockVelocityExceeded(106),
            rcAccountFraudDetectionByHitList(107),
            rcAccountCliInGmsBlockedPrefixes(108),
            rcAccountCliInvalidByCarrierResult(109),
            rcPhoneVerifyDisabled(110),

			rcNarratorFailedToStartCall(1000),
			rcNarratorConnectedNoCodePlayed(1002),
			rcNarratorNoAnswer(1003),
			rcNarratorBusy(1004),

			rcSmsNotMobileNumber(10000),
			rcSmsFailed(10001),


			rcValidateInvalidCode(100000),		// Invalid phone validation code.
			rcValidateCodeNotFound(100001);		// Phone validation code not found.

			private final int value;

			public int getCode() {
				return value;
			}

			private VerifyResult(int value) {
				this.value = value;
			}

			/**
			 * Maps each declared code back to its constant, and getCode followed by fromCode
			 * returns the same constant for every value. Any other number, for example 1001 or -1,
			 * falls through to rcUnknown, so an unknown code and code 0 give the same result.
			 */
			public static VerifyResult fromCode(int what) {
				switch (what) {
					case 0:
						return rcUnknown;
					case 1:
						return rcSuccess;
					case 1000:
						return rcNarratorFailedToStartCall;
					case 2:
						return rcSystemError;
					case 3:
						return rcAlreadyVerified;
					case 4:
						return rcNotMobileNumber;
					case 5:
						return rcThirdPartyError;
                    case 100: return rcAccountCliInBlockedPrefixes;
					case 101: return rcAccountCliInBnrFraudBlock;
                    case 102: return rcAccountCliInBlockedPRSPrefixes;
					case 103: return rcAccountCliInvalidNumber;
                    case 104: return rcAccountCliVelocityExceeded;
					case 105: return rcAccountUsernameVelocityExceeded;
                    case 106: return rcAccountLockVelocityExceeded;
					case 107: return rcAccountFraudDetectionByHitList;
                    case 108: return rcAccountCliInGmsBlockedPrefixes;
					case 109: return rcAccountCliInvalidByCarrierResult;
                    case 110: return rcPhoneVerifyDisabled;

					case 1002:
						return rcNarratorConnectedNoCodePlayed;
					case 1003:
						return rcNarratorNoAnswer;
					case 1004:
						return rcNarratorBusy;
					case 10000:
						return rcSmsNotMobileNumber;
					case 10001:
						return rcSmsFailed;
					case 100000:
						return rcValidateInvalidCode;
					case 100001:
						return rcValidateCodeNotFound;
				}
				return rcUnknown;
			}
		}

		boolean isFinished();
		boolean hasSucceeded();
		VerifyResult getResult();
		String getMessage();
		VerifyMethod getMethod();

		public static enum VerifyMethod {
			Unspecified(-1),
			Text(0),
			PhoneCall(1),
			Validate(2);

			private final int value;

			public int getValue() {
				return value;
			}

			private VerifyMethod(int value) {
				this.value = value;
			}

			/**
			 * Only 0, 1 and 2 are recognised; every other value, including -1, returns
			 * Unspecified, so getValue and fromValue round-trip for all four constants.
			 */
			public static VerifyMethod fromValue(int eType) {
				switch (eType) {
					case 0:
						return Text;
					case 1:
						return PhoneCall;
					case 2:
						return Validate;
				}
				return Unspecified;
			}
		}
	}

	public interface MessageSink {
		void onAccept();
		void onAcceptText(String msg);
	}

    public interface ProductInfo {
        String getProductId();
    }

    /**
     * The codes equal the declaration order, 0 to 2.
     */
    public static enum ReceiveState {
        Idle(0),
        Receiving(1),
        Received(2);

        private final int value;

        private ReceiveState(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unlike the other code lookups here, an unknown value such as 3 throws
         * InvalidParameterException instead of returning a default.
         */
        public static ReceiveState fromValue(int value) {
            switch (value) {
                case 0: return Idle;
                case 1: return Receiving;
                case 2: return Received;
            }
            throw new InvalidParameterException();
        }
    }

    /**
     * The codes run 0 to 5 in declaration order, and no lookup exists from a code back to a
     * constant.
     */
    public static enum CreationState {
        Idle(0),
        Creating(1),
        Asking_Validate_Code(2),
        Wait_Request_New_Validate_Code_Result(3),
        Validating(4),
        Created(5);

        private final int value;

        private CreationState(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    public static interface BannerHandler {
        public static enum BannerSource {
            ThirdParty,
            WebClient,
            None
        }
    }

    enum UiState {
        LoginScreen,
        FullApp,
        NotifyingInFullApp
    }

    public static interface BillingHandler {
        public static enum Status {
            Idle,
            ResolvingBillingSupported,
            RequestingProductsList,
            SelectProduct,
            InAppBillingNotPossible,
            CheckingProductAllowed,
            RequestingPurchase,
            PurchaseOk,
            PurchaseFailed,
            Error,
            Cancelled
        }

        public Status getState();

        public String getErrorMessage();

        public boolean isBusy();
        public boolean isStateUnchanged();

        public boolean isCancelled();
        public void rememberState();
        public boolean isBillingNotPossible();
    }

    public static interface FeedbackState {
        public enum SubmitState {
            Idle,
            WaitResponse,
            Submitted,
            Error
        }

        public boolean isProcessed();
        public void markProcessed();
        public SubmitState getState();
        public void reset();
    }
}
