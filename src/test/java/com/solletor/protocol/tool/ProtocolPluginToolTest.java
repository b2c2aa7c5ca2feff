package com.solletor.protocol.tool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The {@code --protocol-plugin} command line: scaffold then check, and a broken bundle failing with its error.
 */
@ExtendWith(OutputCaptureExtension.class)
class ProtocolPluginToolTest {

    @TempDir
    Path dir;

    @Test
    void scaffoldThenCheckPrintsOk(CapturedOutput output) throws Exception {
        Path folder = dir.resolve("demo");
        assertThat(ProtocolPluginTool.run(new String[] {"--protocol-plugin", "scaffold", folder.toString(), "demo-proto"}))
                .isTrue();
        assertThat(folder.resolve("protocol.yml")).exists();

        ProtocolPluginTool.run(new String[] {"--protocol-plugin", "check", folder.toString()});
        assertThat(output).contains("Protocol demo-proto OK");
    }

    @Test
    void checkOfBrokenBundleFailsWithItsError() throws Exception {
        Path folder = dir.resolve("broken");
        ProtocolPluginTool.scaffold(folder, "broken-proto");
        Files.writeString(folder.resolve("src/main/java/example/Oops.java"), "class Oops { int x = ; }");

        assertThatThrownBy(() -> ProtocolPluginTool.check(folder, null))
                .hasMessageContaining("Oops.java").hasMessageContaining("illegal start of expression");
    }
}
