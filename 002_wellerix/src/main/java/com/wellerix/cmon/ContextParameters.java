/*
 * Mutable holder, set through setters, for a context type and an ID; it converts to an immutable
 * Context.
 */
package com.wellerix.cmon;

import com.wellerix.cmon.firehose.nozzle.ContextType;

/*
 * Represents the parameters for a context, convertible to a Context.
 *
 */
public class ContextParameters {
  ContextType contextType;
  String contextId;

  public ContextType getContextType() {
    return contextType;
  }

  public void setContextType(ContextType contetxType) {
    this.contextType = contetxType;
  }

  public String getContextId() {
    return contextId;
  }

  public void setContextId(String contextId) {
    this.contextId = contextId;
  }

  /**
   * No checks are made here: a null type or ID goes straight into the new Context.
   */
  public Context toContext() {
    return new Context(contextId, contextType);
  }
}
