package com.xuggle.xuggler;

// Stand-in for the media library's pixel formats: only RGB24 is used.
public final class IPixelFormat {
    private IPixelFormat() {}

    public enum Type { RGB24 }
}
