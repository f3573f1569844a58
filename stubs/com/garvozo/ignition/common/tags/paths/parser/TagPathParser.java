/* Stand-in of the gateway host: parses "[provider]path" text into a tag path; the provider defaults to "default". */
package com.garvozo.ignition.common.tags.paths.parser;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TagPathParser {

    private static final Pattern FORM = Pattern.compile("(?:\\[([^\\[\\]]*)\\])?([^\\[\\]]+)");

    private TagPathParser() {
    }

    public static TagPath parse(String text) {
        Matcher m = FORM.matcher(text == null ? "" : text.trim());
        if (!m.matches() || m.group(2).isBlank()) {
            throw new IllegalArgumentException("Invalid tag path: " + text);
        }
        String provider = m.group(1) == null || m.group(1).isBlank() ? "default" : m.group(1).trim();
        return new Parsed(provider, m.group(2).trim());
    }

    /** As parse, but null for text that is null, blank or not a tag path. */
    public static TagPath parseSafe(String text) {
        try {
            return parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private record Parsed(String provider, String path) implements TagPath {
        @Override
        public String toString() {
            return "[" + provider + "]" + path;
        }
    }
}
