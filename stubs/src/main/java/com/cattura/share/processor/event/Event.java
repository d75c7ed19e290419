package com.cattura.share.processor.event;

import com.cattura.share.processor.Processor;

// Stand-in for the host's event: a body sent by an origin processor.
public final class Event<T> {
    private final Processor _origin;
    private final T _body;

    public Event(Processor origin, T body) {
        _origin = origin;
        _body = body;
    }

    public Processor getOrigin() { return _origin; }
    public T getBody() { return _body; }
}
