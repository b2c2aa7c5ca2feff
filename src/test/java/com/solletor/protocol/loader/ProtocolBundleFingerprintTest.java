package com.solletor.protocol.loader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.assertj.core.api.Assertions.assertThat;

class ProtocolBundleFingerprintTest {

  @Test
  void bundleChangesWithSourcesOnlyAndIsFileNameSafe(@TempDir Path bundle) throws Exception {
    Files.writeString(bundle.resolve("protocol.yml"), "apiVersion: 4");
    Files.createDirectories(bundle.resolve("src/example"));
    Files.writeString(bundle.resolve("src/example/A.java"), "class A {}");
    String first = ProtocolBundleFingerprint.bundle(bundle);

    Files.createDirectories(bundle.resolve(".compiled/gen/classes"));
    Files.writeString(bundle.resolve(".compiled/gen/classes/A.class"), "x");
    assertThat(ProtocolBundleFingerprint.bundle(bundle)).isEqualTo(first).matches("[0-9a-f]{64}");

    Files.writeString(bundle.resolve("src/example/A.java"), "class A { int x; }");
    assertThat(ProtocolBundleFingerprint.bundle(bundle)).isNotEqualTo(first);
  }

  @Test
  void outputChangesWithCompiledClasses(@TempDir Path generation) throws Exception {
    Files.createDirectories(generation.resolve("classes"));
    Files.writeString(generation.resolve("classes/A.class"), "1");
    String first = ProtocolBundleFingerprint.output(generation);

    assertThat(ProtocolBundleFingerprint.output(generation)).isEqualTo(first);
    Files.writeString(generation.resolve("classes/A.class"), "2");
    assertThat(ProtocolBundleFingerprint.output(generation)).isNotEqualTo(first);
  }
}
