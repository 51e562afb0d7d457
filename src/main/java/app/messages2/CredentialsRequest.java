/*
 * A Command typed by SensorEnabledResponse that holds a username and a password, each read through
 * a getter.
 */
package app.messages2;

import app.message.Command;

import messages.SensorEnabledResponse;

/**
 * No constructor or setter here assigns either field.
 */
public class CredentialsRequest extends Command<SensorEnabledResponse> {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
