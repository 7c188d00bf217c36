package archive;

import java.io.File;

/**
 * A game's resource archive, res.jar in its app folder.
 */
public class ResourceArchive {
    public final File file;

    public ResourceArchive(File file) {
        this.file = file;
    }
}
