package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A configuration parameter with a string value.
 *
 */
public class StringParamSpec extends ParamSpecImpl<String> implements SuggestionProvider<String> {

  @VisibleForTesting
  public static final String NON_CONFORMING_REGEX =
    "message.stringParamSpecValidator.nonConformingRegex";

  /**
   * Never null after construction; an absent grey list becomes an empty set.
   */
  private final Set<String> greyList;
  private final boolean untrimmedWhitespaceAllowed;
  private final Pattern conformRegex;
  private final Pattern softConformRegex;
  private final String softConformMsg;
  private final Set<String> suggestions;

  public StringParamSpec(Builder<?> builder) {
    super(builder);
    // The builder's set is kept as given, not copied.
    this.greyList = builder.greyList == null ? Collections.<String>emptySet() : builder.greyList;
    this.untrimmedWhitespaceAllowed = builder.untrimmedWhitespaceAllowed;
    this.conformRegex = builder.conformRegex == null ? null : Pattern.compile(builder.conformRegex);
    this.softConformRegex =
        builder.softConformRegex == null ? null : Pattern.compile(builder.softConformRegex);
    this.softConformMsg = builder.softConformMsg;
    this.suggestions =
        builder.suggestions != null ? ImmutableSet.copyOf(builder.suggestions) : null;
  }

  public static class Builder<S extends Builder<S>> extends ParamSpecImpl.Builder<S, String> {
    private Set<String> greyList;
    private boolean untrimmedWhitespaceAllowed = false;
    private String conformRegex;
    private String softConformRegex;
    private String softConformMsg;
    private Collection<String> suggestions;

    protected Builder() {}

    /**
     * A list of not recommended values, which will be validated with a warning if the
     * configuration value equals one of these values.
     */
    public S greyList(Set<String> greyList) {
      this.greyList = greyList;
      return (S)this;
    }

    /**
     * Indicates whether leading/trailing whitespaces are allowed in the configuration value.
     * If not allowed, such a value is validated with a warning.
     */
    public S untrimmedWhitespaceAllowed(boolean untrimmedWhitespaceAllowed) {
      this.untrimmedWhitespaceAllowed = untrimmedWhitespaceAllowed;
      return (S)this;
    }

    /**
     * A collection of possible suggestions.
     */
    public S suggestions(Collection<String> suggestions) {
      this.suggestions = suggestions;
      return (S)this;
    }

    public S conformRegex(String conformRegex) {
      this.conformRegex = conformRegex;
      return (S)this;
    }

    public S softConformRegex(String softConformRegex, String softConformMsg) {
      this.softConformRegex = softConformRegex;
      this.softConformMsg =softConformMsg;
      return (S)this;
    }

    public StringParamSpec build() {
      return new StringParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  @Override
  public String parse(String value) throws ParamParseException {
    return value;
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {

    // A null value indicates that the scoped value is not set, so validate using the superclass.
    if (value == null) {
      // A null value means the scoped value is unset.
      return super.validate(shr, context, value);
    }

    List<Validation> result = Lists.newArrayList();

    final String stringValue = (String)value;

    // An empty value is validated like an unset one.
    if (stringValue.equals("")) {
      return super.validate(shr, context, null);
    }

    // Check conform regex if the value exists.
    if (conformRegex != null) {
      if (!conformRegex.matcher(stringValue).matches()) {
        result.add(Validation.error(context, MessageWithArgs.of(NON_CONFORMING_REGEX,
            getDisplayName(),
            conformRegex.pattern())));
        // A hard regex failure returns at once, so no warnings are added for that value.
        return result;
      }
    }

    if (softConformRegex != null) {
      if (!softConformRegex.matcher(stringValue).matches()) {
        // A soft mismatch is only a warning, and its text comes from the builder's message.
        result.add(Validation.warning(
            context,
            MessageWithArgs.of(softConformMsg)));
      }
    }

    // Grey list matching is exact, so " x" does not match "x"; the whitespace warning below covers
    // that case.
    if (greyList.contains(value)) {
      result.add(Validation.warning(context, MessageWithArgs.of("message.stringParamSpecValidator.notRecommendedValue")));
    }

    // Any leading or trailing whitespace, including tabs and newlines, triggers the warning unless
    // it is allowed.
    if (!untrimmedWhitespaceAllowed && !stringValue.equals(stringValue.trim())) {
      result.add(Validation.warning(context, MessageWithArgs.of("message.stringParamSpecValidator.whitespaceNotAllowed")));
    }

    // Special code to check for some string parameters that often
    // get copy-pasted with extra non-english characters.

    Validation v = checkForUnicodePunctuations(context, stringValue, false);
    if (v != null) {
      result.add(v);
    }

    // A clean value still yields one passing check.
    if (result.isEmpty()) {
      result.add(Validation.check(context));
    }

    return result;
  }

  @Override
  public boolean isSuppressible() {
    return true;
  }

  @Override
  public Set<String> getSuggestions() {
    return suggestions;
  }
}
