package com.prideto.redditwallpaper2;

/**
 * Contains and centrally stores some app-wide constants.
 */
public final class Constants {

    /**
     * Each value is the same text as its field name, so code matching on the string sees exactly
     * these keys.
     */
    public static final String UPDATE_SOURCE = "UPDATE_SOURCE";
    public static final String UPDATE_IMGURL = "UPDATE_IMGURL";
    public static final String UPDATE_WPTYPE = "UPDATE_WPTYPE";

    private Constants() {
        // private constructor to prevent instantiation of this utility class
    }
}
