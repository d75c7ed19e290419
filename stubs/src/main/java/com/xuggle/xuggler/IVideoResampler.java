package com.xuggle.xuggler;

// Stand-in for the media library's resampler: scales RGB24 pictures by nearest neighbour.
public final class IVideoResampler {
    public static IVideoResampler make(int outputWidth, int outputHeight, IPixelFormat.Type outputType, int inputWidth, int inputHeight, IPixelFormat.Type inputType) {
        return new IVideoResampler();
    }

    /**
     * Always returns 0, where the library returns a negative number on error.
     */
    public int resample(IVideoPicture output, IVideoPicture input) {
        final int width = output.getWidth();
        final int height = output.getHeight();
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                final long pixel = (long) (y * input.getHeight() / height) * input.getWidth() + x * input.getWidth() / width;
                IVideoPicture.UNSAFE.copyMemory(input.getMyCPtr() + IVideoPicture.HEADER + 3 * pixel, output.getMyCPtr() + IVideoPicture.HEADER + 3L * (y * width + x), 3);
            }
        }
        output._complete = input.isComplete();
        return 0;
    }
}
