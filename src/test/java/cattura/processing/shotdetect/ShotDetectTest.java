/*
 * Tests the ShotDetect command line by running its main class in a child JVM on small generated
 * YUV4MPEG2 videos. It counts the images written to the shots folder and checks the exit code and
 * messages when the input is missing or unreadable.
 */
package cattura.processing.shotdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ObjectArrays;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShotDetectTest {
    @Rule
    public final TemporaryFolder _folder = new TemporaryFolder();

    private record Run(int exit, String output) {}

    /** ShotDetect.main ends with System.exit, so it runs in a child JVM. */
    private static Run run(String... arguments) throws Exception {
        // The child uses this JVM's java binary and class path, so it runs the same compiled
        // classes.
        final Process process = new ProcessBuilder(ObjectArrays.concat(new String[] {System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), ShotDetect.class.getName()}, arguments, String.class))
            .redirectErrorStream(true).start();
        // Stderr is merged into stdout and read to the end before waitFor, so a child that prints
        // a lot cannot block on a full pipe.
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    /** Runs ShotDetect on a 10 fps YUV4MPEG2 video of one grey second per luma; gives its shots folder. */
    private File shots(String[] options, int... lumas) throws Exception {
        final File video = _folder.newFile("video.y4m");
        final File output = _folder.newFolder("out");
        try(OutputStream stream = new FileOutputStream(video)) {
            // 32x32 at 10 frames per second, progressive, 4:2:0; each frame is a 32*32-byte luma
            // plane followed by two 16x16 chroma planes, 1536 bytes in all.
            stream.write("YUV4MPEG2 W32 H32 F10:1 Ip C420jpeg\n".getBytes(StandardCharsets.US_ASCII));
            for(int luma : lumas) {
                final byte[] frame = new byte[32 * 32 * 3 / 2];
                // A chroma value of 128 is neutral, so only the luma sets the grey.
                Arrays.fill(frame, (byte) 128);
                Arrays.fill(frame, 0, 32 * 32, (byte) luma);
                for(int i = 0; i < 10; i++) {
                    stream.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
                    stream.write(frame);
                }
            }
        }
        final Run run = run(ObjectArrays.concat(new String[] {"--input=" + video, "--output=" + output}, options, String.class));
        // The child's output becomes the failure message, so a failing run shows what it printed.
        assertEquals(run.output(), 0, run.exit());
        return new File(output, "shots");
    }

    @Test
    public void writesTheFirstImageOfEachScene() throws Exception {
        // Three different greys (16, 128 and 235) give three one-second scenes.
        assertEquals(3, shots(new String[0], 16, 128, 235).list().length);
    }

    @Test
    public void cutsShotsAtTheMaximumDuration() throws Exception {
        // One grey held for three seconds still gives three shots when each shot may last at most
        // 1000 ms.
        assertEquals(3, shots(new String[] {"--maxShotMsDuration=1000"}, 128, 128, 128).list().length);
    }

    @Test
    public void failsWithoutAReadableInput() throws Exception {
        final Run missing = run("--output=" + _folder.getRoot());
        assertNotEquals(0, missing.exit());
        assertTrue(missing.output().contains("Please supply input path"));
        final Run unreadable = run("--input=" + new File(_folder.getRoot(), "none.y4m"), "--output=" + _folder.getRoot());
        assertNotEquals(0, unreadable.exit());
        assertTrue(unreadable.output().contains("cannot read"));
    }
}
