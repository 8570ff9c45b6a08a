package com.adobe.amp.spi.api;

import java.util.List;
import java.util.Locale;

/**
 * A Content-Type header value: the media type ("type/subtype") and its charset parameter. Two
 * content types are equal when their media types and charsets are, ignoring case.
 */
public class ContentType {

    public static final ContentType JSON = new ContentType("application/json");
    public static final ContentType APPLICATION_XML = new ContentType("application/xml");
    public static final ContentType TEXT_HTML = new ContentType("text/html");
    public static final ContentType TEXT_XML = new ContentType("text/xml");
    public static final ContentType TEXT_PLAIN = new ContentType("text/plain");

    private final String value;
    private final String mediaType;
    private final String charset;

    /**
     * Takes the header value as sent, for example "text/html; charset=UTF-8". A null value gives
     * a content type without media type.
     */
    public ContentType(String value) {
        this.value = value;
        String type = null;
        String cs = null;
        if (value != null) {
            String[] parts = value.split(";");
            type = parts[0].trim();
            for (int i = 1; i < parts.length; i++) {
                String[] param = parts[i].split("=", 2);
                if (param.length == 2 && param[0].trim().equalsIgnoreCase("charset")) {
                    cs = param[1].trim().replace("\"", "");
                }
            }
        }
        this.mediaType = type;
        this.charset = cs;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * Picks from the offered types the one the Accept header prefers: each offered type gets the
     * quality of the most specific range that matches it ("type/subtype" before "type/*" before
     * "*&#47;*"), and the highest quality wins; on a tie, the earlier offered type. When the header
     * accepts none of them, the first offered type is returned.
     */
    public static ContentType getBestContentType(String accept, List<ContentType> offered) {
        ContentType best = offered.get(0);
        double bestQuality = 0;
        for (ContentType type : offered) {
            double quality = quality(accept, type);
            if (quality > bestQuality) {
                best = type;
                bestQuality = quality;
            }
        }
        return best;
    }

    private static double quality(String accept, ContentType type) {
        String media = type.getMediaType().toLowerCase(Locale.ROOT);
        int bestSpecificity = -1;
        double quality = 0;
        for (String range : accept.split(",")) {
            String[] parts = range.split(";");
            String name = parts[0].trim().toLowerCase(Locale.ROOT);
            int specificity;
            if (name.equals(media)) {
                specificity = 2;
            } else if (name.endsWith("/*") && media.startsWith(name.substring(0, name.length() - 1))) {
                specificity = 1;
            } else if (name.equals("*/*") || name.equals("*")) {
                specificity = 0;
            } else {
                continue;
            }
            if (specificity > bestSpecificity) {
                bestSpecificity = specificity;
                quality = 1;
                for (int i = 1; i < parts.length; i++) {
                    String[] param = parts[i].split("=", 2);
                    if (param.length == 2 && param[0].trim().equals("q")) {
                        try {
                            quality = Double.parseDouble(param[1].trim());
                        } catch (NumberFormatException e) {
                            quality = 0;
                        }
                    }
                }
            }
        }
        return quality;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContentType)) {
            return false;
        }
        ContentType other = (ContentType) o;
        return lower(mediaType).equals(lower(other.mediaType)) && lower(charset).equals(lower(other.charset));
    }

    @Override
    public int hashCode() {
        return lower(mediaType).hashCode() * 31 + lower(charset).hashCode();
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /**
     * The header value as given.
     */
    @Override
    public String toString() {
        return value;
    }
}
