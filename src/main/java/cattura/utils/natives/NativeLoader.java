/*
 * Loads a native library bundled as a class-path resource and keeps any failure instead of
 * throwing it, so a caller can load once and report the error later through getOrRethrow().
 */
package cattura.utils.natives;

import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class NativeLoader {
    private final Throwable _failure;

    private NativeLoader(Throwable failure) {
        _failure = failure;
    }

    /**
     * Copies the library from the root of owner's class path to a temporary file and loads it.
     */
    public static NativeLoader load(String name, Class<?> owner) {
        final String library = System.mapLibraryName(name);
        try(InputStream input = owner.getResourceAsStream("/" + library)) {
            if(input == null) throw new UnsatisfiedLinkError("No " + library + " on the class path");
            // System.load needs a file path, so the resource is first copied to a temporary file
            // that is deleted when the JVM exits.
            final File file = File.createTempFile(name, library);
            file.deleteOnExit();
            Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(file.getPath());
            return new NativeLoader(null);
        } catch(IOException | Error failure) {
            return new NativeLoader(failure);
        }
    }

    public void getOrRethrow() {
        if(_failure == null) return;
        // Unchecked exceptions and errors are rethrown as they are; a checked IOException is
        // wrapped in IllegalStateException.
        Throwables.throwIfUnchecked(_failure);
        throw new IllegalStateException(_failure);
    }
}
