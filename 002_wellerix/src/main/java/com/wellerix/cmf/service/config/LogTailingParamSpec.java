/*
 * Defines the parameter spec for log-tailing rules, a paragraph-style value checked by
 * LogTailingParamParser, which expects a JSON object mapping file paths to rule objects.
 * Validation returns one result: a check when parsing succeeds, otherwise an error.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Collection;
import java.util.Collections;

public class LogTailingParamSpec extends ParagraphParamSpec {

  public static Builder<?> builder() {
    return new Builder();
  }

  public static class Builder<S extends Builder<S>>
      extends ParagraphParamSpec.Builder<S> {

    @Override
    public LogTailingParamSpec build() {
      return new LogTailingParamSpec(this);
    }
  }

  public LogTailingParamSpec(Builder<?> builder) {
    super(builder);
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
                                            ValidationContext context,
                                            Object value) {
    Validation v;
    try {
      final LogTailingParamParser parser = new LogTailingParamParser();
      parser.parseAndValidate((String) value);

      v = Validation.check(context);
    } catch (LogTailingParserException e) {
      // Unlike the whitelist spec, this drops the parser's message and reports a fixed message
      // key, so a blank value and a malformed rule map produce the same error.
      MessageWithArgs errorMessage = MessageWithArgs.of("message.logsAndRules.invalidSyntax");
      v = Validation.error(context, errorMessage);
    }
    return Collections.singleton(v);
  }
}
