package com.wellerix.cmf.command.flow;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * The result of doing a work step.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, fieldVisibility = Visibility.ANY)
public enum WorkOutputType {
  /** The step succeeded. */
  SUCCESS,
  /** The step failed. */
  FAILURE,
  /**
   * The step was aborted before it could complete.
   */
  ABORTED;
}
