package com.solletor.protocol.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/** SHA-256 hex fingerprints (file-name safe) of relative paths and contents, used as compile cache keys. */
final class ProtocolBundleFingerprint {

  private ProtocolBundleFingerprint() {}

  /** Fingerprints the compile inputs ({@code protocol.yml}, {@code src/}, {@code lib/}); never {@code .compiled/}. */
  static String bundle(Path bundleRoot) throws IOException {
    return hash(bundleRoot, "protocol.yml", "src", "lib");
  }

  /** Fingerprints a compiled generation ({@code classes/}, {@code lib/}). */
  static String output(Path generationDir) throws IOException {
    return hash(generationDir, "classes", "lib");
  }

  private static String hash(Path root, String... entries) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
    for (String entry : entries) {
      if (!Files.exists(root.resolve(entry))) continue;
      List<Path> files;
      try (var walk = Files.walk(root.resolve(entry))) {
        files = walk.filter(Files::isRegularFile).sorted().toList();
      }
      for (Path file : files) {
        String name = root.relativize(file).toString().replace('\\', '/');
        digest.update((name + '\0' + Files.size(file) + '\0').getBytes(StandardCharsets.UTF_8));
        try (InputStream input = Files.newInputStream(file)) {
          input.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), digest));
        }
      }
    }
    return HexFormat.of().formatHex(digest.digest());
  }
}
