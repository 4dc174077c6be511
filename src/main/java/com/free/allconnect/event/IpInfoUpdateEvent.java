package com.free.allconnect.event;

/**
 * Posted on the EventBus when new IP info has been stored.
 */
public class IpInfoUpdateEvent {
}
