package com.cattura.share.processor.data_provider.forms;

import com.cattura.share.processor.data_provider.Element;

// Stand-in for the host's form field: a labelled element, required or not.
public final class ElementContainer implements Element {
    private final String label;
    private final Element element;
    private final boolean required;

    public ElementContainer(String label, Element element, boolean required) {
        this.label = label;
        this.element = element;
        this.required = required;
    }
}
