/*
 * Converts RGB24 pictures to one target format at the size set by updateSize(), keeping the
 * resampler between calls. Every method synchronizes on the instance, but the picture from
 * getOutputVideoPicture() is deleted by the next resample() or clear(), so callers must be done
 * with it before then.
 */
package cattura.processing.resampler;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;

/**
 * Resamples into a new picture of one format and size; nothing before resumeProcessing() or after
 * clear().
 */
public final class XugglerSafeVideoResamplerCache {
    private final IPixelFormat.Type _type;
    private int _width;
    private int _height;
    private boolean _processing;
    private IVideoResampler _resampler;
    private int _inputWidth;
    private int _inputHeight;
    private IVideoPicture _output;

    public XugglerSafeVideoResamplerCache(IPixelFormat.Type type) {
        _type = type;
    }

    public synchronized void updateSize(int width, int height) {
        _width = width;
        _height = height;
        // Dropping the resampler makes the next resample() build one for the new size; the current
        // output picture is left as it is.
        _resampler = null;
    }

    public synchronized void resumeProcessing() {
        _processing = true;
    }

    public synchronized void resample(IVideoPicture input) {
        if(!_processing) return;
        // The resampler is rebuilt when absent or when the input size changes, e.g. 640x480 after
        // 320x240; the input format is fixed to RGB24.
        if(_resampler == null || input.getWidth() != _inputWidth || input.getHeight() != _inputHeight) {
            _inputWidth = input.getWidth();
            _inputHeight = input.getHeight();
            _resampler = IVideoResampler.make(_width, _height, _type, _inputWidth, _inputHeight, IPixelFormat.Type.RGB24);
        }
        if(_output != null) _output.delete();
        _output = IVideoPicture.make(_type, _width, _height);
        _resampler.resample(_output, input);
    }

    public synchronized IVideoPicture getOutputVideoPicture() {
        return _output;
    }

    public synchronized void clear() {
        _processing = false;
        _resampler = null;
        if(_output != null) _output.delete();
        _output = null;
    }
}
