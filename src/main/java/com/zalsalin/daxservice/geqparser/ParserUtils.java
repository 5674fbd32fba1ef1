package com.zalsalin.daxservice.geqparser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ParserUtils {
    static int parseInt(String text) {
        return Integer.parseInt(text.trim());
    }

    /**
     * Skips the element whose start tag is the current event, with all it holds, leaving the
     * parser on its end tag.
     */
    static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, null);
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
