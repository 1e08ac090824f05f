/*
 * Runtime-retained field annotation that tags a field with the kind of database id it holds:
 * cluster, host, service or role. Runtime retention lets the annotation be read by reflection.
 */
package com.wellerix.cmf.command.flow.work;

import com.google.common.annotations.VisibleForTesting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for fields that are a database ID.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@VisibleForTesting
public @interface DbBaseId {
  public enum IdType {
    CLUSTER_ID,
    HOST_ID,
    SERVICE_ID,
    ROLE_ID
  }

  IdType value();
}
