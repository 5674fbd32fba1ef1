/*
 * Integer parsing for the GEQ parser, tolerating whitespace around digits.
 */
package com.zalsalin.daxservice.geqparser;

class ParserUtils {
    static int parseInt(String text) {
        return Integer.parseInt(text.trim());
    }
}
