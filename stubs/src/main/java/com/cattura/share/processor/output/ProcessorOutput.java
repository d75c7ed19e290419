package com.cattura.share.processor.output;

import com.cattura.share.processor.data_provider.Element;

// Stand-in for the host's output registry, which the host implements.
public interface ProcessorOutput {
    void register(String name, Element output);
}
