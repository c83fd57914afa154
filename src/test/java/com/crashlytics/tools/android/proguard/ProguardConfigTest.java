package com.crashlytics.tools.android.proguard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ProguardConfigTest {

    @TempDir
    File dir;

    private File file(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    @Test
    void lastPrintMappingWinsAndCommentsAreDropped() throws Exception {
        File first = file("first.cfg", "-printmapping first.txt\n-keep class a.B\n");
        File second = file("second.cfg", "# -dontobfuscate\n-printmapping out/mapping.txt # where it goes\n");

        ProguardConfig config = new ProguardConfig(Arrays.asList(first, second), "4.7");

        assertTrue(config.isObsfucationEnabled());
        // The path is kept relative, as written in the file, so it equals new
        // File("out/mapping.txt").
        assertEquals(new File("out/mapping.txt"), config.getDeobfuscationFile());
    }

    @Test
    void dontObfuscateInAnyFileOrNoFilesMeansNoObfuscation() throws Exception {
        ProguardConfig config = new ProguardConfig(Arrays.asList(
                file("a.cfg", "-printmapping a.txt\n"), file("b.cfg", "  -dontobfuscate\n")), "4.7");
        assertFalse(config.isObsfucationEnabled());
        assertNull(config.getDeobfuscationFile());

        config.updateConfig(Collections.<File>emptyList());
        assertFalse(config.isObsfucationEnabled());
        assertNull(config.getDeobfuscationFile());
    }

    @Test
    void findsTheConfigFileNamedInProjectProperties() throws Exception {
        // proguard.config holds two colon-separated entries, and the test expects the
        // project-relative one, resolved against the properties file's directory.
        assertEquals(new File(dir, "proguard-project.txt"), ProguardConfig.findProguardConfigFile(file("project.properties",
                "target=android-17\nproguard.config=${sdk.dir}/tools/proguard/proguard-android.txt:proguard-project.txt\n")));
        // A properties file without proguard.config gives null, while a file that does not exist
        // throws FileNotFoundException.
        assertNull(ProguardConfig.findProguardConfigFile(file("other.properties", "target=android-17\n")));
        assertThrows(FileNotFoundException.class,
                () -> ProguardConfig.findProguardConfigFile(new File(dir, "missing.properties")));
    }
}
