package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Part of the ActiveAndroid stand-in (see com.activeandroid.ActiveAndroid): table of a Model class. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String DEFAULT_ID_NAME = "Id";

    String name();

    /** Name of the INTEGER PRIMARY KEY AUTOINCREMENT column that holds Model.getId(). */
    String id() default DEFAULT_ID_NAME;
}
