package com.zalsalin.daxservice.geqparser;

import android.util.Xml;

import com.zalsalin.dax.dolbyprovider.base.GeqPresetDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the GEQ presets of a DAX settings file: the presets of its <graphic-equalizer> element,
 * or an empty list where the file has none. The stream is closed.
 */
class DaxSettingsParser {
    static List<GeqPresetDefinition> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && "graphic-equalizer".equals(parser.getName())) {
                    return GeqPresetParser.readGeqPresetList(parser);
                }
            }
            return new ArrayList<>();
        } finally {
            in.close();
        }
    }
}
