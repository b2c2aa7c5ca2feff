package com.solletor.util;

import java.util.regex.Pattern;

public final class PathHelper {

    private static final Pattern UUID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern TOKEN_WITH_DIGIT = Pattern.compile("[A-Za-z0-9_-]*[0-9][A-Za-z0-9_-]*");

    private PathHelper() {
    }

    /** True for id-like path segments (numbers, UUIDs, tokens containing digits), false for plain words. */
    public static boolean isDynamicPathSegment(String segment) {
        return segment != null && (UUID.matcher(segment).matches() || TOKEN_WITH_DIGIT.matcher(segment).matches());
    }
}
