package com.sensorsdata.platform.common.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public no-argument method of an entity class that runs after the entity is loaded from
 * the database (called by the AfterLoadEvent listener of CommonSpringConfiguration). Only methods
 * declared on the entity's own class count.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterLoad {
}
