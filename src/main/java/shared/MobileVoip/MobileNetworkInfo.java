package shared.MobileVoip;

/**
 * Country and operator codes of the SIM and of the mobile network, -1 when unknown.
 */
public interface MobileNetworkInfo {
    int getSimMcc();

    int getSimMnc();

    int getNetworkMcc();

    RoamingState getRoamingState();

    enum RoamingState {
        not_roaming,
        roaming,
        no_mobile_network,
        no_valid_Operator
    }
}
