// Stand-in of the host server framework: request helpers for the security checks.
package com.me.devicemanagement.framework.server.util;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    private SecurityUtil() {
    }

    // The request path with "." and ".." segments resolved and repeated slashes collapsed.
    public static String getNormalizedRequestURI(HttpServletRequest request) {
        String uri = request.getRequestURI();
        if (uri == null) {
            return null;
        }
        try {
            return URI.create(uri.replaceAll("/{2,}", "/")).normalize().getPath();
        } catch (IllegalArgumentException e) {
            return uri;
        }
    }
}
