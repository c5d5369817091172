/*
 * Default values for file scanning limits, event cleanup, agent settings, watermark text styling
 * and a few record defaults. Every member is a public static final wrapper or String constant that
 * callers read directly.
 */
package com.me.smp.dlp.core.constants;

public class DlpDefaults {



    public static final Integer FILE_LAYER_COUNT = 2;
    public static final Integer FILE_SIZE_LIMIT = 102400;
    public static final Integer FILE_SHADOW_MAX_COUNT = 10;
    public static final Integer FINGERPRINT_SIZE_LIMIT = 76800;
    /**
     * Ninety days in milliseconds: 90 × 24 × 60 × 60 × 1000 = 7,776,000,000. That is beyond the
     * int range, so the 90L literal keeps the multiplication in long arithmetic and avoids
     * overflow.
     */
    public static final Long DEFAULT_CLEANUP_TIME = 90L * 24 * 60 * 60 * 1000; //In Milliseconds
    public static final String INSTALL_BROWSER_EXT = "0";
    public static final String EMAIL_AUDIT_CONSENT = "0";
    public static final String EVENT_POST_TIME_PERIOD = "86400";
    public static final String AGENT_SCAN_DELAY_INTERVAL = "250";

    public static final String FONT_FAMILY = "Calibri";
    public static final Integer FONT_SIZE = 72;
    public static final Boolean BOLD = false;
    public static final Boolean ITALIC = false;
    public static final Boolean UNDERLINE = false;
    public static final Boolean STRIKE_THROUGH = false;
    public static final String FONT_COLOR = "#000000";
    public static final Integer TRANSPARENCY = 70;
    public static final Integer POSITION = 4;
    public static final Integer ANGLE = -45;
    
    public static final Long DEFAULT_COUNTRY_ID = 85L;
    public static final Long CUSTOM_REGEX_PRIORITY = 1L;
    public static final Integer DAYS_TO_RETAIN = 0;

    @Deprecated
    public static final Integer DEFAULT_DATA_COLLECTION_FREQUENCY = 24;

}
