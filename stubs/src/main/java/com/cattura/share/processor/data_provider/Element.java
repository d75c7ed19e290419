package com.cattura.share.processor.data_provider;

import cattura.utils.parsing.StringMimeType;

import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;

// Stand-in for the host's data element: anything that has a JSON form.
public interface Element {
    enum TYPE {
        VIDEO_FRAME, SCENE_CHANGE_ENTRY, ASSET, LIST;

        public static TYPE listOf() {
            return LIST;
        }
    }

    default StringMimeType to(String format) {
        return new ConfigSerializer.Default().elementToString(this).get();
    }
}
