/*
 * Holds one provider's name, url and suffix strings plus three integer attributes: code, category
 * and sequence.
 */
package solredor.MobileVoip.providers;

public class VoipProvider {
    private String name;
    private String url;
    private String suffix;
    private int code;
    private int category;
    private int sequence;

    /**
     * Package-private, so only classes in this package can create providers; each value is stored
     * through its public setter, and those setters leave every field changeable after
     * construction.
     */
    VoipProvider(String name, String url, String suffix, int code, int category, int sequence) {
        setName(name);
        setUrl(url);
        setSuffix(suffix);
        setCode(code);
        setCategory(category);
        setSequence(sequence);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public int getCategory() {
        return category;
    }

    public int getSequence() {
        return sequence;
    }
}
