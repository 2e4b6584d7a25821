/*
 * Immutable holder for a provider's id, display name and privacy policy URL, all plain strings set
 * once in the constructor.
 */
package app.list.adapter;

/**
 * A content provider with its privacy policy page.
 */
public class Provider {
    private final String id;
    private final String name;
    private final String privacyUrl;

    public Provider(String id, String name, String privacyUrl) {
        this.id = id;
        this.name = name;
        this.privacyUrl = privacyUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }
}
