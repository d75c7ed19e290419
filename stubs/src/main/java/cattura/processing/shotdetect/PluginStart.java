package cattura.processing.shotdetect;

import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.elements.SceneChange;
import com.cattura.share.processor.event.Dispatcher;
import com.cattura.share.processor.event.Event;
import com.cattura.share.processor.output.ProcessorOutput;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

// Stand-in for the processing host: starts the plug-in named --plugin and feeds it the images of --frames as video frames.
public final class PluginStart {
    final Processor.Factory.Default _factory = new ShotDetectPlugin();
    final Processor.Default<Packets, Packets> _source = new Processor.Default<>();
    final List<SceneChange.Entry> _changes = new CopyOnWriteArrayList<>();
    final Processor<Packets, Packets> _processor;

    PluginStart(Settings settings) throws Exception {
        final String name = required(settings, "plugin");
        if(!name.equals(_factory.getName()) && !Arrays.asList(_factory.getClass().getAnnotation(Processor.Factory.AlsoKnownAs.class).value()).contains(name)) throw new IllegalArgumentException("No plug-in is named " + name);
        inject(_factory, Processor.Factory.Inject.Settings.class, settings);
        if(!_factory.init()) throw new IllegalStateException("Plug-in " + name + " is unavailable");
        System.out.println("Options: " + _factory.getOptions().get().getContent());
        _processor = _factory.make(new StringMimeType("application/json", required(settings, "config")));
        if(_processor.getStatus().getType() == Processor.STATUS.TYPE.FAILED) throw new IllegalArgumentException("No processor: " + _processor.getStatus().getException().getMessage());
        final File work = new File(required(settings, "work")).getAbsoluteFile();
        inject(_processor, Processor.Inject.WorkingDirectory.class, work);
        inject(_processor, Processor.Inject.Dispatcher.class, (Dispatcher) this::dispatch);
        inject(_processor, Processor.Inject.Output.class, (ProcessorOutput) (output, element) -> System.out.println("Registered " + output + ": " + element.to("").getContent()));
        _processor.onRegister(work, null, ImmutableList.of(_source));
        _processor.onStart();
    }

    public static void main(String... arguments) throws Exception {
        try {
            System.exit(feed(new Settings.Arguments(arguments)).finish());
        } catch(IllegalArgumentException | IllegalStateException exception) {
            System.err.println(exception.getMessage());
            System.exit(1);
        }
    }

    /** Sends each image of the frames folder, by name, at i/fps seconds. */
    static PluginStart feed(Settings settings) throws Exception {
        final PluginStart start = new PluginStart(settings);
        final File[] frames = new File(required(settings, "frames")).listFiles();
        final int fps = Integer.parseInt(required(settings, "fps"));
        Arrays.sort(frames);
        for(int i = 0; i < frames.length; i++) {
            final BufferedImage image = ImageIO.read(frames[i]);
            if(image != null) start.send(image, Duration.ofNanos(i * 1_000_000_000L / fps));
        }
        return start;
    }

    void send(BufferedImage image, Duration timestamp) {
        final int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        final byte[] rgb = new byte[3 * pixels.length];
        for(int i = 0; i < pixels.length; i++) {
            rgb[3 * i] = (byte) (pixels[i] >> 16);
            rgb[3 * i + 1] = (byte) (pixels[i] >> 8);
            rgb[3 * i + 2] = (byte) pixels[i];
        }
        final IVideoPicture picture = IVideoPicture.make(IPixelFormat.Type.RGB24, image.getWidth(), image.getHeight());
        picture.put(rgb, 0, 0, rgb.length);
        final Packets packets = Packets.of(Packet.of(Packet.Type.VIDEO, picture, timestamp, ImmutableSet.of(_source.getID())));
        _processor.onPacket(new Event<>(_source, packets));
        packets.decrement();
    }

    int finish() throws Exception {
        _source.setState(Processor.STATE.TYPE.TERMINATED);
        _processor.onParentState(new Event<>(_source, _source.getState()));
        while(!_processor.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED)) Thread.sleep(10);
        _factory.onShutdown();
        return _processor.getStatus().getType() == Processor.STATUS.TYPE.OK ? 0 : 1;
    }

    private void dispatch(String event, Object body) {
        ((Packets) body).getPacket(SceneChange.Entry.class).ifPresent(packet -> {
            _changes.add(packet.getContent());
            System.out.println(event + ": " + packet.getContent().to("").getContent());
        });
    }

    private static String required(Settings settings, String name) {
        return settings.getString(name).orElseThrow(() -> new IllegalArgumentException("Please supply --" + name));
    }

    private static void inject(Object target, Class<? extends Annotation> annotation, Object value) throws IllegalAccessException {
        for(Field field : target.getClass().getDeclaredFields()) {
            if(!field.isAnnotationPresent(annotation)) continue;
            field.setAccessible(true);
            field.set(target, value);
        }
    }
}
