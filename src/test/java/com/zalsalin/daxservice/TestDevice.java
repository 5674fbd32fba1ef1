package com.zalsalin.daxservice;

import com.zalsalin.daxservice.dolbyprovider.DolbyProvider;
import com.zalsalin.stubs.ShadowDeviceSpatializer;
import com.zalsalin.stubs.ShadowDolbyEngine;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** Device state that tests set up and clear. */
public final class TestDevice {
    public static final Path VENDOR_DOLBY = Paths.get("/vendor/etc/dolby");

    private TestDevice() {}

    /** Copies a file to /vendor/etc/dolby/ under the given name. */
    public static void putVendorFile(String name, Path source) throws IOException {
        Files.createDirectories(VENDOR_DOLBY);
        Files.copy(source, VENDOR_DOLBY.resolve(name));
    }

    /** Removes the tuning files that the tests put there, and the folders left empty. */
    public static void clearVendorFiles() throws IOException {
        if (Files.isDirectory(VENDOR_DOLBY)) {
            try (Stream<Path> files = Files.list(VENDOR_DOLBY)) {
                files.filter(file -> file.getFileName().toString().startsWith("dax-default"))
                        .forEach(file -> file.toFile().delete());
            }
        }
        for (Path dir = VENDOR_DOLBY; dir.getParent() != null; dir = dir.getParent()) {
            dir.toFile().delete();
        }
    }

    /**
     * A fresh device for each test: the stand-ins' state, and the provider's caches, which static
     * fields keep beyond a test's provider.
     */
    public static void reset() throws ReflectiveOperationException {
        ShadowDolbyEngine.reset();
        ShadowDeviceSpatializer.reset();
        for (String name : new String[] {"sDeviceSupportedProfilesWithIdx", "sGeqPresetsDefinition"}) {
            Field field = DolbyProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
