package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * ParamSpec for a String list of URIs. The extra validation performed on top
 * of the parent class is that the URIs must be valid, have allowed schemes,
 * and be non-opaque unless opaque URIs are allowed.
 */
public class URIListParamSpec extends StringListParamSpec {
  private final Set<String> allowedSchemes;
  private final String substitutionVariable;
  private final boolean opaque;
  private static final String SUBSTITUTION_MARKER = "substitution_marker";

  public URIListParamSpec(Builder<?> builder) {
    super(builder);
    this.allowedSchemes = builder.allowedSchemes;
    this.opaque = builder.opaque;
    this.substitutionVariable = builder.substitutionVariable;
  }

  public Set<String> getAllowedSchemes() {
    return allowedSchemes;
  }

  public boolean isOpaque() {
    return opaque;
  }

  public static class Builder<S extends Builder<S>>
      extends StringListParamSpec.Builder<S> {

    private Set<String> allowedSchemes;
    private String substitutionVariable;
    private boolean opaque;

    protected Builder() {}

    public static Builder<?> builder() {
      return new Builder<>();
    }

    public S allowedSchemes(Set<String> allowedSchemes) {
      // Takes an immutable copy, so later changes to the caller's set do not affect the spec. A
      // null set throws here.
      this.allowedSchemes = ImmutableSet.copyOf(allowedSchemes);
      return (S) this;
    }

    public S substitutionVariable(String substitutionVariable) {
      this.substitutionVariable = substitutionVariable;
      return (S) this;
    }

    public S opaque(boolean opaque) {
      this.opaque = opaque;
      return (S) this;
    }

    @Override
    public URIListParamSpec build() {
      return new URIListParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  @Override
  public java.util.Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    // A null value skips the URI checks and goes straight to the parent.
    if (value == null) {
      return super.validate(shr, context, value);
    }
    // Unlike URIParamSpec, every entry is checked and all errors are collected. Each entry reports
    // at most one error, because of the continue statements.
    List<Validation> validations = Lists.newLinkedList();
    @SuppressWarnings("unchecked")
    List<String> strings = (List<String>) value;
    for (String s : strings) {
      // If the substitution variable has been specified, we don't make any
      // assumption on its value, and just use an arbitrary substitution marker
      // that is unlikely to appear in the app URI.
      if (substitutionVariable != null) {
        s = s.replace(substitutionVariable, SUBSTITUTION_MARKER);
      }
      URI uri;
      try {
        uri = new URI(s);
      } catch (URISyntaxException e) {
        // uri is not valid
        validations.add(Validation.error(context,
            MessageWithArgs.of("message.uriParamSpecValidator.invalidURI", e
                .getLocalizedMessage())));
        continue;
      }
      // A null allowedSchemes accepts any scheme. A relative URI has a null scheme and fails when
      // a set is given.
      if (allowedSchemes != null && !allowedSchemes.contains(uri.getScheme())) {
        validations
            .add(Validation
                .error(context, MessageWithArgs
                    .of("message.uriParamSpecValidator.invalidScheme",
                        allowedSchemes.toString())));
        continue;
      }
      if (uri.isOpaque() && !opaque) {
        validations.add(Validation.error(context, MessageWithArgs.of(
            "message.uriParamSpecValidator.opaque")));
      }
    }
    // If there are no bad URIs, return the parent's validation.
    if (validations.isEmpty()) {
      // Parent validation runs only when every URI passed, so parent errors never mix with URI
      // errors.
      return super.validate(shr, context, value);
    }
    // Otherwise, return the validations we have.
    return validations;
  }
}
