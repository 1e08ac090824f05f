package com.wellerix.cmf.service.config;

/**
 * Thrown by ParamSpec#parse when string parsing operations raise exceptions.
 */
public class ParamParseException extends Exception {

  private final String input;
  private final String wasExpecting;

  /**
   * The message names only the template and the expectation; the raw input is kept apart and can
   * be read with getInput().
   */
  public ParamParseException(ParamSpec<?> paramSpec,
      String input, String wasExpecting) {

    super(String.format("Could not parse parameter '%s'.  Was expecting: %s.",
        paramSpec.getTemplateName(), wasExpecting));

    this.input = input;
    this.wasExpecting = wasExpecting;
  }

  /**
   * Same as the constructor above, but it keeps the underlying parse failure as the cause.
   */
  public ParamParseException(ParamSpec<?> paramSpec,
      String input, String wasExpecting, Exception e) {

    super(String.format("Could not parse parameter '%s'.  Was expecting: %s.",
        paramSpec.getTemplateName(), wasExpecting), e);

    this.input = input;
    this.wasExpecting = wasExpecting;
  }

  public String getInput() {
    return input;
  }

  /**
   * @return a description for what the input parameter <i>should have been</i>
   */

  public String getWasExpecting() {
    return wasExpecting;
  }
}
