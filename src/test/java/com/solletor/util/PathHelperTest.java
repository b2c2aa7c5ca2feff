package com.solletor.util;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class PathHelperTest {

    @Test
    void idLikeSegmentsAreDynamicAndWordsAreNot() {
        assertThat(PathHelper.isDynamicPathSegment("101")).isTrue();
        assertThat(PathHelper.isDynamicPathSegment("3f2b8c1e-0d4a-4b6f-9e2a-7c5d1b0a9f3e")).isTrue();
        assertThat(PathHelper.isDynamicPathSegment("ab12cd")).isTrue();
        assertThat(PathHelper.isDynamicPathSegment("orders")).isFalse();
        assertThat(PathHelper.isDynamicPathSegment("")).isFalse();
    }
}
