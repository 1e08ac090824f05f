package com.wellerix.common;

import java.io.IOException;

/**
 * Turns the bytes of a document into its type-safe representation.
 */
public interface Parser<T> {

  /**
   * @throws IOException if the data is not a well-formed document of this type
   */
  T parse(byte[] data) throws IOException;
}
