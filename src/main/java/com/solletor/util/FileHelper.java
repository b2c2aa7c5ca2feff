package com.solletor.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileHelper {

    private FileHelper() {
    }

    /** Creates the folder and its parents; IOException if it cannot be created or is a file. */
    public static void ensureDirectoryExists(String path) throws IOException {
        Files.createDirectories(Path.of(path));
    }
}
