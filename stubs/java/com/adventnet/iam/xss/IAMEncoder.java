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

    /**
     * Escapes the characters that carry meaning in HTML text and attribute values.
     */
    public static String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&': encoded.append("&amp;"); break;
                case '<': encoded.append("&lt;"); break;
                case '>': encoded.append("&gt;"); break;
                case '"': encoded.append("&quot;"); break;
                case '\'': encoded.append("&#x27;"); break;
                case '/': encoded.append("&#x2F;"); break;
                default: encoded.append(ch);
            }
        }
        return encoded.toString();
    }
}
