package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;
import java.util.Scanner;

/**
 * Performs rudimentary validation on INI type Hue safety valve configurations.
 *
 * Empty lines and comments (from # to the end of the line) are ignored, as is
 * whitespace. Validation stops at the first problem found, which is reported
 * as a warning:
 * 1) The first remaining line must be a section header, i.e. contain brackets.
 * 2) A section header must be enclosed in the same number of open ([) and
 *    closing (]) square brackets, with no other brackets inside.
 * 3) The bracket depth of a section header must be at most one more than that
 *    of the previous section header.
 * Lines without brackets after the first section header are not checked.
 *
 * e.g. A valid configuration.
 * # First parent INI section, with INI subsections.
 * [idempotent_db]
 * [[bgh]]
 * [[[fgh]]]
 * [[clm]]
 *
 * # Second parent INI section without any INI subsection.
 * [empty_db]
 *
 * # Third parent INI section, with empty INI subsections.
 * [another_db]
 * [[]]
 * [[another_empty_subsection]]
 *
 * Invalid configuration example:
 *  [[
 *   []
 *   ][key_value]
 */
public class HueSafetyValveINIFormatValidator<T> extends AbstractParamSpecValidator<T>
{
  /** The service data provider. */
  protected final ServiceDataProvider sdp;

  public enum I18nKeys implements I18nKey
  {
    /**
     * Each warning carries one argument, the offending line as written, including its comments and
     * whitespace.
     */
    BRACKET_FORMAT_WARNING("bracketFormat", 1),
    BRACKET_DEPTH_WARNING("bracketDepth", 1),
    FIRST_LINE_WARNING("firstLine", 1);

    private static final String PREFIX
        = "message.hue.safety_valve_format.validationWarning.";

    private String key;

    private int argc;

    I18nKeys(String key, int argc) {
      this.key = PREFIX + key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    @Override
    public int getNumArgs() {
      return this.argc;
    }
  }

  public static <T> Builder<?, T> builder(ServiceDataProvider sdp,
      ParamSpec<T> targetParam, String notificationProducerId) {
    return new Builder<>(sdp, targetParam, notificationProducerId);
  }

  /**
   * A builder class for creating HueSafetyValveINIFormatValidator.
   */
  public static class Builder<S extends Builder<S, T>, T>
  {
    /** The service data provider. */
    private final ServiceDataProvider sdp;

    /** The notification producer id passed to the validator. */
    private String notificationProducerId;

    /** The target param to validate. **/
    private final ParamSpec<T> targetParam;

    private
    Builder(ServiceDataProvider sdp, ParamSpec<T> targetParam,
        String notificationProducerId) {
      // Only the producer id is checked for null; sdp and targetParam are passed through
      // unchecked.
      Preconditions.checkNotNull(notificationProducerId);
      this.sdp = sdp;
      this.targetParam = targetParam;
      this.notificationProducerId = notificationProducerId;
    }

    public HueSafetyValveINIFormatValidator<T> build() {
      // Raw constructor call; the builder's type parameter is not carried into the constructor
      // signature.
      return new HueSafetyValveINIFormatValidator(this);
    }
  }

  private HueSafetyValveINIFormatValidator(Builder builder) {
    // The true flag and producer id are handed to the base validator unchanged.
    super(builder.targetParam, true, builder.notificationProducerId);
    sdp = builder.sdp;
  }

  @Override
  protected Collection<Validation> performValidation(
      ServiceHandlerRegistry shr, ValidationContext context,
      Release serviceVersion, Map<String, String> configsMap,
      T targetParamValue) throws ParamParseException {
    Collection<Validation> validationFailures = Lists.newArrayList();
    // Only accept string safety valve param.
    if (!(targetParamValue instanceof String)) {
      return validationFailures;
    }

    Scanner sc = new Scanner((String) targetParamValue);
    int lastBracketDepth = 0;
    while (sc.hasNextLine()) {
      String line = sc.nextLine();
      // if comments are present, ignore rest of the line.
      String editedLine = line;
      if (editedLine.contains("#")) {
        // Everything from the first '#' onward is dropped, even a '#' inside a section name.
        editedLine = editedLine.substring(0, editedLine.indexOf("#"));
      }
      // remove whitespaces.
      editedLine = editedLine.replaceAll("\\s", "");

      if (editedLine.isEmpty()) {
        // ignore empty lines
        continue;
      }

      // lines without brackets are only allowed after a section header.
      if (!editedLine.contains("[") && !editedLine.contains("]")) {
        // A nonzero depth means a section header has already been accepted, so key/value lines are
        // allowed from then on.
        if (lastBracketDepth != 0) {
          continue;
        } else {
          validationFailures.add(Validation.warning(context,
              MessageWithArgs.of(I18nKeys.FIRST_LINE_WARNING.getKey(), line)));
          break;
        }
      }

      // Depth counts matching bracket pairs from both ends inward. For example, "[[a]]" has depth
      // 2 with "a" inside, and "[]" has depth 1 with an empty name.
      int currentBracketDepth = 0;
      int length = editedLine.length();
      // Find the bracket depth of current line.
      while(editedLine.charAt(currentBracketDepth) == '['
          && editedLine.charAt(length - currentBracketDepth - 1) == ']') {
        currentBracketDepth++;
      }
      // Unbalanced or stray brackets are left in this inner text. For example, "[[a]" has depth 1
      // with inner text "[a", and a lone "[" has depth 0 with inner text "[". Both are then
      // reported as format warnings.
      String withinBrackets = editedLine.substring(currentBracketDepth,
          length - currentBracketDepth);

      // string within open and closed brackets should not contain any other
      // open or closed brackets.
      if (withinBrackets.contains("[") || withinBrackets.contains("]")) {
        validationFailures.add(Validation.warning(context,
            MessageWithArgs.of(I18nKeys.BRACKET_FORMAT_WARNING.getKey(), line)));
        break;
      }

      // current line's bracket depth should be at most one more than
      // (subsection) that of the last line with brackets.
      if (currentBracketDepth > lastBracketDepth + 1) {
        validationFailures.add(Validation.warning(context,
            MessageWithArgs.of(I18nKeys.BRACKET_DEPTH_WARNING.getKey(), line)));
        break;
      }

      // Only lines that pass every check update the depth; a failing line stops the loop before
      // reaching here.
      lastBracketDepth = currentBracketDepth;
    }
    sc.close();
    return validationFailures;
  }
}
