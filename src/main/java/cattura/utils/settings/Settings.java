/*
 * Reads named settings as typed Optionals: Default converts the members of a JSON object through
 * Gson, and Arguments fills that object from command-line arguments.
 */
package cattura.utils.settings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Optional;

public interface Settings {
    <T> Optional<T> getAs(String name, Class<T> type);

    default Optional<Integer> getInteger(String name) {
        return getAs(name, Integer.class);
    }

    default Optional<String> getString(String name) {
        return getAs(name, String.class);
    }

    class Default implements Settings {
        private static final Gson GSON = new Gson();
        protected final JsonObject _values;

        public Default() {
            this(new JsonObject());
        }

        public Default(JsonObject values) {
            _values = values;
        }

        @Override
        public <T> Optional<T> getAs(String name, Class<T> type) {
            try {
                // A missing name, a JSON null or a value Gson cannot convert, such as "abc" as
                // Integer, gives an empty Optional.
                return Optional.ofNullable(GSON.fromJson(_values.get(name), type));
            } catch(RuntimeException exception) {
                return Optional.empty();
            }
        }
    }

    class Arguments extends Default {
        public Arguments(String... arguments) {
            for(String argument : arguments) {
                final int equals = argument.indexOf('=');
                // Only --name=value with a non-empty name is kept, stored as a string; e.g.
                // --fps=2 stores "2", which getInteger still reads as 2, and a repeated name keeps
                // its last value.
                if(argument.startsWith("--") && equals > 2) _values.addProperty(argument.substring(2, equals), argument.substring(equals + 1));
            }
        }
    }
}
