/*
 * Defines the parameter spec for a log event whitelist, a paragraph-style value whose builder
 * forces the JSON value format. Validation passes the text to LogEventWhitelistParser and turns
 * any parse failure into a single validation error that carries the parser's message.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Collection;
import java.util.Collections;

/**
 * ParamSpec for the log event whitelist.
 *
 */
public class LogEventWhitelistParamSpec extends ParagraphParamSpec {

  public static Builder<?> builder() {
    return new Builder();
  }

  public static class Builder<S extends Builder<S>>
      extends ParagraphParamSpec.Builder<S> {

    @Override
    public LogEventWhitelistParamSpec build() {
      // The format is set in build(), so every spec made this way is JSON-formatted, replacing any
      // format set on the builder before.
      this.valueFormat(ParamSpec.ValueFormat.JSON);
      return new LogEventWhitelistParamSpec(this);
    }
  }

  public LogEventWhitelistParamSpec(Builder<?> builder) {
    super(builder);
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
                                            ValidationContext context,
                                            Object value) {
    Validation v;
    try {
      new LogEventWhitelistParser().parseAndValidate((String) value);
      v = Validation.check(context);
    } catch (LogEventWhitelistParserException e) {
      StringBuilder errorMsg = new StringBuilder();
      // The parser's message is kept behind a fixed prefix, so a blank value yields "Syntax error:
      // Text is blank".
      errorMsg.append("Syntax error: ").append(e.getMessage());
      v = Validation.error(context, MessageWithArgs.of(errorMsg.toString()));
    }
    return Collections.singleton(v);
  }
}
