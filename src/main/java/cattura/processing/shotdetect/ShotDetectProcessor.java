/*
 * Detects scene changes in a video stream and emits each one as a metadata packet with a
 * screenshot. Incoming packets that carry a video picture are reference-counted into a frame
 * buffer. The buffer's reader converts each picture to RGB24, compares it with the previous frame
 * through ShotDetect, and finds the screenshot ShotDetect wrote by diffing the shots directory.
 * Accepted changes are appended to a running SceneChange list, written in full to
 * scene_change.json, registered as output and dispatched downstream. onRegister must run before
 * onStart or onPacket can work, because it creates the frame buffer and the output directories.
 * The processor stops itself once every parent that has reported a state is terminated.
 */
package cattura.processing.shotdetect;

import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.processing.resampler.XugglerSafeVideoResamplerCache;
import cattura.utils.concurrent.vos.FrameBuffer;
import cattura.utils.data_structures.RefCounted;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.time.Clock;
import cattura.utils.time.FPS;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.SceneChange;
import com.cattura.share.processor.data_provider.elements.Timestamp;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.cattura.share.processor.event.Dispatcher;
import com.cattura.share.processor.event.Event;
import com.cattura.share.processor.output.ProcessorOutput;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShotDetectProcessor implements Processor<Packets, Packets> {
    private static final String SEGMENTER_PREFIX = "segments@";
    /**
     * Lifecycle state, status and timeouts are delegated to this default implementation; the event
     * handlers only set its state.
     */
    private final Default<Packets, Packets> _processorDelegate = new Default<>();

    @Inject.Logger
    private Logger _logger = Logger.getLogger(ShotDetectProcessor.class.getName());

    @Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Inject.ThreadFactory
    private ThreadFactory _threadFactory = Executors.defaultThreadFactory();

    @Inject.WorkingDirectory
    private File _workingDir;

    @Inject.Clock
    private Clock.Pausable _clock;

    @Inject.Dispatcher
    private Dispatcher _dispatcher;

    @Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler _handler;

    @Inject.ParentProcessors
    private List<Processor> _parents;

    @Inject.Output
    private ProcessorOutput _processorOutput;

    /**
     * Last reported state of each parent that has sent a state event; parents that never reported
     * are absent and so do not hold back termination.
     */
    private final Map<Processor, STATE.TYPE> _parentStates = Maps.newConcurrentMap();

    private final ShotDetect _detector;
    private FrameBuffer<Packets> _frameBuffer;
    private final XugglerSafeVideoResamplerCache _resampler = new XugglerSafeVideoResamplerCache(IPixelFormat.Type.RGB24);

    private File _shotDetectShotsDirectory;

    /**
     * RGB24 copy of the last processed frame; it stays null until the first frame, which is how
     * detect recognizes the first frame and sets up the resampler.
     */
    private IVideoPicture _previousFrame;
    /**
     * Whole-second timestamp of the last accepted change; starting at -1 lets a change at second 0
     * pass the one-per-second check.
     */
    private long _lastTimestampSeconds = -1;
    /**
     * Accumulates every accepted entry, and each JSON dump rewrites all of them.
     */
    private SceneChange _sceneChange = new SceneChange();

    private final ConfigSerializer _serializer = new ConfigSerializer.Default();
    private final String _id;
    private final int _threshold;
    private final FPS.VO.Counter _fpsCounter = new FPS.VO.Counter();
    private int _inputFPS = 0;

    public ShotDetectProcessor(String id, int threshold) {
        _id = id;
        _threshold = threshold;
        // Only first-image and shot drawing are enabled. detect picks up the image a detection
        // writes to the shots directory and fails if none appears.
        _detector = new ShotDetect();
        _detector.setThreshold(threshold);
        _detector.setDrawFirstImage(true);
        _detector.setDrawMiddleImage(false);
        _detector.setDrawLastImage(false);
        _detector.setGenerateAudioXML(false);
        _detector.setGenerateVideoXML(false);
        _detector.setDrawShot(true);
        _detector.setDrawThumb(false);
        _detector.setDrawYuvGraph(false);
        _detector.setDrawHsvGraph(false);
        _detector.setDrawRgbGraph(false);
        _detector.setAlphaId(id);
    }

    @Override
    public String getID() {
        return ShotDetectPlugin.NAME;
    }

    @Override
    public TYPE getType() {
        return TYPE.ADAPT;
    }

    @Override
    public final STATE getState() {
        return _processorDelegate.getState();
    }

    @Override
    public final STATUS getStatus() {
        return _processorDelegate.getStatus();
    }

    @Override
    public String getPluginID() {
        return ShotDetectPlugin.NAME;
    }

    @Override
    public long getFinishTimeout() {
        return _processorDelegate.getFinishTimeout();
    }

    @Override
    public final StringMimeType getOutput(Element.TYPE type) {
        try {
            if(type == Element.TYPE.ASSET || type == Element.TYPE.listOf()) {}
        } catch (Exception exception) {
            // case where type cannot be determined;
        }
        return new VideoFrame().to("");
    }

    @Override
    @Subscribe(event = "start")
    public final void onStart() {
        // Requires onRegister to have run, since the buffer is created there.
        _frameBuffer.startup("ShotDetect frame buffer " + _id);
        _processorDelegate.setState(STATE.TYPE.RUNNING);
    }

    @Override
    @Subscribe(event = "stop")
    public final void onStop() {
        // Returns early when already stopping, since both the stop event and parent termination
        // call this method.
        if(_processorDelegate.getState().isAtLevel(STATE.TYPE.STOPPING)) return;

        _processorDelegate.setState(STATE.TYPE.STOPPING);
        _frameBuffer.shutdown();
    }

    @Override
    @Subscribe(event = "pause")
    public final void onPause() {
        _fpsCounter.pause();
        _processorDelegate.setState(STATE.TYPE.PAUSED);
    }

    @Override
    @Subscribe(event = "resume")
    public final void onResume() {
        _fpsCounter.resume();
        _processorDelegate.setState(STATE.TYPE.RUNNING);
    }

    @Override
    @Subscribe(event = "OUTPUT", type = Packets.class)
    public final void onPacket(Event<Packets> event) {
        // Packets are ignored unless the processor is running, so frames that arrive while paused
        // are lost rather than queued.
        if(_frameBuffer == null || _processorDelegate.getState().getType() != STATE.TYPE.RUNNING) return;

        final Packets input = event.getBody();
        if(!input.has(IVideoPicture.class)) return;

        // The extra reference keeps the packets alive while they are queued; the buffer hands them
        // to Packets::decrement once onRead invokes its callback.
        input.increment();
        _frameBuffer.push(input, Packets::decrement);
    }

    @Override
    @Subscribe(event = "state")
    public final void onParentState(Event<STATE> event) throws Exception {
        // A later state replaces an earlier one for the same parent, so the stop decision uses
        // each parent's latest state.
        _parentStates.put(event.getOrigin(), event.getBody().getType());
        if(areParentsTerminated()) onStop();
    }

    @Override
    public ERROR_ACTION onError(Throwable error) {
        return _processorDelegate.onError(error);
    }

    @Override
    public final void onRegister(File workingDir, Clock systemClock, Collection<Processor> parents) {
        try {
            _processorDelegate.onRegister(workingDir, systemClock, parents);

            _logger.log(Level.INFO, "ShotDetect running with threshold [{0}]", _threshold);
            // The layout is workingDir/shotdetect/<id>/shots. The detector gets the shotdetect
            // root and creates its main directory there, while detect lists the shots
            // subdirectory.
            final File shotDetectOutput = new File(workingDir, "shotdetect");
            _shotDetectShotsDirectory = new File(shotDetectOutput, _id + File.separator + "shots");
            Files.createDirectories(_shotDetectShotsDirectory.toPath());

            _detector.setOutputPath(shotDetectOutput.getAbsolutePath());
            _detector.createMainDirectory();

            _frameBuffer = new FrameBuffer<Packets>(1, 1000, new FrameBuffer.Listener.Mixin<Packets>() {
                @Override
                public void onRead(Packets packets, Consumer<Packets> callback) {
                    // Packets without a video picture pass straight through, and the callback runs
                    // after handling so the reference taken in onPacket is released even when no
                    // change is detected.
                    packets.getPacket(IVideoPicture.class).ifPresent(ShotDetectProcessor.this::handleVideoPicturePacket);
                    callback.accept(packets);
                }

                @Override
                public void onFlush() {
                    // Releases the resampler and the previous frame, then marks the processor
                    // terminated, so a later detect call returns empty instead of touching the
                    // deleted frame.
                    _logger.log(Level.INFO, "ShotDetect processor is shutting down");
                    _resampler.clear();
                    if(_previousFrame != null) _previousFrame.delete();
                    _processorDelegate.setState(STATE.TYPE.TERMINATED);
                }
            });
        } catch(IOException exception) {
            // A failure to create the directories aborts registration, and the message names the
            // target path.
            throw new RuntimeException("Failed to create ShotDetect output directory: " + _shotDetectShotsDirectory, exception);
        }
    }

    private boolean shouldHandle(Packet<IVideoPicture> input) {
        // With no FPS limit (zero or negative), every frame is handled. Otherwise frames are
        // counted per second and dropped once the count exceeds the limit, and the counter
        // restarts when a timestamp of zero arrives.
        if(_inputFPS <= 0) return true;
        if(input.getTimestamp().equals(Duration.ZERO)) {
            _fpsCounter.startInNs(input.getTimestamp().toNanos());
        }
        if(_fpsCounter.getCountPerUnit(TimeUnit.SECONDS) <= _inputFPS) {
            _fpsCounter.increment(1);
            return true;
        }
        return false;
    }

    private void handleVideoPicturePacket(Packet<IVideoPicture> input) {
        if(!shouldHandle(input)) {
            _logger.log(Level.FINER, "Dropping packet at {0} ns because it exceeds internal FPS limit of {1}", new Object[] {input.getTimestamp().toNanos(), _inputFPS});
            return;
        }
        _logger.log(Level.FINER, "Handling packet at {0} ns; incoming FPS count is {1}", new Object[] {input.getTimestamp().toNanos(), _fpsCounter.getCountPerUnit(TimeUnit.SECONDS)});
        final long beforeDetect = System.currentTimeMillis();
        detect(input).ifPresent(sceneChangeEntry -> {
            _logger.log(Level.INFO, "ShotDetect Link transmitting detected scene change {0} (detection took {1} millis)", new Object[] {sceneChangeEntry.to("").getContent(), System.currentTimeMillis() - beforeDetect});
            transmit(input, sceneChangeEntry);
        });
    }

    private Optional<SceneChange.Entry> detect(Packet<IVideoPicture> input) {
        final Collection<File> existingShots;
        final IVideoPicture image = input.getContent();
        // Resampling, comparison and the previous-frame update happen under one lock, and the
        // terminated check inside that lock stops frames from being processed after onFlush.
        synchronized(_resampler) {
            if(_processorDelegate.getState().isAtLevel(STATE.TYPE.TERMINATED)) return Optional.empty();

            // On the first frame only, the resampler is sized to the incoming picture and started.
            if(_previousFrame == null) {
                _resampler.updateSize(image.getWidth(), image.getHeight());
                _resampler.resumeProcessing();
            }
            _resampler.resample(image);
            final IVideoPicture rgbImage = _resampler.getOutputVideoPicture();
            if(rgbImage == null || !rgbImage.isComplete()) {
                _logger.log(Level.WARNING, "Cannot convert packet into RGB24 picture; ignoring!");
                if(rgbImage != null) rgbImage.delete();
                return Optional.empty();
            }
            // Snapshot of the shots directory taken before detection; it is used afterwards to
            // find the file the detection adds.
            existingShots = Arrays.asList(_shotDetectShotsDirectory.isDirectory() ? _shotDetectShotsDirectory.listFiles() : new File[0]);
            final boolean detected;
            if(_previousFrame == null) {
                // The first frame always counts as a change, which gives the stream an opening
                // screenshot, and its RGB copy becomes the reference frame.
                _detector.saveFirstShot(rgbImage);
                detected = true;
                _previousFrame = IVideoPicture.make(rgbImage);
            } else {
                detected = _detector.compareFrame(rgbImage, _previousFrame);
                // Each frame is compared with the frame just before it, not with the first frame
                // of the current shot.
                _previousFrame.copy(rgbImage);
            }
            if(!detected) return Optional.empty();
        }
        // If the detector wrote no new file, the index access fails and is rethrown as a
        // RuntimeException.
        try {
            /* Pick the shot file written by this detection */
            final File shot = _shotDetectShotsDirectory.listFiles(file -> !existingShots.contains(file))[0];
            // Duration.getSeconds rounds down: changes at 12.4 s and 12.9 s both give 12, so the
            // second change is discarded and its shot file deleted.
            final long timestampSeconds = input.getTimestamp().getSeconds();
            if(timestampSeconds <= _lastTimestampSeconds) {
                /* Only one scene change per second is kept; later ones are discarded */
                shot.delete();
                _logger.log(Level.INFO, "Discarding excess scene change at {0}", timestampSeconds);
                return Optional.empty();
            }
            _lastTimestampSeconds = timestampSeconds;

            // The source is the first of the packet's source ids, the timestamp keeps full
            // nanosecond precision here, and the MIME type is probed from the shot file.
            return Optional.of(new SceneChange.Entry().setSourceID(input.getSourceIds().iterator().next())
                .setTimestamp(new Timestamp(input.getTimestamp().toNanos(), TimeUnit.NANOSECONDS))
                .setScreenshot(new Asset(Files.probeContentType(shot.toPath()), shot)));
        } catch(ArrayIndexOutOfBoundsException exception) {
            throw new RuntimeException("Could not find saved slide image", exception);
        } catch(IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    private void transmit(Packet<IVideoPicture> input, SceneChange.Entry change) {
        // The stored entry is rebuilt at whole-second resolution; for example, a change at 12.4 s
        // is recorded at 12 s.
        final String sourceID = input.getSourceIds().iterator().next();
        final SceneChange.Entry entry = new SceneChange.Entry().setPercentDifferent(change.getPercentDifferent())
            .setSourceID(sourceID)
            .setTimestamp(new Timestamp(change.getTimestamp().getTimestamp().toSeconds(), TimeUnit.SECONDS));
        if(change.getScreenshot() != null) {
            entry.setScreenshot((Asset) change.getScreenshot());
        }
        _sceneChange.add(entry);
        try {
            // Each change rewrites the complete JSON dump and re-registers it under segments@
            // followed by the source id.
            _processorOutput.register(SEGMENTER_PREFIX + sourceID, generateJSONDump());
            final RefCounted<Packets> refCounted = Packets.of(input.copy(true), packEntry(entry));
            _dispatcher.send("OUTPUT", refCounted);
            // Releases the reference this method holds once the dispatch has returned.
            refCounted.decrement();
        } catch(IOException exception) {
            // A failed dump or dispatch marks the processor failed and terminated instead of
            // propagating the exception.
            getStatus().setException(exception);
            getStatus().setType(STATUS.TYPE.FAILED);
            getState().setType(STATE.TYPE.TERMINATED);
        }
    }

    private Asset generateJSONDump() throws IOException {
        final Asset jsonFile = getJSONFile();
        // Writes the serialized SceneChange as UTF-8, replacing any earlier content of the file.
        com.google.common.io.Files.write(_serializer.elementToString(_sceneChange).get().getContent(), jsonFile.getFile(), Charsets.UTF_8);
        return jsonFile;
    }

    private Asset getJSONFile() {
        final File file = new File(_workingDir, "scene_change.json");
        return new Asset("application/json", file, "Scene Change");
    }

    private Packet packEntry(SceneChange.Entry change) {
        // Round-tripping through the serializer yields a new entry object, separate from the one
        // kept in _sceneChange.
        final SceneChange.Entry entry = _serializer.elementFromString(_serializer.elementToString(change).get(), SceneChange.Entry.class).get();
        final Asset screenshot = (Asset) entry.getScreenshot();
        // Relative screenshot paths are resolved against the working directory so the packet
        // carries an absolute path.
        if(!screenshot.getFile().isAbsolute()) screenshot.setPath(new File(_workingDir, screenshot.getPath()).getAbsolutePath());
        return Packet.of(Packet.Type.METADATA, entry,
            Duration.of(change.getTimestamp().getTimestamp().toSeconds(), ChronoUnit.SECONDS),
            ImmutableSet.of(change.getSourceID()));
    }

    /**
     * Called only right after a put, so the map is never empty here; it returns true when every
     * parent that has reported is terminated.
     */
    private boolean areParentsTerminated() {
        for(STATE.TYPE state : _parentStates.values()) {
            if(state != STATE.TYPE.TERMINATED) return false;
        }
        return true;
    }
}
