package com.solletor.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.junit.jupiter.api.Test;

class FStubPropertiesTest {

    @Test
    void proxyTargetsMustBeAbsoluteHttpUrlsWithValidRegex() {
        FStubProperties properties = new FStubProperties();
        assertThatThrownBy(() -> properties.setProxyTargets(List.of(new FStubProperties.ProxyTarget("/relative", "/a.*"))))
                .hasMessageContaining("absolute HTTP(S) URL");
        assertThatThrownBy(() -> properties.setProxyTargets(List.of(new FStubProperties.ProxyTarget("http://localhost:1", "(["))))
                .hasMessageContaining("Invalid proxy target path regex");
        assertThat(properties.getProxyTargets()).isEmpty();
    }

    @Test
    void firstMatchingTargetWinsElseProxyBaseUrl() {
        FStubProperties properties = new FStubProperties();
        properties.setProxyBaseUrl("http://localhost:9000");
        properties.setProxyTargets(List.of(
                new FStubProperties.ProxyTarget("http://localhost:9001", "/api/.*"),
                new FStubProperties.ProxyTarget("http://localhost:9002", "/api/orders/.*")));
        assertThat(properties.resolveProxyBaseUrl("/api/orders/1")).isEqualTo("http://localhost:9001");
        assertThat(properties.resolveProxyBaseUrl("/other")).isEqualTo("http://localhost:9000");
    }
}
