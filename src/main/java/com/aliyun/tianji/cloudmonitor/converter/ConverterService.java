/*
 * Wraps a Spring DefaultConversionService, which starts with Spring's standard converters, and
 * adds every Converter and GenericConverter bean from the context once injection is complete.
 * Callers convert single objects or lists through it.
 */
package com.aliyun.tianji.cloudmonitor.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.convert.support.GenericConversionService;
import org.springframework.stereotype.Component;

@Component
public class ConverterService {
    private GenericConversionService conversionService = new DefaultConversionService();

    @Autowired(required = false)
    private Set<Converter<?, ?>>     converters;

    @Autowired(required = false)
    private Set<GenericConverter>    genericConverters;

    @PostConstruct
    private void setup() {
        // Both injections are optional, so a set stays null when no bean of that type exists.
        if(converters != null) {
            for(Converter<?, ?> converter : converters) {
                conversionService.addConverter(converter);
            }
        }

        if(genericConverters != null) {
            for(GenericConverter converter : genericConverters) {
                conversionService.addConverter(converter);
            }
        }
    }

    public <T> T convert(Object source, Class<T> targetType) {
        if(source == null) {
            throw new NullPointerException("source 不能为空");
        }

        if(targetType == null) {
            throw new NullPointerException("targetType 不能为空");
        }

        // Spring throws ConverterNotFoundException when no converter fits, or
        // ConversionFailedException when one fails.
        return conversionService.convert(source, targetType);
    }



    /**
     * A null list throws NullPointerException, and so does a null element, through convert. Null
     * results are dropped, so the output can be shorter than the input.
     */
    public <T> List<T> convertAsList(List<?> sources, Class<T> targetType) {
        List<T> targets = new ArrayList<>();
        for (Object s : sources) {
            T target = convert(s, targetType);
            if(target != null) {
                targets.add(target);
            }
        }
        return targets;
    }
}
