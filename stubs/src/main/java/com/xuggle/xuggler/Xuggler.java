package com.xuggle.xuggler;

// Stand-in for the media library's loader: the stand-in pictures need no native library.
public final class Xuggler {
    private Xuggler() {}

    public static void load() {}
}
