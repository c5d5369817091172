// Stand-in of the host server framework: encodes text for URLs and HTML.
package com.adventnet.iam.xss;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class IAMEncoder {

    private IAMEncoder() {
    }

    /**
     * Percent-encodes the text as UTF-8 for use inside a URL path or query; a space becomes %20.
     */
    public static String encodeURL(String text) {
        if (text == null) {
            return null;
        }
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
