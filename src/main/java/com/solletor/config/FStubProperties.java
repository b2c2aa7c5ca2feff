package com.solletor.config;

import com.solletor.config.enums.Mode;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "solletor")
@Getter
@Setter
public class FStubProperties {

    @Value("${mode:mock}")
    private Mode mode;

    @Value("${proxy-base-url:}")
    private String proxyBaseUrl;

    private volatile List<ProxyTarget> proxyTargets = List.of();
    private volatile List<CompiledProxyTarget> compiledProxyTargets = List.of();

    public List<ProxyTarget> getProxyTargets() {
        return proxyTargets.stream().map(ProxyTarget::copy).toList();
    }

    public synchronized void setProxyTargets(List<ProxyTarget> targets) {
        List<ProxyTarget> normalized = new ArrayList<>();
        List<CompiledProxyTarget> compiled = new ArrayList<>();
        if (targets != null) {
            for (ProxyTarget target : targets) {
                if (target == null) {
                    continue;
                }
                String url = target.getUrl() == null ? "" : target.getUrl().trim();
                String pathRegex = target.getPathRegex() == null ? "" : target.getPathRegex().trim();
                if (url.isEmpty() || pathRegex.isEmpty()) {
                    throw new IllegalArgumentException("Each additional proxy target requires a URL and path regex");
                }
                try {
                    URI targetUri = URI.create(url);
                    if (!targetUri.isAbsolute() || targetUri.getHost() == null
                            || !("http".equalsIgnoreCase(targetUri.getScheme())
                            || "https".equalsIgnoreCase(targetUri.getScheme()))) {
                        throw new IllegalArgumentException("Proxy target URL must be an absolute HTTP(S) URL: " + url);
                    }
                    Pattern pattern = Pattern.compile(pathRegex);
                    ProxyTarget value = new ProxyTarget(url, pathRegex);
                    normalized.add(value);
                    compiled.add(new CompiledProxyTarget(value, pattern));
                } catch (PatternSyntaxException exception) {
                    throw new IllegalArgumentException("Invalid proxy target path regex: " + pathRegex, exception);
                } catch (IllegalArgumentException exception) {
                    if (exception.getMessage() != null && exception.getMessage().startsWith("Proxy target URL")) {
                        throw exception;
                    }
                    throw new IllegalArgumentException("Invalid proxy target URL: " + url, exception);
                }
            }
        }
        proxyTargets = List.copyOf(normalized);
        compiledProxyTargets = List.copyOf(compiled);
    }

    public synchronized boolean removeProxyTarget(int index) {
        if (index < 0 || index >= proxyTargets.size()) {
            return false;
        }
        List<ProxyTarget> remainingTargets = new ArrayList<>(proxyTargets);
        List<CompiledProxyTarget> remainingCompiledTargets = new ArrayList<>(compiledProxyTargets);
        remainingTargets.remove(index);
        remainingCompiledTargets.remove(index);
        proxyTargets = List.copyOf(remainingTargets);
        compiledProxyTargets = List.copyOf(remainingCompiledTargets);
        return true;
    }

    public String resolveProxyBaseUrl(String path) {
        String requestPath = path == null || path.isBlank() ? "/" : path;
        for (CompiledProxyTarget target : compiledProxyTargets) {
            if (target.pattern().matcher(requestPath).matches()) {
                return target.value().getUrl();
            }
        }
        return proxyBaseUrl;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    public static class ProxyTarget {

        private String url;
        private String pathRegex;

        public ProxyTarget(String url, String pathRegex) {
            this.url = url;
            this.pathRegex = pathRegex;
        }

        private ProxyTarget copy() {
            return new ProxyTarget(url, pathRegex);
        }

    }

    private record CompiledProxyTarget(ProxyTarget value, Pattern pattern) {
    }

}
