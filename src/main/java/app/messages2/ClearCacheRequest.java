/*
 * A Command typed by SensorDataResponse that declares no fields of its own.
 */
package app.messages2;

import app.message.Command;

import messages.SensorDataResponse;

public class ClearCacheRequest extends Command<SensorDataResponse> {
}
