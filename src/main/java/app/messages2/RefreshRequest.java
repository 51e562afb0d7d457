/*
 * A Command typed by CountNotificationsResponse that declares no fields of its own.
 */
package app.messages2;

import app.message.Command;

import messages.CountNotificationsResponse;

public class RefreshRequest extends Command<CountNotificationsResponse> {
}
