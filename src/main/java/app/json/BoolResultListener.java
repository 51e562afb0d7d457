/*
 * Listener type bound to BoolResult, so implementers receive BoolResult events.
 */
package app.json;

import events.Listener;

public interface BoolResultListener extends Listener<BoolResult> {
}
