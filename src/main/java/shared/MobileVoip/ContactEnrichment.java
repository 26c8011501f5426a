package shared.MobileVoip;

/**
 * Pauses background contact work while a call runs.
 */
public interface ContactEnrichment {
    void block();

    void unblock();
}
