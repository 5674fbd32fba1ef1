/*
 * Locates the vendor audio settings XML and parses it into GEQ preset definitions. It returns null
 * when no file exists or when reading or parsing fails.
 */
package com.zalsalin.daxservice.geqparser;

import android.os.SystemProperties;
import android.util.Log;

import com.zalsalin.dax.dolbyprovider.base.GeqPresetDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class GeqPresetReader {
    public static List<GeqPresetDefinition> readGeqPresetsFromDaxSettings() {
            String TAG = "GeqPresetReader";

            // A carrier-specific file is preferred when ro.carrier holds a real name. For example,
            // carrier "abc" selects dax-default_abc.xml if it exists, and otherwise falls back to
            // the generic dax-default.xml.
            String carrier = SystemProperties.get("ro.carrier", "unknown");
            File file = null;
            if (carrier != null && !"unknown".equals(carrier) && !"".equals(carrier)) {
                file = new File("/vendor/etc/dolby/dax-default_" + carrier + ".xml");
                if (!file.exists()) {
                    file = new File("/vendor/etc/dolby/dax-default.xml");
                } else {
                    Log.d(TAG, "readGeqPresetsFromDaxSettings, use carrier file: " + file.getAbsolutePath());
                }
            } else {
                file = new File("/vendor/etc/dolby/dax-default.xml");
            }

            if (file.exists()) {
                Log.d(TAG, "readGeqPresetsFromDaxSettings, trying to read: " + file.getAbsolutePath());

                try {
                    FileInputStream istream = new FileInputStream(file);
                    // Parsing is done by DaxSettingsParser. XML and I/O errors are logged and fall
                    // through to the null return, so callers must handle null as well as whatever
                    // list parse() yields.
                    return DaxSettingsParser.parse(istream);
                } catch (XmlPullParserException e) {
                    Log.e(TAG, "readGeqPresetsFromDaxSettings, XML parsing", e);
                } catch (IOException e) {
                    Log.e(TAG, "readGeqPresetsFromDaxSettings, IO exception", e);
                }
            } else {
                Log.d(TAG, "readGeqPresetsFromDaxSettings, file not found: " + file.getAbsolutePath());
            }

            return null;
    }
}
