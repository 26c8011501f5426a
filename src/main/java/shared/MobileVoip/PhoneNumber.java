package shared.MobileVoip;

/**
 * A phone number as the SMS store keeps it. Two numbers are equal when their digits and plus
 * signs are, so "+31 20-1234" equals "+31201234".
 */
public class PhoneNumber {
    private final String number;
    private final String normalized;

    public PhoneNumber(String number) {
        this.number = number;
        this.normalized = number == null ? "" : number.replaceAll("[^0-9+]", "");
    }

    public String getNumber() {
        return number;
    }

    public boolean isEmpty() {
        return number == null || number.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PhoneNumber && normalized.equals(((PhoneNumber) other).normalized);
    }

    @Override
    public int hashCode() {
        return normalized.hashCode();
    }

    @Override
    public String toString() {
        return number;
    }
}
