package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * A special StringParamSpec which is expected to contain longer text,
 * such as a block of xml or json.
 */
public class ParagraphParamSpec extends StringParamSpec {
  private final String descriptionResource;

  /**
   * A paragraph can take its default from inline values or from resource files, but not from both.
   */
  protected ParagraphParamSpec(Builder<?> builder) {
    super(builder);

    this.descriptionResource = builder.descriptionResource;

    // Checked after super(builder) so that getDefaultValues() sees the inline defaults the parent
    // already stored.
    Preconditions.checkArgument(builder.defaultValueResources == null
        || getDefaultValues().asMapOfRanges().isEmpty(),
        "Can't mix default values and default resource values");

    if (null == builder.defaultValueResources) {
      return;
    }

    // Each range maps to a resource path; the file contents, not the path, become the default for
    // that range.
    Map<Range<Release>, String> defaultMapOfRanges =
        builder.defaultValueResources.asMapOfRanges();
    if (!defaultMapOfRanges.isEmpty()) {
      ImmutableRangeMap.Builder<Release, String> defValBuilder =
          ImmutableRangeMap.builder();

      for (Map.Entry<Range<Release>, String> e : defaultMapOfRanges.entrySet()) {
        defValBuilder.put(e.getKey(),
            ConfigGeneratorHelpers.loadFileToString(e.getValue()));
      }

      // This replaces the parent's defaults, trimmed to versions that have a property name.
      versionedDefaultValues =
          filterBySupportedVersion(defValBuilder.build(), getPropertyNameMap());
    }
  }

  public static Builder<?> builder() {
    return new Builder();
  }

  public static class Builder<S extends Builder<S>>
      extends StringParamSpec.Builder<S> {

    private String descriptionResource;
    private RangeMap<Release, String> defaultValueResources;

    public Builder() {
      // Leading and trailing whitespace is kept by default, since paragraph text may depend on it.
      super.untrimmedWhitespaceAllowed(true);
    }

    /**
     * Default value is loaded from a resource path.
     *
     * Illustration:
     *
     * ParagraphParamSpec.builder()
     *   .defaultValueResource("someFile.txt")
     *   .build()
     *
     * will load the contents of the resource 'someFile.txt' as the
     * default value for all versions.
     *
     * @param path Path to resource file.
     * @return this builder
     */

    public S defaultValueResource(String path) {
      return defaultValueResource(path, Constants.SERVICE_ALL_VERSIONS_RANGE);
    }

    /**
     * Default value is loaded from a resource path and applied uniformly for
     * the version range <code>versions</code>.
     *
     * @param path Path to resource file.
     * @param versions The version range supported.
     * @return this builder
     */

    public S defaultValueResource(String path, Range<Release> versions) {
      return defaultValueResource(ImmutableRangeMap.of(versions, path));
    }

    /**
     * Default values are loaded from resource paths, one per version range.
     *
     * @param defaultValueMap the resource path for each version range
     * @return this builder
     */

    public S defaultValueResource(RangeMap<Release, String> defaultValueMap) {
      // Only one resource default may be set; a second call of any overload throws
      // IllegalStateException.
      Preconditions.checkState(defaultValueResources == null);
      defaultValueResources = defaultValueMap;
      return (S) this;
    }

    /**
     * Description is loaded from a resource path.
     *
     * Illustration:
     *
     * ParagraphParamSpec.builder()
     *   .descriptionResource("someResource")
     *   .build()
     *
     * will load during description evaluated time, the contents of the
     * first of the following files (using the locale to be resolved):
     *
     * descriptionResource-description_en_US.txt (if present)
     * descriptionResource-description_en.txt (if present)
     * descriptionResource-description.txt (otherwise)
     *
     * @param path Path to resource file.
     * @return this builder
     */

    public S descriptionResource(String path) {
      descriptionResource = path;
      return (S) this;
    }

    /**
     * @return a built ParagraphParamSpec
     */

    @Override
    public ParagraphParamSpec build() {
      return new ParagraphParamSpec(this);
    }
  }

  @Override
  public String getDescription() {
    if (descriptionResource == null) {
      return super.getDescription();
    }

    Locale locale = I18n.getLocale();
    // The lookup tries language_country first, then language, then the bare file. For example,
    // en_US tries -description_en_US.txt, then -description_en.txt.
    String path = String.format("%s-description_%s_%s.txt",
        descriptionResource, locale.getLanguage(), locale.getCountry());
    URL resource = getClass().getResource(path);
    if (resource == null) {
      path = String.format("%s-description_%s.txt",
          descriptionResource, locale.getLanguage());
      resource = getClass().getResource(path);
    }
    // The last fallback path is not checked for existence; loadFileToString gets it as it is.
    if (resource == null) {
      path = String.format("%s-description.txt",
          descriptionResource);
    }

    return ConfigGeneratorHelpers.loadFileToString(path);
  }

  @Override
  @VisibleForTesting
  public String getDescriptionKey() {
    // A resource description has no i18n key, so this returns null whenever descriptionResource is
    // set.
    return null != descriptionResource ? null : super.getDescriptionKey();
  }
}
