/*
 * Checks that ConverterService, built in a Spring context next to the caller's converter beans,
 * converts with them. PersonConverter registers a Person to PersonDto pair on
 * BaseBeanCopyConverter, and NameConverter maps a Person to its name. A last test builds the
 * service without a context and expects a null source to throw.
 */
package com.aliyun.tianji.cloudmonitor.converter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.convert.converter.Converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

public class ConverterServiceTest {

    public static class Person {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * It adds nothing to Person, so the name read back from the DTO can only come from a property
     * copy.
     */
    public static class PersonDto extends Person {
    }

    /** A caller's converter, handed in as a bean. */
    public static class PersonConverter extends BaseBeanCopyConverter {
        /**
         * Type pairs are registered in setup, the hook that BaseBeanCopyConverter calls.
         */
        @Override
        protected void setup() {
            registerTypePair(Person.class, PersonDto.class);
        }
    }

    /** A caller's converter that gives no result for a person without a name. */
    public static class NameConverter implements Converter<Person, String> {
        @Override
        public String convert(Person person) {
            // A null name gives a null result, which convertAsList is expected to drop.
            return person.getName();
        }
    }

    private static Person person(String name) {
        Person person = new Person();
        person.setName(name);
        return person;
    }

    @Test
    public void convertsWithTheCallersConvertersAndDropsNullResults() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ConverterService.class,
                PersonConverter.class, NameConverter.class)) {
            ConverterService service = context.getBean(ConverterService.class);
            Person person = person("ann");
            PersonDto dto = service.convert(person, PersonDto.class);
            assertNotSame(person, dto);
            assertEquals("ann", dto.getName());
            // Two sources give one result: person(null) converts to null and is dropped, so only
            // "bob" remains.
            assertEquals(Collections.singletonList("bob"), service.convertAsList(Arrays.asList(person(null), person("bob")), String.class));
        }
    }

    @Test(expected = NullPointerException.class)
    public void aNullSourceThrows() {
        new ConverterService().convert(null, String.class);
    }
}
