/*
 * Immutable holder of one stored cloud account: the constructor sets all four values once and the
 * getters only return them, so nothing here changes them after construction.
 */
package app.account;

/**
 * A cloud account as stored on the device: the username (the e-mail address), its password, and
 * the role and user id the backend returned at login.
 */
public class Credentials {
    private final String username;
    private final String password;
    private final String role;
    private final String userId;

    /**
     * Takes the values exactly as given, nulls included; none of them is checked.
     */
    public Credentials(String username, String password, String role, String userId) {
        this.username = username;
        this.password = password;
        this.role = role;
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getRole() {
        return role;
    }

    public String getUserId() {
        return userId;
    }
}
