package com.xuggle.xuggler;

import java.lang.ref.Cleaner;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

// Stand-in for the media library's picture: RGB24 in native memory laid out as int32 width, int32 height, then width*height*3 bytes.
public final class IVideoPicture {
    static final Unsafe UNSAFE;
    static final int HEADER = 8;
    private static final Cleaner CLEANER = Cleaner.create();

    static {
        try {
            final Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        } catch(ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private final int _width;
    private final int _height;
    private final long _address;
    private final Cleaner.Cleanable _memory;
    boolean _complete;

    private IVideoPicture(int width, int height) {
        _width = width;
        _height = height;
        final long address = UNSAFE.allocateMemory(HEADER + size());
        _address = address;
        _memory = CLEANER.register(this, () -> UNSAFE.freeMemory(address));
        UNSAFE.putInt(address, width);
        UNSAFE.putInt(address + 4, height);
    }

    /**
     * The pixel type is ignored and every picture is RGB24, whereas the library allocates by the
     * requested format.
     */
    public static IVideoPicture make(IPixelFormat.Type type, int width, int height) { return new IVideoPicture(width, height); }

    public static IVideoPicture make(IVideoPicture picture) {
        final IVideoPicture copy = new IVideoPicture(picture._width, picture._height);
        copy.copy(picture);
        return copy;
    }

    /**
     * Always returns true, where the library's copy returns false on failure.
     */
    public boolean copy(IVideoPicture picture) {
        UNSAFE.copyMemory(picture._address + HEADER, _address + HEADER, size());
        _complete = picture._complete;
        return true;
    }

    public void put(byte[] source, int sourcePosition, int destinationPosition, int length) {
        UNSAFE.copyMemory(source, Unsafe.ARRAY_BYTE_BASE_OFFSET + sourcePosition, null, _address + HEADER + destinationPosition, length);
        _complete = true;
    }

    public boolean isComplete() { return _complete; }
    public int getWidth() { return _width; }
    public int getHeight() { return _height; }
    public void delete() { _memory.clean(); }
    public long getMyCPtr() { return _address; }
    private long size() { return 3L * _width * _height; }
}
