/*
 * Reads the integer children of a gains element into a list in document order, leaving the parser
 * on the closing gains tag.
 */
package com.zalsalin.daxservice.geqparser;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class GainsParser {
    static List<Integer> readGains(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "gains");
        Log.d("GainsParser", "readGains");
        List<Integer> listGains = new ArrayList<>();

        while(parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Steps onto the child's text and then onto its end tag, so the loop's next() moves
            // past the child. For example <g>3</g><g>-2</g> yields [3, -2]. Child tag names are
            // not checked.
            parser.next();
            listGains.add(ParserUtils.parseInt(parser.getText()));
            parser.next();
        }
        return listGains;
    }
}
