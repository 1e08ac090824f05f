/*
 * Declares a paragraph-style config parameter whose value is JSON and must parse into a list of
 * YARN counter descriptions. The builder fixes the JSON value format. validate leaves blank values
 * to the parent spec. Otherwise it parses the text and returns either one error, carrying the
 * parse message or the first bad entry, or a single passing check.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * The JSON list of the MapReduce counters (group and counter name) that the monitoring collects
 * for YARN applications. A value must parse into such a list, each entry naming both.
 */
public class YarnCountersDescriptionParamSpec extends ParagraphParamSpec {

  /**
   * Message key of the error; its one argument is the JSON parse message or the string form of the
   * offending entry.
   */
  public static final String INVALID_MESSAGE =
      "message.yarnCountersDescriptionParamSpec.invalid";

  protected YarnCountersDescriptionParamSpec(Builder<?> builder) {
    super(builder);
  }

  public static class Builder<S extends Builder<S>> extends ParagraphParamSpec.Builder<S> {
    protected Builder() {
      // Set in the constructor, so every builder from builder() starts with JSON as its value
      // format.
      valueFormat(ValueFormat.JSON);
    }

    @Override
    public YarnCountersDescriptionParamSpec build() {
      return new YarnCountersDescriptionParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    // A null or blank value is not parsed; the parent's validation alone decides it. Any other
    // value is cast to String, so a non-string value fails here with a ClassCastException.
    if (value == null || ((String) value).trim().isEmpty()) {
      return super.validate(shr, context, value);
    }
    String problem = null;
    try {
      List<YarnCounterDescription> counters = JsonUtil2.valueFromString(
          new TypeReference<List<YarnCounterDescription>>() {}, (String) value);
      for (YarnCounterDescription counter : counters) {
        // The loop stops at the first entry that is null or lacks its group or counter name, so
        // only that entry is reported even if later ones are also bad.
        if (counter == null || counter.getGroupName() == null
            || counter.getCounterName() == null) {
          problem = String.valueOf(counter);
          break;
        }
      }
    } catch (JsonUtil2.JsonRuntimeException e) {
      // Malformed JSON lands here, and the parser's message becomes the error's argument.
      problem = e.getMessage();
    }
    if (problem != null) {
      return ImmutableList.of(Validation.error(context,
          MessageWithArgs.of(INVALID_MESSAGE, problem)));
    }
    // An empty JSON list has no entries to reject and passes as well.
    return ImmutableList.of(Validation.check(context));
  }
}
