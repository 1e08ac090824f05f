package com.wellerix.server.web.common;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The envelope of the JSON that the web controllers return: a message, "OK" when the call
 * worked and else the error for the user, and the call's data, if any.
 *
 * @param <T> the type of the data
 */
public class JsonResponse<T> {
  public static final String OK = "OK";

  @JsonProperty
  private final String message;
  @JsonProperty
  private T data;

  /** A response with only a message: an error, or "OK". */
  public JsonResponse(String message) {
    this(message, null);
  }

  /**
   * The data is an Object because an error may carry details of another type than the data a
   * success carries (e.g. the exception).
   */
  @SuppressWarnings("unchecked")
  public JsonResponse(String message, Object data) {
    this.message = message;
    this.data = (T) data;
  }

  /** A failure: the message is the exception's, else its type. */
  public JsonResponse(Throwable t) {
    this(t.getMessage() != null ? t.getMessage() : t.getClass().getName(), null);
  }

  /**
   * A success carrying {@code data}. The parameter is an Object so that a String argument picks
   * the message constructor above.
   */
  public JsonResponse(Object data) {
    this(OK, data);
  }

  public String getMessage() {
    return message;
  }

  public T getData() {
    return data;
  }

  public void setData(T data) {
    this.data = data;
  }

  @Override
  public String toString() {
    return "JsonResponse [message=" + message + ", data=" + data + "]";
  }
}
