/*
 * Listener type bound to JsonResult, so implementers receive JsonResult events.
 */
package app.json;

import events.Listener;

public interface JsonResultListener extends Listener<JsonResult> {
}
