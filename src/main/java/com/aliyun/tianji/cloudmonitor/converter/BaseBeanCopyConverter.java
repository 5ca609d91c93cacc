/*
 * Spring generic converter that builds the target with its no-argument constructor and copies
 * matching bean properties from the source. Subclasses add type pairs through registerTypePair in
 * setup, and getConvertibleTypes returns that same set.
 */
package com.aliyun.tianji.cloudmonitor.converter;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeanUtils;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;

public abstract class BaseBeanCopyConverter implements GenericConverter {

    private Set<ConvertiblePair> types = new HashSet<>();

    @PostConstruct
    protected abstract void setup();

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        return types;
    }

    @Override
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        // Fails when the target type has no usable no-argument constructor.
        Object target = BeanUtils.instantiate(targetType.getObjectType());
        // Only properties with matching names and compatible types are copied.
        BeanUtils.copyProperties(source, target);
        return target;
    }

    // Registers the conversion in both directions
    protected void registerTypePair(Class<?> cls1, Class<?> cls2) {
        types.add(new ConvertiblePair(cls1, cls2));
        types.add(new ConvertiblePair(cls2, cls1));
    }
}
