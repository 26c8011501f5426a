/*
 * Hosts the steps of a caller-ID verification wizard as child fragments inside one container. It
 * holds the number, prefix, number type, verify method and current state, which the steps use
 * through its getters and setters. Saved state or arguments restore these in onCreate, and
 * onViewCreated opens the step that matches the state. Every step replaces the previous one and is
 * pushed onto the child back stack, which onBackPressed pops. addPhoneNumber appends the chosen
 * number to the account's list and saves the list under the global lock.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import solredor.MobileVoip.account.AppUserControlListener.VerifyHandler;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.callerid.verify.CallerIdInfoFragment;
import solredor.MobileVoip.ui.fragments.callerid.verify.VerificationTypeSelectionFragment;
import solredor.MobileVoip.ui.fragments.callerid.verify.VerifyCodeFragment;
import solredor.VoipJumper.R;

import java.util.List;

public class VerificationWizardFragment extends BaseFragment {
    private FrameLayout wizardContainer;

    private UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.Unspecified;
    private String phoneNumber = null;
    private String phonePrefix = "";
    private VerifyHandler.VerifyMethod verificationType = VerifyHandler.VerifyMethod.Unspecified;
    /**
     * Only onCreate sets this, from saved state or arguments; it decides which step onViewCreated
     * opens first.
     */
    private VerificationState verificationState = VerificationState.unknown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the arguments bundle supplies the wizard state, which is read with the
        // same keys that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            // Each missing key falls back to the Unspecified or unknown default.
            verificationState = VerificationState.valueOf(savedInstanceState.getInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.unknown.getValue()));
            phoneNumber = savedInstanceState.getString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
            phoneNumberType = UserAccount.PhoneNumberType.parse(savedInstanceState.getInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", UserAccount.PhoneNumberType.Unspecified.getId()));
            verificationType = VerifyHandler.VerifyMethod.fromValue(savedInstanceState.getInt("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", VerifyHandler.VerifyMethod.Unspecified.getValue()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        wizardContainer = (FrameLayout) view.findViewById(R.id.verification_wizard);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A step opens only when the child back stack is empty, so steps already restored after
        // re-creation are not added twice. Any other state, such as unknown, opens no step.
        if (getChildFragmentManager().getBackStackEntryCount() < 1) {
            switch (verificationState) {
                case addCallerId:
                    showAddCallerId();
                    break;
                case verificationSelectMethod:
                    showSelectMethod();
                    break;
                case verificationEnterCode:
                    showEnterCode();
                    break;
            }
        }
    }

    public void showAddCallerId() {
        showAddCallerId(false);
    }

    /**
     * quickAccess is passed on to setAutoFill. The check skips the step if no view has been
     * created yet.
     */
    public void showAddCallerId(boolean quickAccess) {
        if (wizardContainer != null) {
            CallerIdInfoFragment fragment = new CallerIdInfoFragment();
            fragment.setAutoFill(quickAccess);

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.verification_wizard, fragment, fragment.getClass().getName());
            // Pushing every step onto the back stack is what lets onBackPressed go back one step.
            fragmentTransaction.addToBackStack(fragment.getTag());
            fragmentTransaction.commit();
        }
    }

    /**
     * Unlike showAddCallerId, this method and showEnterCode do not check wizardContainer.
     */
    public void showSelectMethod() {
        // select the type of verification to do
        VerificationTypeSelectionFragment fragment = new VerificationTypeSelectionFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.verification_wizard, fragment, fragment.getClass().getName());
        fragmentTransaction.addToBackStack(fragment.getTag());
        fragmentTransaction.commit();
    }

    public void showEnterCode() {
        // enter a verification code to verify to number
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.verification_wizard, fragment, fragment.getClass().getName());
        fragmentTransaction.addToBackStack(fragment.getTag());
        fragmentTransaction.commit();
    }


    public void setPhoneNumberType(UserAccount.PhoneNumberType phoneNumberType) {
        this.phoneNumberType = phoneNumberType;
    }

    public UserAccount.PhoneNumberType getPhoneNumberType() {
        return phoneNumberType;
    }


    /**
     * The prefix is stored apart from the number so that selectPhoneNumber can strip it from
     * stored numbers before matching.
     */
    public void setPhoneNumber(String phoneNumber, String prefix) {
        this.phoneNumber = phoneNumber;
        this.phonePrefix = prefix;
    }

    /**
     * Acts only when a VerificationTypeSelectionFragment is among the child fragments; the first
     * one found receives the updated number.
     */
    public void selectPhoneNumber(UserAccount.PhoneNumberInfo info) {
        VerificationTypeSelectionFragment fragment = null;

        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        if (fragmentList != null) {
            for (Fragment f : fragmentList) {
                if (f instanceof VerificationTypeSelectionFragment) {
                    fragment = (VerificationTypeSelectionFragment) f;
                    break;
                }
            }
        }

        if (fragment != null) {
            for (UserAccount.PhoneVerifyInfo item : info.phoneVerifyInfoList) {
                int prefixLength = this.phonePrefix.length();
                // Example: prefix "+1" and stored "+1555" give "555". If phoneNumber is "0555", it
                // contains that part and becomes "+1555". The first match wins, and phoneNumber
                // must not be null.
                if (item.phoneInfo.phoneNr.startsWith(this.phonePrefix)) {
                    String primaryDiff = item.phoneInfo.phoneNr.substring(prefixLength);
                    if (this.phoneNumber.contains(primaryDiff)) {
                        // store the complete number, not just the edited part
                        this.phoneNumber = item.phoneInfo.phoneNr;

                        fragment.showPhoneNumber(this.phoneNumber); // let the form display the new number
                        break;
                    }
                }
            }
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }


    public void setVerificationType(VerifyHandler.VerifyMethod verificationType) {
        this.verificationType = verificationType;
    }

    public VerifyHandler.VerifyMethod getVerificationType() {
        return verificationType;
    }

    /**
     * Pops only while more than one step is stacked, so the first step always remains. Otherwise
     * it returns false and leaves back handling to the host. An exception is logged and counts as
     * not handled.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        try {
            if (getChildFragmentManager().getBackStackEntryCount() > 1) {
                getChildFragmentManager().popBackStack();
                handled = true;
            }
        } catch(Exception e) {
            Log2.logDebug("VERIFY","onBackPressed() Failed -> error: " + e.getMessage());
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports this detail as visible to the host; onDestroy reports false before super runs.
        m_onDetailChangeListener.onDetailChanged(true, this);
    }

    @Override
    public void onDestroy() {
        m_onDetailChangeListener.onDetailChanged(false, this);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones onCreate reads back.
        outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", verificationState.getValue());
        outState.putString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneNumber);
        outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype",phoneNumberType.getId());
        outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype",verificationType.getValue());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The host must implement OnDetailChangeListener, otherwise attaching throws
        // ClassCastException.
        if (activity instanceof BaseFragment.OnDetailChangeListener) {
            m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement " + this.getClass().getName() + ".OnDetailChangeListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_onDetailChangeListener = null;
    }

    /**
     * Builds an array one longer than the account's current list, copies the existing entries in
     * order and puts the new number last. With two stored numbers, indexes 0 and 1 are copied and
     * index 2 holds the new number.
     */
    public void addPhoneNumber() {
        CLock.getInstance().myLock();

        TraceScope.begin();
        try {
            UserAccount.PhoneNumberInfo numbers = getApp().userAccountHandler.getPhoneNumberInfo();
            int count = numbers.phoneVerifyInfoList.size() + 1;
            UserAccount.PhoneInfo list[] = new UserAccount.PhoneInfo[count];
            for (int index = 0; index < list.length; ++index) {
                if (index == (list.length - 1)) {
                    UserAccount.PhoneInfo item = new UserAccount.PhoneInfo(this.phoneNumberType, this.phoneNumber);
                    list[index] = item;
                } else {
                    list[index] = numbers.phoneVerifyInfoList.get(index).phoneInfo;
                }
            }

            // list[0] always exists because count is at least 1.
            Log2.logInfo("PHONENUMBERS", "[VerificationWizardDetailFragment::addPhoneNumber] call -> getApp().userAccountHandler.SetPhoneNumbers()[" + list.length + "], number[0]: " + list[0].phoneNr);
            // The whole combined array is handed over in one call, so the account receives old and
            // new numbers together.
            getApp().userAccountHandler.setPhoneNumbers(list, false);
        } finally {
            // The trace scope closes before the lock is released, the reverse of the order in
            // which they were opened.
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_verification_wizard;
    }
}
