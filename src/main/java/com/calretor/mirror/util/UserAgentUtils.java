/*
 * Builds one parser when the class is loaded, from the data shipped inside uasparser, and every
 * call parses with that shared instance.
 */
package com.calretor.mirror.util;

import cz.mallat.uasparser.OnlineUpdater;
import cz.mallat.uasparser.UASparser;
import cz.mallat.uasparser.UserAgentInfo;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Parses User-Agent headers with the data bundled in uasparser, never online.
 */
public class UserAgentUtils {

    private static final UASparser PARSER;

    static {
        try {
            PARSER = new UASparser(OnlineUpdater.getVendoredInputStream());
        } catch (IOException e) {
            // An unreadable bundled data file fails class loading, which surfaces as
            // ExceptionInInitializerError on first use.
            throw new UncheckedIOException(e);
        }
    }

    public static UserAgentInfo getUserAgentInfo(String userAgent) throws IOException {
        return PARSER.parse(userAgent);
    }
}
