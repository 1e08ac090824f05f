package com.wellerix.cmf.service.bdr;

import com.wellerix.cmf.service.ReplicationUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for BDR command args that carries the minimum CM version
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BdrParamCMVersion {

    /*
     * @return CM version associated with the cmd arg
     */
    ReplicationUtils.ReplicationFeatures cmVersion();
}
