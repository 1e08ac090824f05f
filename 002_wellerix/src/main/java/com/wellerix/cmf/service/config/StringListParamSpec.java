package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of strings separated by a given string (e.g. ","), which provides methods to parse, validate and render strings
 * to the given type.
 * The list can be associated with an optional maximum and minimum length.
 *
 */
public class StringListParamSpec extends ParamSpecImpl<List<String>> implements SuggestionProvider<String> {

  private final String separator;
  private final Splitter separatorSplitter;
  private final Joiner separatorJoiner;
  private final int minlen;
  private final int maxlen;
  private final Set<String> suggestions;
  private final Pattern conformElementRegex;

  protected StringListParamSpec(Builder<?> builder) {
    super(builder);
    // Rejects a builder whose minimum exceeds its maximum; maxLen defaults to no limit, so a spec
    // may set minLen without setting maxLen.
    Preconditions.checkArgument(builder.minLen <= builder.maxLen);
    this.separator = builder.separator;
    // Elements are trimmed and empty ones dropped, so " a, ,b " parses to [a, b].
    this.separatorSplitter = Splitter.on(separator).trimResults().omitEmptyStrings();
    this.separatorJoiner = Joiner.on(separator);
    this.minlen = builder.minLen;
    this.maxlen = builder.maxLen;
    // The suggestions are copied into an immutable set, so later changes to the builder's
    // collection are not seen; null means no suggestions.
    this.suggestions =
        builder.suggestions != null ? ImmutableSet.copyOf(builder.suggestions) : null;
    this.conformElementRegex =
        builder.conformElementRegex == null ? null : Pattern.compile(builder.conformElementRegex);
  }

  public static class Builder<S extends Builder<S>> extends ParamSpecImpl.Builder<S, List<String>> {
    private String separator = ",";
    /**
     * Defaults to Integer.MAX_VALUE, so a list without maxLen has no upper length limit.
     */
    private int maxLen = Integer.MAX_VALUE;
    private int minLen = 0;
    private Collection<String> suggestions;
    private String conformElementRegex;

    public StringListParamSpec build() {
      return new StringListParamSpec(this);
    }

    /**
     * Sets the separator.
     */
    public S separator(String seperator) {
      this.separator = seperator;
      return (S)this;
    }

    /**
     * Sets the minimum number of elements allowed in this list.
     */
    public S minLen(int minLen) {
      this.minLen = minLen;
      return (S)this;
    }

    /**
     * Sets the maximum number of elements allowed in this list.
     */
    public S maxLen(int maxLen) {
      this.maxLen = maxLen;
      return (S)this;
    }

    /**
     * A collection of possible suggestions.
     */
    public S suggestions(Collection<String> suggestions) {
      this.suggestions = suggestions;
      return (S)this;
    }

    /**
     * A regular expression to be tested on each element.
     */
    public S conformElementRegex(String conformElementRegex) {
      this.conformElementRegex = conformElementRegex;
      return (S)this;
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  @Override
  public List<String> parse(String value) throws ParamParseException {
    // Parsing does not enforce the length limits; they are checked only in validate.
    return Lists.newArrayList(separatorSplitter.split(value));
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context,
      Object value) {
    // Unset values are validated by the superclass.
    if (value == null) {
      return super.validate(shr, context, value);
    }
    List<String> listVal = (List<String>)value;
    final int len = listVal.size();
    List<Validation> validations = Lists.newArrayList();
    // At most one length error is reported, since the maximum is checked only when the minimum
    // holds.
    if (len < minlen) {
      validations.add(Validation.error(context,
        MessageWithArgs.of("Number of elements in list " + len + " less than min " + minlen)));
    } else if (len > maxlen) {
      validations.add(
        Validation.error(
          context,
          MessageWithArgs.of("Number of elements in list " + len + " greater than max "
            + maxlen)));
    }
    // check for unicode punctuations
    for (int i = 0; i < len; i++) {
      // The element index is passed so a finding can point at the offending element.
      Validation v = checkForUnicodePunctuations(context, listVal.get(i), i);
      if (v != null) {
        validations.add(v);
      }
    }
    // check regex conformance
    if (conformElementRegex != null) {
      List<String> badItems = new ArrayList<String>();
      for (String element : listVal) {
        Matcher matcher = conformElementRegex.matcher(element);
        // matches() requires the whole element to fit the pattern, not just a substring.
        if (!matcher.matches()) {
          badItems.add(element);
        }
      }
      if (!badItems.isEmpty()) {
        String.join(",", badItems);
        // The message names the parameter and the pattern, not the offending elements.
        validations.add(Validation.error(
            context,
            MessageWithArgs.of("message.stringParamSpecValidator.nonConformingRegex",
                getDisplayName(),
                conformElementRegex.pattern())));
      }
    }

    // An empty result is replaced by a single passing check, so callers always receive at least
    // one Validation.
    if (validations.isEmpty()) {
      validations.add(Validation.check(context));
    }
    return validations;
  }

  @Override
  public List<String> getDefaultValueNoVersion() {
    final List<String> def = super.getDefaultValueNoVersion();
    // Returns a fresh mutable copy each call, so callers can edit the list without touching the
    // shared default.
    return def == null ? null : Lists.newArrayList(def);
  }

  @Override
  public List<String> getDefaultValue(Release version) {
    final List<String> def = super.getDefaultValue(version);
    return def == null ? null : Lists.newArrayList(def);
  }

  @Override
  public String toConfigFileString(List<String> value) {
    // Rejoins without the spaces that parsing trimmed, so "a, b" is written back as "a,b".
    return separatorJoiner.join(value);
  }

  public String getSeparator() {
    return separator;
  }

  public int getMinLen() {
    return minlen;
  }

  public int getMaxLen() {
    return maxlen;
  }

  @Override
  public Set<String> getSuggestions() {
    return suggestions;
  }

  @Override
  public boolean isSuppressible() {
    return true;
  }
}
