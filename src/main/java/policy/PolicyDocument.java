package policy;

/**
 * A policy page PolicyActivity shows, passed in the intent extras under KEY. The pages are served
 * beside the cloud backend.
 */
public enum PolicyDocument {
    TERMS_OF_USE("http://127.0.0.1:8480/policy/terms"),
    PRIVACY_POLICY("http://127.0.0.1:8480/policy/privacy");

    public static final String KEY = "policy.PolicyDocument";
    public static final String EXTRA_POLICY_DOCUMENT = KEY;

    private final String url;

    PolicyDocument(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
