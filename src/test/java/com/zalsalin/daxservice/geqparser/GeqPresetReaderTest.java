/*
 * Tests GeqPresetReader.readGeqPresetsFromDaxSettings, which builds preset definitions from the
 * graphic-equalizer section of a dax-default XML file that TestDevice places among the vendor
 * files. The cases cover a device file's presets and a carrier file, dax-default_<carrier>.xml,
 * that takes precedence once present. They also cover preset attributes the reader skips, and a
 * null result when no file exists. tearDown clears the vendor files so one test's files never
 * reach the next.
 */
package com.zalsalin.daxservice.geqparser;

import static org.junit.Assert.*;

import com.zalsalin.dax.dolbyprovider.base.GeqPresetDefinition;
import com.zalsalin.daxservice.TestDevice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class GeqPresetReaderTest {
    /**
     * A relative path, resolved against the working directory of the test run.
     */
    private static final Path DEVICE_FILE = Paths.get("stubs/dax-default.xml");

    @After
    public void tearDown() throws Exception {
        TestDevice.clearVendorFiles();
    }

    @Test
    public void readsThePresetsOfTheDevicesFile() throws Exception {
        TestDevice.putVendorFile("dax-default.xml", DEVICE_FILE);
        List<GeqPresetDefinition> presets = GeqPresetReader.readGeqPresetsFromDaxSettings();
        // The device file defines two presets; the first, Flat, has id 0, edit gains of 12 and
        // -12, and twenty zero band gains.
        assertEquals(2, presets.size());
        GeqPresetDefinition flat = presets.get(0);
        assertEquals("Flat", flat.getName());
        assertEquals(Integer.valueOf(0), flat.getId());
        assertEquals(Integer.valueOf(12), flat.getMaxGain());
        assertEquals(Integer.valueOf(-12), flat.getMinGain());
        assertEquals(Collections.nCopies(20, 0), flat.getGains());
        assertEquals("Bass", presets.get(1).getName());
    }

    @Test
    public void prefersTheCarriersFileWhereItExists() throws Exception {
        TestDevice.putVendorFile("dax-default.xml", DEVICE_FILE);
        // With carrier "abc" no dax-default_abc.xml exists yet, so the device file's two presets
        // are still read.
        ShadowSystemProperties.override("ro.carrier", "abc");
        assertEquals(2, GeqPresetReader.readGeqPresetsFromDaxSettings().size());

        Path carrierFile = Files.createTempFile("dax-default_abc", ".xml");
        Files.writeString(carrierFile, "<dax-settings><profile id=\"0\"/></dax-settings>");
        TestDevice.putVendorFile("dax-default_abc.xml", carrierFile);
        Files.delete(carrierFile);
        // The carrier file has a profile but no graphic-equalizer section, giving an empty list
        // rather than null, and proving it replaced the device file.
        assertEquals(List.of(), GeqPresetReader.readGeqPresetsFromDaxSettings());
    }

    @Test
    public void anUnknownPresetAttributeIsIgnored() throws Exception {
        Path file = Files.createTempFile("dax-default", ".xml");
        // The lang attribute is unknown to the reader, and the second preset has no gains or
        // bounds; both presets are still returned.
        Files.writeString(file, "<dax-settings><graphic-equalizer>\n"
                + "<geq-preset id=\"5\" lang=\"en\" name=\"Warm\" max_edit_gain=\"9\" min_edit_gain=\"-9\">\n"
                + "<gains><gain>1</gain><gain>2</gain></gains>\n</geq-preset>\n"
                + "<geq-preset id=\"6\" name=\"Cool\"/>\n</graphic-equalizer></dax-settings>");
        TestDevice.putVendorFile("dax-default.xml", file);
        Files.delete(file);
        List<GeqPresetDefinition> presets = GeqPresetReader.readGeqPresetsFromDaxSettings();
        assertEquals(2, presets.size());
        GeqPresetDefinition warm = presets.get(0);
        assertEquals("Warm", warm.getName());
        assertEquals(Integer.valueOf(-9), warm.getMinGain());
        // The gain list takes its length from the file, two here, not a fixed band count.
        assertEquals(List.of(1, 2), warm.getGains());
    }

    @Test
    public void noFileGivesNull() {
        // With no vendor file at all, the result is null, which differs from the empty list of a
        // file without presets.
        assertNull(GeqPresetReader.readGeqPresetsFromDaxSettings());
    }
}
