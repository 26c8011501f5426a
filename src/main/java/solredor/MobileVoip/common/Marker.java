package solredor.MobileVoip.common;

/**
 * Empty marker interface.
 */
public interface Marker {
}
