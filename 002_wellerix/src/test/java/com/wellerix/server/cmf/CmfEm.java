package com.wellerix.server.cmf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a test method of a {@link CmfEmBaseTest} that runs inside an entity manager's
 * transaction, which is rolled back afterwards.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CmfEm {
  /** Whether the transaction is read-only. */
  boolean readOnly() default false;
}
