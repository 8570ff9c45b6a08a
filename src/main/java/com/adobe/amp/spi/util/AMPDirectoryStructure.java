/*
 * Works out, once at class load, the installation's fixed directory layout from the "apim.home"
 * system property, and returns each path with or without a trailing separator on request. The
 * static initializer first makes the home path end in a separator and then builds every other path
 * by concatenation, so a home of "/opt/amp" gives a conf path of "/opt/amp/conf/" and a templates
 * path of "/opt/amp/conf/templates/". All getters go through withSeparator, so callers get the
 * form they ask for whatever each field holds.
 */
package com.adobe.amp.spi.util;

import java.io.File;

public class AMPDirectoryStructure {

    private static final String BUNDLES_DIR = "bundles";
    private static final String WWWROOT = "wwwroot";
    private static final String REDIS_DIR = "redis";
    private static final String DATABASE_DIR = "database";
    private static final String LIB_DIR = "lib";
    private static final String CONF_DIR = "conf";
    private static final String TEMPLATES = "templates";

    private static String ampHome;
    private static String conf;
    private static String lib;
    private static String db;
    private static String redisDb;
    private static String webRoot;
    private static String bundles;
    private static String templates;

    static {
        // If the property is unset, getProperty returns null and the endsWith call throws, so
        // class initialization fails.
        ampHome = System.getProperty("apim.home");
        if (!ampHome.endsWith(File.separator)) {
            ampHome += File.separator;
        }
        conf = ampHome + CONF_DIR + File.separator;
        lib = ampHome + LIB_DIR + File.separator;
        db = ampHome + DATABASE_DIR + File.separator;
        // Built from the database path rather than the home path, so it nests as
        // "/opt/amp/database/redis/".
        redisDb = db + REDIS_DIR + File.separator;
        webRoot = ampHome + WWWROOT + File.separator;
        // Unlike the other paths this one has no trailing separator, giving
        // "/opt/amp/lib/bundles"; withSeparator evens this out.
        bundles = lib + BUNDLES_DIR;
        templates = conf + TEMPLATES + File.separator;
    }

    public static String getHome(boolean needLastSeparator) {
        return withSeparator(ampHome, needLastSeparator);
    }

    public static String getConf(boolean needLastSeparator) {
        return withSeparator(conf, needLastSeparator);
    }

    public static String getLib(boolean needLastSeparator) {
        return withSeparator(lib, needLastSeparator);
    }

    public static String getRedisDB(boolean needLastSeparator) {
        return withSeparator(redisDb, needLastSeparator);
    }

    public static String getWebRoot(boolean needLastSeparator) {
        return withSeparator(webRoot, needLastSeparator);
    }

    public static String getBundles(boolean needLastSeparator) {
        return withSeparator(bundles, needLastSeparator);
    }

    public static String getTemplates(boolean needLastSeparator) {
        return withSeparator(templates, needLastSeparator);
    }

    private static String withSeparator(String path, boolean needLastSeparator) {
        boolean hasSeparator = path.endsWith(File.separator);
        if (needLastSeparator) {
            return hasSeparator ? path : path + File.separator;
        }
        // Only one trailing separator is removed, so getConf(false) yields "/opt/amp/conf".
        return hasSeparator ? path.substring(0, path.length() - File.separator.length()) : path;
    }
}
