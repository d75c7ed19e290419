package com.cattura.share.processor.event;

// Stand-in for the host's event dispatcher, which the host implements.
public interface Dispatcher {
    void send(String event, Object body);
}
