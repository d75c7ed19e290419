/*
 * Bundles packets into one reference-counted unit that callers query by content class; when the
 * count inherited from RefCounted reaches zero, release() deletes every IVideoPicture in the
 * bundle.
 */
package cattura.packet;

import cattura.utils.data_structures.RefCounted;

import com.google.common.collect.ImmutableList;
import com.xuggle.xuggler.IVideoPicture;

import java.util.List;
import java.util.Optional;

/** Packets that travel together; dropping the last reference deletes their pictures. */
public final class Packets extends RefCounted<Packets> {
    private final List<Packet<?>> _packets;

    private Packets(List<Packet<?>> packets) {
        _packets = packets;
    }

    public static Packets of(Packet<?>... packets) {
        return new Packets(ImmutableList.copyOf(packets));
    }

    public boolean has(Class<?> type) {
        return getPacket(type).isPresent();
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<Packet<T>> getPacket(Class<T> type) {
        // Returns the first packet whose content is an instance of type, so a later packet with
        // the same content class is never found; null content matches no class.
        return _packets.stream().filter(packet -> type.isInstance(packet.getContent())).map(packet -> (Packet<T>) packet).findFirst();
    }

    @Override
    protected void release() {
        for(Packet<?> packet : _packets) {
            if(packet.getContent() instanceof IVideoPicture) ((IVideoPicture) packet.getContent()).delete();
        }
    }
}
