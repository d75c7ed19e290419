/*
 * Holds one piece of content with its type tag, timestamp and source-id set in final fields, and
 * is built only through the static of().
 */
package cattura.packet;

import com.xuggle.xuggler.IVideoPicture;

import java.time.Duration;
import java.util.Set;

public final class Packet<T> {
    public enum Type { VIDEO, METADATA }

    private final Type _type;
    private final T _content;
    private final Duration _timestamp;
    private final Set<String> _sourceIds;

    private Packet(Type type, T content, Duration timestamp, Set<String> sourceIds) {
        _type = type;
        _content = content;
        _timestamp = timestamp;
        _sourceIds = sourceIds;
    }

    public static <T> Packet<T> of(Type type, T content, Duration timestamp, Set<String> sourceIds) { return new Packet<>(type, content, timestamp, sourceIds); }
    public T getContent() { return _content; }
    public Duration getTimestamp() { return _timestamp; }
    public Set<String> getSourceIds() { return _sourceIds; }

    /** A deep copy holds its own copy of the picture. */
    @SuppressWarnings("unchecked")
    public Packet<T> copy(boolean deep) {
        final boolean picture = deep && _content instanceof IVideoPicture;
        // Any other content, along with the timestamp and the source-id set, is passed by
        // reference, so the copy and this packet share those objects.
        return of(_type, picture ? (T) IVideoPicture.make((IVideoPicture) _content) : _content, _timestamp, _sourceIds);
    }
}
