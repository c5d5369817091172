// Stand-in of the host server framework: formats message texts from the module's dlp-messages.properties.
package com.adventnet.i18n;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class I18N {

    private static final Logger LOGGER = Logger.getLogger(I18N.class.getName());
    private static final String MESSAGES_RESOURCE = "dlp-messages.properties";
    private static Properties messages;

    private I18N() {
    }

    /**
     * Formats the text of key with MessageFormat; an unknown key returns the key itself.
     */
    public static String getMsg(String key, Object... args) {
        if (key == null) {
            return null;
        }
        String text = getMessages().getProperty(key);
        if (text == null) {
            return key;
        }
        try {
            // With no arguments the pattern still goes through MessageFormat, so '' becomes '
            // and placeholders like {0} stay as they are.
            return new MessageFormat(text).format(args == null ? new Object[0] : args);
        } catch (IllegalArgumentException ex) {
            LOGGER.log(Level.WARNING, "Malformed message text for key {0}", key);
            return text;
        }
    }

    private static synchronized Properties getMessages() {
        if (messages == null) {
            Properties props = new Properties();
            try (InputStream in = I18N.class.getClassLoader().getResourceAsStream(MESSAGES_RESOURCE)) {
                if (in != null) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } else {
                    LOGGER.log(Level.WARNING, "{0} not found on the classpath", MESSAGES_RESOURCE);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while loading " + MESSAGES_RESOURCE, ex);
            }
            messages = props;
        }
        return messages;
    }
}
