/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): a struct or exception of the API, whose fields are listed.
 */
package com.wellerix.headlamp.api;

import org.apache.thrift.TBase;

/** A TBase whose fields are listed; reading and writing go through ThriftStruct. */
interface Struct<T extends TBase<?, ?>> extends TBase<T, Field> {
  /** The fields in id order; a field whose value is null is unset and not written. */
  Field[] fields();
}
