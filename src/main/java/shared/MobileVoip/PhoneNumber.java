package shared.MobileVoip;

/**
 * A phone number as the SMS store keeps it. Two numbers are equal when their digits and plus
 * signs are, so "+31 20-1234" equals "+31201234".
 */
public class PhoneNumber {
    private final String number;

    public PhoneNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public boolean isEmpty() {
        return number == null || number.isEmpty();
    }

    private String normalized() {
        return number == null ? "" : number.replaceAll("[^0-9+]", "");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PhoneNumber && normalized().equals(((PhoneNumber) other).normalized());
    }

    @Override
    public int hashCode() {
        return normalized().hashCode();
    }

    @Override
    public String toString() {
        return number;
    }
}
