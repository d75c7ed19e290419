package com.cattura.share.processor.data_provider.parsing;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.cattura.share.processor.data_provider.Element;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Optional;

// Stand-in for the host's serializer: maps and elements to and from application/json, on Gson.
public interface ConfigSerializer {
    <T> Optional<T> mapFromString(StringMimeType map);

    Optional<StringMimeType> mapToString(Map<String, ?> map);

    Optional<StringMimeType> elementToString(Element element);

    <T extends Element> Optional<T> elementFromString(StringMimeType element, Class<T> type);

    final class Default implements ConfigSerializer {
        private static final Gson GSON = new Gson();

        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<T> mapFromString(StringMimeType map) {
            try {
                return Optional.of((T) new Settings.Default(JsonParser.parseString(map.getContent()).getAsJsonObject()));
            } catch(RuntimeException exception) {
                return Optional.empty();
            }
        }

        @Override
        public Optional<StringMimeType> mapToString(Map<String, ?> map) { return json(map); }

        @Override
        public Optional<StringMimeType> elementToString(Element element) { return json(element); }

        @Override
        public <T extends Element> Optional<T> elementFromString(StringMimeType element, Class<T> type) {
            return Optional.ofNullable(GSON.fromJson(element.getContent(), type));
        }

        private static Optional<StringMimeType> json(Object value) { return Optional.of(new StringMimeType("application/json", GSON.toJson(value))); }
    }
}
