package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import java.util.Optional;

// Stand-in for the host's primitive element: {"value": ...}.
public final class Primitive implements Element {
    private Object value;

    public Optional<Integer> asInt() {
        return value instanceof Number ? Optional.of(((Number) value).intValue()) : Optional.empty();
    }
}
