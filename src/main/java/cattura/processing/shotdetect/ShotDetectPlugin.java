/*
 * Registers the shot-detection processor as a plugin and builds ShotDetectProcessor instances from
 * option strings. The framework calls init to load the native detector, then verify and make for
 * each requested processor. make parses the options into settings and resolves an id and a
 * threshold before constructing the processor. getOptions advertises the single threshold option,
 * and getDefaultMinimumImageDifference supplies the fallback threshold from the plugin's own
 * settings.
 */
package cattura.processing.shotdetect;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Primitive;
import com.cattura.share.processor.data_provider.elements.Range;
import com.cattura.share.processor.data_provider.forms.ElementContainer;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

import org.apache.commons.codec.digest.DigestUtils;

@PluginImplementation
@Processor.Factory.AlsoKnownAs({
    "com.cattura.plugins.video.analysis.shotdetect.ShotDetectPlugin",
    "com.cattura.plugins.video.analysis.scene_change.SceneChangePlugin"
})
public class ShotDetectPlugin extends Processor.Factory.Default {
    public final static String NAME = ShotDetectPlugin.class.getName();
    public final static Processor.TYPE PLUGIN_TYPE = Processor.TYPE.ADAPT;
    public final static Logger LOGGER = Logger.getLogger(NAME);

    // Holds the option key shared by getOptions and the plugin settings lookup; make reads the
    // same key as a literal string.
    private final static class SettingNames {
        public static final String THRESHOLD = "threshold";

        private SettingNames() {
            throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
        }
    }

    // Fallback threshold, used only when neither the options nor the plugin settings provide one.
    private final static class Defaults {
        public static final int THRESHOLD = 20;
    
        private Defaults() {
            throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
        }
    }

    final ConfigSerializer _serializer;

    @Processor.Factory.Inject.Settings
    final Settings _settings;

    public ShotDetectPlugin() {
        super(NAME, PLUGIN_TYPE);
        _serializer = new ConfigSerializer.Default();
        _settings = new Settings.Default();
    }

    @Override
    @Init
    public boolean init() {
        boolean available = true;
        // Any Error thrown while loading the native library is caught and turned into a false
        // result, so the plugin reports itself unavailable instead of propagating the error.
        try {
            ShotDetect.load();
        } catch(Error error) {
            LOGGER.log(Level.WARNING, "Failed to load Scene Change native library! Scene Change Plugin will be unavailable.", error);
            available = false;
        }
        return available;
    }

    @Override
    public boolean verify(StringMimeType options) {
        if(options == null || !options.isValid()) return false;
        return true;
    }

    @Override
    public Processor make(StringMimeType options, String... strings) {
        // Null or invalid options produce the framework's INVALID processor rather than an
        // exception.
        if(!verify(options)) return Processor.Factory.Option.INVALID.make(options);
        final Settings settings = _serializer.<Settings>mapFromString(options).get();

        // Without an id, the MD5 hex of a random number is used, so processors built without ids
        // get distinct output directories.
        final String id = settings.getString("id").orElseGet(() -> DigestUtils.md5Hex(String.valueOf(Math.random())));
        // The threshold is resolved in order: a Primitive converted to int, then a plain Integer,
        // then the plugin settings, then 20. For example, options and plugin settings that both
        // lack a threshold yield 20.
        final int threshold = settings.getAs("threshold", Primitive.class).flatMap(Primitive::asInt)
            .orElseGet(() -> settings.getAs("threshold", Integer.class).orElseGet(this::getDefaultMinimumImageDifference));
        return new ShotDetectProcessor(id, threshold);
    }

    @Override
    public List<Element.TYPE> getInputInterests() {
        return ImmutableList.of(Element.TYPE.VIDEO_FRAME);
    }

    @Override
    public List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(Element.TYPE.SCENE_CHANGE_ENTRY);
    }

    @Override
    public ListenableFuture<StringMimeType> getOptions(StringMimeType... strings) {
        // Describes the threshold option as a container bounded by the range 0 to 100.
        return Futures.immediateFuture(_serializer.mapToString(ImmutableMap.of(
            SettingNames.THRESHOLD,
            new ElementContainer("Threshold", new Range(0, 100), true)
        )).get());
    }

    public int getDefaultMinimumImageDifference() {
        return _settings.getInteger(SettingNames.THRESHOLD).orElse(Defaults.THRESHOLD);
    }

    @Override
    @Shutdown
    public final void onShutdown() {}
}
