/*
 * Moves items from producers to a set number of daemon reader threads, each item paired with a
 * release callback that is handed to the listener; the default onRead just calls it. Readers poll
 * with a 10 ms timeout so they notice shutdown, and the last reader to exit calls onFlush().
 */
package cattura.utils.concurrent.vos;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A bounded queue emptied by reader threads. After shutdown() pushes are released at once, and
 * onFlush() runs once the readers have emptied the queue.
 */
public final class FrameBuffer<T> {
    private static final Logger LOGGER = Logger.getLogger(FrameBuffer.class.getName());

    public interface Listener<T> {
        default void onRead(T item, Consumer<T> release) {
            release.accept(item);
        }

        default void onFlush() {}

        interface Mixin<T> extends Listener<T> {}
    }

    private final AtomicInteger _running;
    private final BlockingQueue<Map.Entry<T, Consumer<T>>> _queue;
    private final Listener<T> _listener;
    private volatile boolean _shutdown;

    public FrameBuffer(int readers, int capacity, Listener<T> listener) {
        _running = new AtomicInteger(readers);
        _queue = new ArrayBlockingQueue<>(capacity);
        _listener = listener;
    }

    public void startup(String name) {
        final int readers = _running.get();
        for(int i = 0; i < readers; i++) {
            final Thread reader = new Thread(this::read, name + " #" + i);
            reader.setDaemon(true);
            reader.start();
        }
    }

    // Blocks while the buffer is full.
    public synchronized void push(T item, Consumer<T> release) {
        // push and shutdown share the lock, so no item is queued after shutdown() returns, and a
        // later item goes straight to its release callback. A push blocked on a full queue holds
        // that lock, so shutdown() waits until readers make room.
        if(_shutdown) release.accept(item);
        else Uninterruptibles.putUninterruptibly(_queue, new AbstractMap.SimpleImmutableEntry<>(item, release));
    }

    public synchronized void shutdown() {
        _shutdown = true;
    }

    private void read() {
        try {
            // The loop ends only once shut down and empty, so items queued before shutdown are
            // still read.
            while(!_shutdown || !_queue.isEmpty()) {
                final Map.Entry<T, Consumer<T>> entry = _queue.poll(10, TimeUnit.MILLISECONDS);
                if(entry == null) continue;
                try {
                    _listener.onRead(entry.getKey(), entry.getValue());
                } catch(RuntimeException exception) {
                    LOGGER.log(Level.WARNING, "Frame buffer reader failed", exception);
                }
            }
        } catch(InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        if(_running.decrementAndGet() == 0) _listener.onFlush();
    }
}
