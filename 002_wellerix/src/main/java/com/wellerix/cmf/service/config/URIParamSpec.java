package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * ParamSpec for a URI. The extra validation performed on top of the parent
 * class is that the URI must be valid, have an allowed scheme, and be
 * non-opaque unless opaque URIs are allowed.
 */
public class URIParamSpec extends StringParamSpec {
  private Set<String> allowedSchemes;
  private boolean opaque;
  private boolean allowSpaceSeparated;
  private Set<String> allowedSubstitutions;

  private static final String substitutionStr = "substitute";
  /**
   * if set, then the value will be translated to HDFS with base path
   * if the value is a URI
   */
  private final boolean translateToBaseHdfs;
  private final boolean allowRelative;

  public URIParamSpec(Builder<?> builder) {
    super(builder);
    this.allowedSchemes = builder.allowedSchemes;
    this.opaque = builder.opaque;
    this.allowSpaceSeparated = builder.allowSpaceSeparated;
    this.allowedSubstitutions = builder.allowedSubstitutions;
    this.translateToBaseHdfs = builder.translateToBaseHdfs;
    this.allowRelative = builder.allowRelative;
  }

  public Set<String> getAllowedSchemes() {
    return allowedSchemes;
  }

  public boolean isOpaque() {
    return opaque;
  }

  public boolean isTranslateToBaseHdfs() {
    return translateToBaseHdfs;
  }

  public static class Builder<S extends Builder<S>>
      extends StringParamSpec.Builder<S> {

    private Set<String> allowedSchemes;
    private boolean opaque;
    private boolean allowSpaceSeparated = false;
    private Set<String> allowedSubstitutions = Collections.emptySet();
    private boolean translateToBaseHdfs = false;
    private boolean allowRelative = false;

    protected Builder() {
    }

    public static Builder<?> builder() {
      return new Builder<>();
    }

    public S allowedSchemes(Set<String> allowedSchemes) {
      this.allowedSchemes = ImmutableSet.copyOf(allowedSchemes);
      return (S) this;
    }

    public S opaque(boolean opaque) {
      this.opaque = opaque;
      return (S) this;
    }

    public S allowSpaceSeparated(boolean allowSpaceSeparated) {
      this.allowSpaceSeparated = allowSpaceSeparated;
      return (S) this;
    }

    public S translateToBaseHdfs() {
      this.translateToBaseHdfs = true;
      return (S) this;
    }

    public S allowRelative() {
      this.allowRelative = true;
      return (S) this;
    }

    public S substitutionStrings(Set<String> allowedSubstitutions) {
      this.allowedSubstitutions = allowedSubstitutions;
      return (S) this;
    }

    @Override
    public URIParamSpec build() {
      return new URIParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  private Collection<Validation> validateOneURI(
          ServiceHandlerRegistry shr, ValidationContext context, String uriString) {
    // If the allowed substitution variable has been specified, we don't make any
    // assumption on its value, and just use an arbitrary substitution marker
    // that is unlikely to appear in the app URI.
    for (String subString: allowedSubstitutions) {
      // Each allowed substitution string is replaced by a fixed word before parsing. e.g. "${x}/p"
      // becomes "substitute/p".
      uriString = uriString.replace(subString, substitutionStr);
    }
    URI uri;
    try {
      uri = new URI(uriString);
    } catch (URISyntaxException e) {
      // uri is not valid
      return Collections.singleton(Validation.error(context, MessageWithArgs.of(
          "message.uriParamSpecValidator.invalidURI",
          e.getLocalizedMessage())));
    }

    if (this.allowedSchemes != null) {
      String scheme = uri.getScheme();
      boolean validScheme = allowedSchemes.contains(scheme);
      // If allowedRelative flag is set and URI is just a path, then marked as valid.
      if (!validScheme && !(scheme == null && allowRelative)) {
        return Collections.singleton(Validation.error(context, MessageWithArgs
            .of("message.uriParamSpecValidator.invalidScheme", allowedSchemes.toString())));
      }
    }
    if (uri.isOpaque() && !opaque) {
      return Collections.singleton(Validation.error(context, MessageWithArgs
        .of("message.uriParamSpecValidator.opaque")));
    }

    // A null return means valid. The caller tests for null, not for an empty collection.
    return null;
  }

  @Override
  protected java.util.Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    if (value == null) {
      return super.validate(shr, context, null);
    }
    String[] urlStrings;
    if (allowSpaceSeparated) {
      // With space separation, each whitespace-separated token is validated on its own, and the
      // first failing token's error is returned.
      urlStrings = ((String)value).split("\\s+");
    } else {
      urlStrings = new String[]{(String)value};
    }
    for (String urlString : urlStrings) {
      Collection<Validation> e = validateOneURI(shr, context, urlString);
      // Stops at the first invalid URI. Later tokens are not checked.
      if (e != null) return e;
    }

    // All URIs are valid, so apply the parent's validation.
    return super.validate(shr, context, value);
  }

}
