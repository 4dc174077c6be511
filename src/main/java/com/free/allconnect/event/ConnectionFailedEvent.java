package com.free.allconnect.event;

/**
 * Posted on the EventBus when every protocol of a connect attempt failed.
 */
public class ConnectionFailedEvent {
}
