/*
 * A Command typed by SensorAddressResponse that exposes one name through a getter.
 */
package app.messages2;

import app.message.Command;

import messages.SensorAddressResponse;

public class NameRequest extends Command<SensorAddressResponse> {
    private String name;

    public String getName() {
        return name;
    }
}
