/*
 * Event of type LOADING_MESSAGE carrying one integer, passed in as increment and read back through
 * getLoadingCount.
 */
package app.messages;

import app.message.Event;

public class LoadingMessage extends Event {
    private int loadingCount;

    public LoadingMessage(int increment) {
        super(EventType.LOADING_MESSAGE);
        this.loadingCount = increment;
    }
	
	public int getLoadingCount() {
		return loadingCount;
	}
}
