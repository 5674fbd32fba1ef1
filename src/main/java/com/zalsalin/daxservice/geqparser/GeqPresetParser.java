/*
 * Turns a graphic-equalizer XML element into a list of preset definitions. readGeqPresetList walks
 * the container's children and hands each start tag to readGeqPreset. readGeqPreset collects the
 * preset's attributes and passes its gains element to GainsParser. Both methods return with the
 * parser on the element's end tag, which lets the caller's next() loop carry on from there.
 */
package com.zalsalin.daxservice.geqparser;

import android.util.Log;

import com.zalsalin.dax.dolbyprovider.base.GeqPresetDefinition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class GeqPresetParser {
    static List<GeqPresetDefinition> readGeqPresetList(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "graphic-equalizer");
        Log.d("GeqPresetParser", "readGeqPresetList");
        List<GeqPresetDefinition> listGeqPresetDef = new ArrayList<>();

        while(parser.next() != XmlPullParser.END_TAG) {
            // Whitespace text between presets is skipped. Any child start tag is treated as a
            // preset, and one not named geq-preset makes require() throw.
            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            Log.i("GeqPresetParser", "readGeqPresetList entity name=" + parser.getName() + " has " + parser.getAttributeCount() + " attrs");
            listGeqPresetDef.add(readGeqPreset(parser));
        }
        return listGeqPresetDef;
    }

    private static GeqPresetDefinition readGeqPreset(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "geq-preset");
        String nameAttr = null;
        Integer idAttr = null;

        Integer maxEditGain = null;
        Integer minEditGain = null;

        List<Integer> gains = null;

        // A do-while is used because the parser already sits on the preset's start tag, and its
        // attributes must be read before advancing.
        do {
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if(tagName.equals("geq-preset")) {
                    // Attribute order doesn't matter. A repeated name keeps the last value, and a
                    // missing one leaves its field null, which is passed as is to the definition.
                    for(int i = 0; i < parser.getAttributeCount(); ++i) {
                        String attrName = parser.getAttributeName(i);
                        String attrValue = parser.getAttributeValue(i);

                        switch(attrName) {
                            case "id":
                                idAttr = ParserUtils.parseInt(attrValue);
                                break;
                            case "name":
                                nameAttr = attrValue;
                                break;
                            case "max_edit_gain":
                                maxEditGain = ParserUtils.parseInt(attrValue);
                                break;
                            case "min_edit_gain":
                                minEditGain = ParserUtils.parseInt(attrValue);
                                break;
                            default:
                                // other attributes are ignored
                                break;
                        }
                    }
                } else if(tagName.equals("gains")) {
                    // The loop ends on the first end tag that next() reaches at this level, so a
                    // preset is expected to hold only the gains element. readGains stops on
                    // </gains>, so the following next() can reach the preset's end tag.
                    gains = GainsParser.readGains(parser);
                }
            }
        } while(parser.next() != XmlPullParser.END_TAG);

        return new GeqPresetDefinition(nameAttr,
                idAttr,
                maxEditGain,
                minEditGain,
                gains);
    }
}
