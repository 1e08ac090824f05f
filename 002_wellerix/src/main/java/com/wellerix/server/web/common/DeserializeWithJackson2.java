package com.wellerix.server.web.common;

/**
 * Wrapper around a value that marks it for deserialization with Jackson 2.
 */
public class DeserializeWithJackson2<T> {

  private final T obj;

  public DeserializeWithJackson2(final T obj) {
    this.obj = obj;
  }

  public T getObj() {
    return obj;
  }

  /**
   * Returns a DeserializeWithJackson2 wrapped around `obj` of type T.
   */
  public static <T> DeserializeWithJackson2<T> of(T obj) {
    return new DeserializeWithJackson2<T>(obj);
  }

}
