/*
 * Drives ShotDetectPlugin through PluginStart, either feeding PNG frames from a folder or sending
 * 16x12 solid-colour images directly. It checks the dispatched scene changes, the option schema
 * and interests, how the threshold is chosen, pausing, parent handling, and the exit status when
 * the JSON output cannot be written.
 */
package cattura.processing.shotdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cattura.packet.Packets;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.event.Event;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.SceneChange;
import com.google.common.collect.ObjectArrays;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShotDetectPluginTest {
    @Rule
    public final TemporaryFolder _folder = new TemporaryFolder();

    private static BufferedImage image(int rgb) {
        final int[] pixels = new int[16 * 12];
        Arrays.fill(pixels, rgb);
        final BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 16, 12, pixels, 0, 16);
        return image;
    }

    /**
     * Starts the plug-in with the required --plugin, --config and --work arguments plus any extra
     * --name=value settings, and sends no frames.
     */
    private static PluginStart start(File work, String config, String... settings) throws Exception {
        return new PluginStart(new Settings.Arguments(ObjectArrays.concat(new String[] {"--plugin=" + ShotDetectPlugin.NAME, "--config=" + config, "--work=" + work}, settings, String.class)));
    }

    private static void sendState(PluginStart start, Processor parent) throws Exception {
        // Reports parent's current state to the processor as a parent-state event.
        start._processor.onParentState(new Event<>(parent, parent.getState()));
    }

    @Test
    public void offersARequiredThresholdFrom0To100() throws Exception {
        final ShotDetectPlugin plugin = new ShotDetectPlugin();
        // The schema is compared as an exact JSON string, so key order and spacing matter.
        assertEquals("{\"threshold\":{\"label\":\"Threshold\",\"element\":{\"min\":0,\"max\":100},\"required\":true}}", plugin.getOptions().get().getContent());
        assertEquals(List.of(Element.TYPE.VIDEO_FRAME), plugin.getInputInterests());
        assertEquals(List.of(Element.TYPE.SCENE_CHANGE_ENTRY), plugin.getOutputInterests());
    }

    @Test
    public void anInvalidConfigGivesTheInvalidProcessor() {
        // A null config and a JSON mime type with empty content both give a processor whose status
        // is FAILED rather than an exception.
        assertEquals(Processor.STATUS.TYPE.FAILED, new ShotDetectPlugin().make(null).getStatus().getType());
        assertEquals(Processor.STATUS.TYPE.FAILED, new ShotDetectPlugin().make(new StringMimeType("application/json", "")).getStatus().getType());
    }

    @Test
    public void keepsTheFirstSceneChangeOfEachSecondUnderAnAlias() throws Exception {
        final File frames = _folder.newFolder("frames");
        final File work = _folder.newFolder("work");
        // At 2 fps the frames land at 0, 0.5, 1, 1.5, 2 and 2.5 s, and the colour changes at 1,
        // 1.5 and 2.5 s. Together with the first frame, keeping one change per whole second drops
        // 1.5 s and leaves seconds 0, 1 and 2, since 2.5 s truncates to 2.
        final int[] colours = {0xff0000, 0xff0000, 0x0000ff, 0x00ff00, 0x00ff00, 0xffffff};
        for(int i = 0; i < colours.length; i++) ImageIO.write(image(colours[i]), "png", new File(frames, i + ".png"));
        // The plug-in is named here by an alias instead of ShotDetectPlugin.NAME, so PluginStart
        // has to accept AlsoKnownAs names.
        final PluginStart start = PluginStart.feed(new Settings.Arguments("--plugin=com.cattura.plugins.video.analysis.scene_change.SceneChangePlugin",
            "--config={\"id\":\"scenes\"}", "--frames=" + frames, "--fps=2", "--work=" + work));
        assertEquals(0, start.finish());

        assertEquals(List.of(0L, 1L, 2L), start._changes.stream().map(change -> change.getTimestamp().getTimestamp().getSeconds()).toList());
        final String json = Files.readString(new File(work, "scene_change.json").toPath());
        assertEquals(3, JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("entries").size());
        for(SceneChange.Entry change : start._changes) assertTrue(((Asset) change.getScreenshot()).getFile().isFile());
        assertEquals(3, new File(work, "shotdetect/scenes/shots").list().length);
    }

    /**
     * Counts the changes two frames one second apart produce; the first frame counts as one here,
     * so 1 means the effective threshold held back the second frame and 2 means it did not.
     */
    private int changes(String config, String... settings) throws Exception {
        final PluginStart start = start(_folder.newFolder(), config, settings);
        start.send(image(0x000000), Duration.ZERO);
        start.send(image(0x404040), Duration.ofSeconds(1)); // 25% different
        start.finish();
        return start._changes.size();
    }

    @Test
    public void takesTheThresholdFromTheConfigThenThePluginThenTheDefault() throws Exception {
        // A config threshold of 30 wins over --threshold=10 in both its object and bare-number
        // forms, --threshold=30 applies when the config has none, and with neither the default
        // lets both frames count.
        assertEquals(1, changes("{\"threshold\":{\"value\":30}}", "--threshold=10"));
        assertEquals(1, changes("{\"threshold\":30}", "--threshold=10"));
        assertEquals(1, changes("{}", "--threshold=30"));
        assertEquals(2, changes("{}"));
    }

    @Test
    public void ignoresFramesWhilePausedAndStopsOnceEveryParentTerminated() throws Exception {
        final PluginStart start = start(_folder.newFolder(), "{}");
        start.send(image(0xff0000), Duration.ZERO);
        start._processor.onPause();
        // Sent while paused, so it is dropped; the red frame after resume matches the first one
        // and adds nothing, leaving one change.
        start.send(image(0x0000ff), Duration.ofSeconds(1));
        start._processor.onResume();
        start.send(image(0xff0000), Duration.ofSeconds(2));

        final Processor.Default<Packets, Packets> other = new Processor.Default<>();
        other.setState(Processor.STATE.TYPE.RUNNING);
        sendState(start, other);
        start._source.setState(Processor.STATE.TYPE.TERMINATED);
        sendState(start, start._source);
        // Terminating one of two parents is not enough: the processor stays RUNNING until the
        // other parent terminates too.
        assertEquals(Processor.STATE.TYPE.RUNNING, start._processor.getState().getType());
        other.setState(Processor.STATE.TYPE.TERMINATED);
        sendState(start, other);
        assertEquals(0, start.finish());
        assertEquals(1, start._changes.size());
    }

    @Test
    public void aFailedJsonWriteFailsTheProcessor() throws Exception {
        final File work = _folder.newFolder();
        // A directory in place of scene_change.json makes the JSON write fail, which has to give
        // exit status 1 and no dispatched changes.
        assertTrue(new File(work, "scene_change.json").mkdir());
        final PluginStart start = start(work, "{}");
        start.send(image(0xff0000), Duration.ZERO);
        assertEquals(1, start.finish());
        assertTrue(start._changes.isEmpty());
    }
}
