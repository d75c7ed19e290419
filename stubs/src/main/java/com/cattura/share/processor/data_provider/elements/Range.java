package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

// Stand-in for the host's range element.
public final class Range implements Element {
    private final int min;
    private final int max;

    public Range(int min, int max) {
        this.min = min;
        this.max = max;
    }
}
