package cattura.utils.data_structures;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts with one reference; release() runs when the last one is dropped.
 */
public abstract class RefCounted<T> {
    private final AtomicInteger _count = new AtomicInteger(1);

    public void increment() {
        _count.incrementAndGet();
    }

    public void decrement() {
        if(_count.decrementAndGet() == 0) release();
    }

    protected abstract void release();
}
