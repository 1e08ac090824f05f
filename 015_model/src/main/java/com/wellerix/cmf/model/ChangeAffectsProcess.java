package com.wellerix.cmf.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the getter of a persistent property whose change can make running processes stale: when
 * it changes, ProcessStalenessInterceptor schedules a staleness check.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ChangeAffectsProcess {
}
