// Stands in for the app's back end (see BackendServer): reads the Keyczar key set the app ships
// (src/main/assets/keys: "meta" and one file per key version) from the file system, so the
// server decrypts what the app encrypts with the same org.keyczar.Crypter.
package backend;

import org.keyczar.KeyczarReader;
import org.keyczar.exceptions.KeyczarException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileKeyczarReader implements KeyczarReader {
    private final Path directory;

    public FileKeyczarReader(Path directory) {
        this.directory = directory;
    }

    @Override
    public String getMetadata() throws KeyczarException {
        return read("meta");
    }

    @Override
    public String getKey(int version) throws KeyczarException {
        return read(String.valueOf(version));
    }

    private String read(String name) throws KeyczarException {
        try {
            return new String(Files.readAllBytes(directory.resolve(name)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KeyczarException("Couldn't read " + directory.resolve(name), e);
        }
    }
}
