/*
 * Stand-in for the log-redaction library's parse error: a redaction policy (JSON) that cannot be
 * read, lacks a required field or holds a pattern that does not compile.
 */
package org.cloudera.log4j.redactor;

import java.io.IOException;

public class RedactionPolicyParseException extends IOException {
  private static final long serialVersionUID = 1L;

  public RedactionPolicyParseException(String message) {
    super(message);
  }

  public RedactionPolicyParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
