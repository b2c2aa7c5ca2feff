/*
 * Spring converter that maps text such as "proxy-on-miss" to a Mode by swapping hyphens for
 * underscores and uppercasing.
 */
package com.solletor.config.enums;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class ModeConverter implements Converter<String, Mode> {
    @Override
    public Mode convert(String source) {
        return Mode.valueOf(source.replaceAll("-", "_").toUpperCase());
    }
}
