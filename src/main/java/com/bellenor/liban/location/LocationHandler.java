package com.bellenor.liban.location;

/**
 * Location requests made on behalf of a listener, which is asked about each location event of a
 * request and answers with a code.
 */
public class LocationHandler {

    public interface ILocationTask {
    }

    public interface LocationHandlerListener {
        int onGetLocationEvent(ILocationTask task, int locationEvent);
    }

    private final LocationHandlerListener listener;

    public LocationHandler(LocationHandlerListener listener) {
        this.listener = listener;
    }
}
