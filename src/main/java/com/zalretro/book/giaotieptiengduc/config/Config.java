/*
 * Mutable static counts for banners and the minimum and maximum item numbers.
 */
package com.zalretro.book.giaotieptiengduc.config;

public class Config {
    public static int bannerCount = 5;
    public static int maxItems = 10;
    public static int minItems = 8;
}
