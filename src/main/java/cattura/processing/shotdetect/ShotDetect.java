/*
 * Wraps a native shot-detection library behind a Java class whose instance methods mostly forward
 * straight to native code. Loading the class runs Xuggler.load, loads the "shotdetect" native
 * library, sets the loaded flag and calls the native initialize, so this setup is done before any
 * instance exists. Each instance stores a handle from createNativeObject. The native setters
 * configure the detector before process runs, and main shows that order: output flags, threshold,
 * maximum shot duration, input path, output path, then process.
 */
package cattura.processing.shotdetect;

import cattura.utils.natives.NativeLoader;
import cattura.utils.settings.Settings;

import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.Xuggler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JShotDetect
 */
public final class ShotDetect {

    /**
     * Becomes true only after the native library load has succeeded, because a failed load throws
     * first.
     */
    private static boolean _isLoaded = false;
    /**
     * Assigned when each instance is constructed, which can only happen after the static block has
     * loaded the library that createNativeObject needs.
     */
    private final long _filmPointer = createNativeObject();

    static {
        Xuggler.load();
        // getOrRethrow turns a failed load into an exception, so class initialization aborts and
        // neither the flag nor initialize is reached.
        NativeLoader.load("shotdetect", ShotDetect.class).getOrRethrow();
        _isLoaded = true;
        // Called once per class load, after the library is bound, since native methods cannot run
        // before that.
        initialize();
    }

    public static final String NAME = ShotDetect.class.getName();
    private final static Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Calling this forces class initialization, and a load failure throws rather than returning
     * false, so any normal return yields true.
     */
    public static boolean load() {
        return _isLoaded;
    }

    @SuppressWarnings("OverlyLongMethod")
    public static void main(String... $args) {
        ShotDetect shotdetect = new ShotDetect();
        //extraction parameters
        shotdetect.setDrawFirstImage(true);
        shotdetect.setDrawMiddleImage(false);
        shotdetect.setDrawLastImage(false);
        shotdetect.setGenerateAudioXML(false);
        shotdetect.setGenerateVideoXML(false);
        shotdetect.setDrawShot(true);
        shotdetect.setDrawThumb(false);
        shotdetect.setDrawYuvGraph(false);
        shotdetect.setDrawHsvGraph(false);
        shotdetect.setDrawRgbGraph(false);

        // Settings are read from the command-line arguments. Threshold and duration fall back to
        // the native defaults when missing, while input and output are required and throw
        // IllegalArgumentException if absent.
        Settings settings = new Settings.Arguments($args);
        int threshold = settings.getInteger("threshold").orElseGet(
                ShotDetect::getDefaultThreshold
        );
        LOGGER.log(Level.INFO, "Threshold: {0}", threshold);
        shotdetect.setThreshold(threshold);

        int maxShotMsDuration
                = settings.getInteger("maxShotMsDuration").orElseGet(
                        ShotDetect::getDefaultMaxShotMsDuration
                );
        LOGGER.log(Level.INFO, "Max Shot Duration: {0} ms", maxShotMsDuration);
        shotdetect.setMaxShotMsDuration(maxShotMsDuration);

        String inputPath = settings.getString("input").orElseThrow(
                () -> new IllegalArgumentException("Please supply input path")
        );
        LOGGER.log(Level.INFO, "Input: {0}", inputPath);
        shotdetect.setInputPath(inputPath);

        String outputPath = settings.getString("output").orElseThrow(
                () -> new IllegalArgumentException("Please supply output path")
        );
        LOGGER.log(Level.INFO, "Output: {0}", outputPath);
        shotdetect.setOutputPath(outputPath);

        // The int returned by the native process call becomes the JVM exit status.
        System.exit(shotdetect.process());
    }

    /**
     * Hands the native frame pointer to the native side to save the first shot.
     *
     * @param $frame
     */
    public void saveFirstShot(IVideoPicture $frame) {
        // Passes the picture's raw native address from getMyCPtr rather than the Java object.
        saveFirstShotNative($frame.getMyCPtr());
    }

    /**
     * Compares two frames through their native pointers.
     *
     * @param $frame
     * @param $previousFrame
     *
     * @return
     */
    public boolean compareFrame(
            IVideoPicture $frame, IVideoPicture $previousFrame
    ) {
        // The boolean comes entirely from the native comparison of the two raw picture addresses.
        return compareFrameNative($frame.getMyCPtr(), $previousFrame.getMyCPtr());
    }

    public native void setInputPath(String path);

    public native void setOutputPath(String path);

    /**
     * Draw rgb graph.
     *
     * @param draw
     */
    public native void setDrawRgbGraph(boolean draw);

    public native void setDrawHsvGraph(boolean draw);

    public native void setDrawYuvGraph(boolean draw);

    public native void setDrawLastImage(boolean draw);

    public native void setDrawMiddleImage(boolean draw);

    public native void setDrawFirstImage(boolean draw);

    /**
     * draw image of every shot of the film.
     *
     * @param draw
     */
    public native void setDrawShot(boolean draw);

    public native void setDrawThumb(boolean draw);

    /**
     * Generate video XML.
     *
     * @param generate
     */
    public native void setGenerateVideoXML(boolean generate);

    public native void setGenerateAudioXML(boolean generate);

    public native void setThreshold(int threshold);

    public native void setMaxShotMsDuration(int maxShotMsDuration);

    public native void setShowTimecode(boolean showTimecode);

    /**
     * Sets the alpha id.
     *
     * @param alphaId
     */
    public native void setAlphaId(String alphaId);

    /**
     * Sets the title.
     *
     * @param title
     */
    public native void setTitle(String title);

    public native void createMainDirectory();

    /**
     * Runs detection using whatever the setters configured beforehand and returns an int status.
     */
    public native int process();

    /**
     * Sets the year.
     *
     * @param year
     */
    public native void setYear(int year);

    /**
     * main uses this as the fallback when no threshold argument is given.
     */
    public static native int getDefaultThreshold();

    public static native int getDefaultMaxShotMsDuration();

    private native void saveFirstShotNative(long framePointer);

    private native boolean compareFrameNative(
            long framePointer, long previousFramePointer
    );

    private static native long createNativeObject();

    private static native void initialize();
}
