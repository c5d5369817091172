// Stand-in of the host server framework: reads a request body with the request's character set.
package com.me.devicemanagement.framework.webclient.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public class SYMClientUtil {

    private static SYMClientUtil instance;

    private SYMClientUtil() {
    }

    public static synchronized SYMClientUtil getInstance() {
        if (instance == null) {
            instance = new SYMClientUtil();
        }
        return instance;
    }

    /**
     * A reader over the request body decoded with the request's declared character set, UTF-8
     * when none is declared. An open reader passed in is closed first.
     */
    public Reader getProperEncodedReader(HttpServletRequest request, Reader reader) throws IOException {
        if (reader != null) {
            reader.close();
        }
        String encoding = request.getCharacterEncoding();
        Charset charset = StandardCharsets.UTF_8;
        if (encoding != null && Charset.isSupported(encoding)) {
            charset = Charset.forName(encoding);
        }
        return new BufferedReader(new InputStreamReader(request.getInputStream(), charset));
    }
}
