/*
 * Runtime-retained annotation, allowed only on fields, whose one required element apiVersion holds
 * an ApiFeature readable by reflection.
 */
package com.wellerix.cmf.service.bdr;

import com.wellerix.api.ApiFeature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface BdrParamApiVersion {
    public ApiFeature apiVersion();
}
