package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

// Stand-in for the host's timestamp element.
public final class Timestamp implements Element {
    private final long nanos;

    public Timestamp(long time, TimeUnit unit) { nanos = unit.toNanos(time); }
    public Duration getTimestamp() { return Duration.ofNanos(nanos); }
}
