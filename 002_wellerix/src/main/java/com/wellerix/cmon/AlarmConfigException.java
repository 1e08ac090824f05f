/*
 * Builds the checked exception for an invalid trigger configuration, one static factory per kind
 * of problem, each giving a fixed message that names the trigger where a name is passed in.
 */
package com.wellerix.cmon;

/**
 * A trigger (alarm) configuration that is not valid; the message says why.
 */
public class AlarmConfigException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Private so that every instance comes from a factory below and carries one of their messages.
   */
  private AlarmConfigException(String message) {
    super(message);
  }

  /**
   * Takes no argument, since there is no name to put in the message.
   */
  public static AlarmConfigException newMissingAlarmName() {
    return new AlarmConfigException("A trigger has no name.");
  }

  public static AlarmConfigException newMissingTriggerExpression(String name) {
    // The name is inserted with %s, so a null name shows as "null".
    return new AlarmConfigException(String.format(
        "Missing expression for '%s'. Every trigger needs an expression.", name));
  }

  public static AlarmConfigException newBadAlarmConfigThreshold(String name) {
    return new AlarmConfigException(String.format(
        "Bad trigger stream threshold for '%s'. The stream threshold must be a non-negative "
            + "integer.", name));
  }

  public static AlarmConfigException newInvalidValidityWindow(String name) {
    return new AlarmConfigException(String.format(
        "Invalid validity window in milliseconds for '%s'. "
            + "The validity window must be a positive integer.", name));
  }

  /**
   * The message names the trigger expression editor as the source of the expression that may not
   * change here.
   */
  public static AlarmConfigException newConflictingAlarmExpression(String name) {
    return new AlarmConfigException(String.format(
        "Invalid expression for '%s'. The expression for this trigger should not be updated "
            + "here because it was created using the trigger expression editor.", name));
  }

  public static AlarmConfigException newBadAlarmSyntax(String name) {
    return new AlarmConfigException(String.format(
        "Bad trigger syntax for '%s'. Make sure that the trigger has a valid IF and DO parts "
            + "and that all tsqueries conditions are valid. See the server log for more "
            + "information.", name));
  }
}
