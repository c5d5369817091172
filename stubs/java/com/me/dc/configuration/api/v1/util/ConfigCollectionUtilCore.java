// Stand-in of the host server framework: reads the API version from vendor media types such as application/policyDetails.v1+json.
package com.me.dc.configuration.api.v1.util;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;

public class ConfigCollectionUtilCore {

    private static ConfigCollectionUtilCore configCollectionUtilCore = null;

    private ConfigCollectionUtilCore() {
    }

    public static ConfigCollectionUtilCore getInstance() {
        if (configCollectionUtilCore == null) {
            configCollectionUtilCore = new ConfigCollectionUtilCore();
        }
        return configCollectionUtilCore;
    }

    public String getMimeVersionFromContentType(ContainerRequestContext requestContext) {
        return versionOf(requestContext.getHeaderString(HttpHeaders.CONTENT_TYPE));
    }

    public String getMimeVersionFromAccept(ContainerRequestContext requestContext) {
        return versionOf(requestContext.getHeaderString(HttpHeaders.ACCEPT));
    }

    /** "application/policyDetails.v1+json" gives "v1"; no version gives "v1". */
    private String versionOf(String mediaType) {
        if (mediaType != null) {
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\.(v\\d+)\\+").matcher(mediaType);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "v1";
    }
}
