package solredor.MobileVoip.enums;

/**
 * Which list EventListDetailFragment shows. m_iValue equals the ordinal, because the fragment
 * reads it back as an index into values().
 */
public enum EventListType {
    Unknown(0),
    StateChanges(1),
    Events(2);

    public final int m_iValue;

    EventListType(int value) {
        this.m_iValue = value;
    }
}
