package app.json;

import app.listener.Listener;

/**
 * Listener fixed to JsonResult payloads, so implementers need no type argument.
 */
public interface JsonResultListener extends Listener<JsonResult> {
}
