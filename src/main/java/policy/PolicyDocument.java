/*
 * Each constant keeps the resource id of its page's address, and getUrl turns that id into text
 * through the given Context, so the address itself never travels in the extra.
 */
package policy;

import android.content.Context;

import misarex.com.machremote.R;

/**
 * A policy page PolicyActivity shows, passed in the intent extras under KEY. The pages are served
 * beside the cloud backend; their addresses are string resources.
 */
public enum PolicyDocument {
    TERMS_OF_USE(R.string.terms_of_use_url),
    PRIVACY_POLICY(R.string.privacy_policy_url);

    public static final String KEY = "policy.PolicyDocument";
    /**
     * Both names hold the same string, so an extra put under one is read under the other.
     */
    public static final String EXTRA_POLICY_DOCUMENT = KEY;

    private final int url;

    PolicyDocument(int url) {
        this.url = url;
    }

    public String getUrl(Context context) {
        return context.getString(url);
    }
}
