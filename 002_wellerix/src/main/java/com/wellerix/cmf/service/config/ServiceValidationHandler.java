/*
 * Callback receiving validation results as messages, one method per severity.
 */
package com.wellerix.cmf.service.config;

/**
 * Validation handler.
 */
public interface ServiceValidationHandler {

  public void warning(String message);

  public void error(String message);

  public void valid(String message);

}
