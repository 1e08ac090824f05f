package com.wellerix.api.dao.impl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for transaction semantics. Hint that the method should be invoked
 * within the context of a read-write transaction, which should be committed once
 * the method completes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@interface TxCommit {}
