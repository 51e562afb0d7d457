/*
 * A Command typed by StatusResponse that carries one ConfigMap of settings.
 */
package app.messages2;

import app.message.Command;

import config.ConfigMap;

import messages.StatusResponse;

/**
 * The settings map is stored by reference and fixed at construction.
 */
public class SaveSettingsRequest extends Command<StatusResponse> {
    private final ConfigMap settings;

    public SaveSettingsRequest(ConfigMap settings) {
        this.settings = settings;
    }

}
