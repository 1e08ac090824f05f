package com.wellerix.api;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of an API error response: the error's message and, for a wrapped error, the message
 * of its direct cause.
 */
@XmlRootElement(name = "error")
public class ApiErrorMessage {
  private String message;
  private List<String> causes;

  public ApiErrorMessage() {
  }

  public ApiErrorMessage(String message) {
    this.message = message;
  }

  public ApiErrorMessage(Throwable t) {
    this.message = t.getMessage();
    if (t.getCause() != null && t.getCause() != t) {
      this.causes = ImmutableList.of(String.valueOf(t.getCause().getMessage()));
    }
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public List<String> getCauses() {
    return causes;
  }

  public void setCauses(List<String> causes) {
    this.causes = causes;
  }
}
