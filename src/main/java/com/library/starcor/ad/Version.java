package com.library.starcor.ad;

/**
 * define STCAd version
 */
public class Version {
    /**
     * STCAd version name
     */
    public static final String NAME = "1.4.3";
    /**
     * STCAd version date
     */
    public static final String DATE = "2019.8.14";
}
