package shared.MobileVoip;

/**
 * Told by PhoneDataManager when the phone's contacts have changed.
 */
public interface PhoneDataListener {
    void onPhoneDataChanged();
}
