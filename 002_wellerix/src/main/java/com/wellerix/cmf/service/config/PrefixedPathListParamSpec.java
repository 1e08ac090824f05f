package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PrefixedPathListParamSpec combines optional path prefixes (for example: 'file://')
 * with paths grouped by a separator (for example: ','), represented as a list of
 * {@link PrefixAndPath} values, where each PrefixAndPath pairs an optional
 * path prefix with its path. A PrefixedPathListParamSpec deals with:
 * - building lists of {@link PrefixAndPath} values from string representations
 *   via the {@link #parse(String)} method
 * - turning values into the string representation expected by config files via the
 *   {@link #toConfigFileString(List)} method
 * - value validation via the {@link #validate(ServiceHandlerRegistry, ValidationContext, Object)} method
 *
 * Configurable properties include:
 * - a required path type
 * - a list separator
 * - a minimum and maximum length, and a collection of suggestions
 * - mode, filesystem type, is-monitored directory
 * - a path prefix regex together with the versions that support it
 */
public class PrefixedPathListParamSpec extends ParamSpecImpl<List<PrefixedPathListParamSpec.PrefixAndPath>>
    implements SuggestionProvider<String> {

  /**
   * A simple struct to hold an Optional prefix and its validated path
   *
   * @see PrefixedPathListParamSpec#parse(String)
   */
  public static class PrefixAndPath {
    private final String prefix;
    private final String path;

    public PrefixAndPath(String prefix, String path) {
      this.prefix = prefix;
      this.path = path;
    }

    public String getPrefix() {
      return prefix;
    }

    public String getPath() {
      return path;
    }

    @Override
    public boolean equals(Object o) {
      // self check
      if (this == o) return true;
      // check for null
      if (o == null || getClass() != o.getClass()) return false;
      // field comparison
      PrefixAndPath that = (PrefixAndPath) o;
      return Objects.equal(path, that.path) &&
             Objects.equal(prefix, that.prefix);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(prefix, path);
    }
  }

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    PREFIX_OR_PATH_SYNTAX_ERROR(4),
    PREFIX_NOT_SUPPORTED_IN_VERSION(2);

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return String.format(
          "message.prefixedPathListParamSpecValidator." + name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  private final String separator;
  private final Splitter separatorSplitter;
  private final Joiner separatorJoiner;
  private final int minlen;
  private final int maxlen;
  private final PathParamSpec.PathType pathType;
  private final int mode;
  private final PathParamSpec.FileSystemType fileSystemType;
  private final boolean isMonitoredDirectory;
  private final String prefixRegex;
  private final Pattern prefixPattern;
  private final RangeSet<Release> prefixSupportedVersions;
  private final Set<String> suggestions;

  protected PrefixedPathListParamSpec(Builder<?> b) {
    super(b);
    Preconditions.checkArgument(b.minLen <= b.maxLen);
    Preconditions.checkArgument(b.minLen <= b.maxLen);
    Preconditions.checkNotNull(b.pathType);

    this.separator = b.separator;
    // Entries are trimmed and empty ones dropped, so "a,,b" and " a , b " both give two entries.
    this.separatorSplitter = Splitter.on(separator).trimResults().omitEmptyStrings();
    this.separatorJoiner = Joiner.on(separator);
    this.minlen = b.minLen;
    this.maxlen = b.maxLen;
    this.pathType = b.pathType;
    this.mode = b.mode;
    this.fileSystemType = b.fileSystemType;
    this.isMonitoredDirectory = b.isMonitoredDirectory;

    if (b.prefixRegex != null) {
      this.prefixRegex = b.prefixRegex;
      // Prefix versions are narrowed by the property's versioned names; without a prefix regex the
      // set is empty, so any non-empty prefix fails validation.
      this.prefixSupportedVersions =
          filterBySupportedVersion(b.prefixSupportedVersions, versionedPropertyNames);
      // The first group is the prefix (if found), the last group the path.
      String regex = String.format("^\\s*(%s)?\\s*(.+)?$", b.prefixRegex);
      this.prefixPattern = Pattern.compile(regex);
    } else {
      this.prefixRegex = null;
      this.prefixSupportedVersions = ImmutableRangeSet.of();
      this.prefixPattern = null;
    }

    // Set suggestions
    this.suggestions = b.suggestions != null ? ImmutableSet.copyOf(b.suggestions) : null;
  }

  public static class Builder<S extends Builder<S>>
      extends ParamSpecImpl.Builder<S, List<PrefixAndPath>> {
    private String separator = ",";
    private int maxLen = Integer.MAX_VALUE;
    private int minLen = 0;
    private PathParamSpec.PathType pathType;
    private int mode = 0755;
    private PathParamSpec.FileSystemType fileSystemType = PathParamSpec.FileSystemType.LOCAL;
    private boolean isMonitoredDirectory = true;
    private String prefixRegex;
    private RangeSet<Release> prefixSupportedVersions;
    private Collection<String> suggestions;

    public PrefixedPathListParamSpec build() {
      return new PrefixedPathListParamSpec(this);
    }

    public S separator(String separator) {
      this.separator = separator;
      return (S) this;
    }

    public S minLen(int minLen) {
      this.minLen = minLen;
      return (S) this;
    }

    public S maxLen(int maxLen) {
      this.maxLen = maxLen;
      return (S) this;
    }

    public S pathType(PathParamSpec.PathType pathType) {
      this.pathType = pathType;
      return (S) this;
    }

    public S mode(int mode) {
      this.mode = mode;
      return (S) this;
    }

    public S fileSystemType(PathParamSpec.FileSystemType fileSystemType) {
      this.fileSystemType = fileSystemType;
      return (S) this;
    }

    public S isMonitoredDirectory(boolean isMonitoredDirectory) {
      this.isMonitoredDirectory = isMonitoredDirectory;
      return (S) this;
    }

    /**
     * Sets a prefix restriction regex as well as the supported versions.
     *
     * @param regex the regex an optional prefix of each path has to match
     * @param supportedVersions for the above prefix regex to apply
     * @return the current builder
     */
    public S prefixRegex(String regex, Range<Release> supportedVersions) {
      Preconditions.checkState(this.prefixRegex == null);
      Preconditions.checkNotNull(regex);
      Preconditions.checkNotNull(supportedVersions);
      this.prefixRegex = regex;
      this.prefixSupportedVersions = ImmutableRangeSet.of(supportedVersions);
      return (S) this;
    }

    public S suggestions(Collection<String> suggestions) {
      this.suggestions = suggestions;
      return (S) this;
    }
  }

  public static Builder<?> builder() {
    return new Builder();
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

  public PathParamSpec.PathType getPathType() {
    return pathType;
  }

  public PathParamSpec.FileSystemType getFileSystemType() {
    return fileSystemType;
  }

  public int getMode() {
    return mode;
  }

  public boolean isMonitoredDirectory() {
    return isMonitoredDirectory;
  }

  @Override
  public boolean isSuppressible() {
    return true;
  }

  /**
   * Returns a copy of the default, so callers modifying the result don't change the shared default.
   * @return a copy of the default value, or null if there is none
   */
  @Override
  public List<PrefixAndPath> getDefaultValueNoVersion() {
    List<PrefixAndPath> def = super.getDefaultValueNoVersion();
    return def == null ?
        null :
        Lists.newArrayList(def);
  }

  /**
   * Returns a copy of the default, so callers modifying the result don't change the shared default.
   * @return a copy of the default value, or null if there is none
   */
  @Override
  public List<PrefixAndPath> getDefaultValue(Release version) {
    List<PrefixAndPath> def = super.getDefaultValue(version);
    return def == null ?
        null :
        Lists.newArrayList(def);
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
                                         ValidationContext context, Object value) {
    if (value == null) {
      return super.validate(shr, context, null);
    }

    Release version = ParamSpecUtils.getVersionToCheckFor(context);
    boolean prefixSupported = prefixSupportedVersions.contains(version);

    List<Validation> validations = Lists.newArrayList();
    List<PrefixAndPath> pnpList = (List<PrefixAndPath>) value;
    for (PrefixAndPath pnp : pnpList) {
      MessageWithArgs error =
          PathParamSpec.checkValidAbsoluteConservativePath(
              getDisplayName(),
              pnp.getPath());
      if (error != null) {
        // When prefixes are supported, the path error is replaced by one that shows both the
        // prefix regex and the accepted path pattern.
        if (prefixSupported) {
          error = MessageWithArgs.of(
              I18nKeys.PREFIX_OR_PATH_SYNTAX_ERROR,
              getDisplayName(),
              pnp.getPath(),
              prefixRegex,
              "(/[-+=_.a-zA-Z0-9]+)+(/)*");
        }
        validations.add(Validation.error(context, error));
      }

      // A non-empty prefix is rejected in versions that don't support prefixes, even when its path
      // is valid.
      if (!prefixSupported && !Strings.isNullOrEmpty(pnp.getPrefix())) {
        validations.add(Validation.error(context,
            MessageWithArgs.of(I18nKeys.PREFIX_NOT_SUPPORTED_IN_VERSION, pnp.getPrefix(), version.toString())));
      }
    }

    // An empty list, or one where every entry is valid, yields a single CHECK.
    if (validations.size() == 0) {
      validations.add(Validation.check(context));
    }

    return validations;
  }

  @Override
  public List<PrefixAndPath> parse(String dbRepresentation) throws ParamParseException {
    List<PrefixAndPath> ret = Lists.newArrayList();
    for (String prefixedPath : separatorSplitter.split(dbRepresentation)) {
      String prefix;
      String path;
      if (prefixPattern != null) {
        Matcher prefixMatcher = prefixPattern.matcher(prefixedPath);
        boolean matches = prefixMatcher.matches();
        // An entry that doesn't fit the prefix pattern throws IllegalArgumentException, not
        // ParamParseException.
        Preconditions.checkArgument(matches);
        // Missing groups become "", so a prefix-only entry yields an empty path.
        prefix = Strings.nullToEmpty(prefixMatcher.group(1));
        path = Strings.nullToEmpty(prefixMatcher.group(prefixMatcher.groupCount()));
      } else {
        prefix = "";
        path = prefixedPath;
      }
      ret.add(new PrefixAndPath(prefix, path));
    }
    return ret;
  }

  @Override
  public String toConfigFileString(List<PrefixAndPath> value) {
    List<String> prefixedPaths = Lists.newArrayListWithCapacity(value.size());
    for (PrefixAndPath pnp : value) {
      prefixedPaths.add(pnp.getPrefix() + pnp.getPath());
    }
    return separatorJoiner.join(prefixedPaths);
  }

  public List<String> parseToStringList(String dbRepresentation) throws ParamParseException {
    // Splits without prefix handling, so any prefixes stay inside the returned strings.
    return Lists.newArrayList(separatorSplitter.split(dbRepresentation));
  }

  public List<String> extractPaths(Map<String, Object> configs) {
    List<PrefixAndPath> pnps = this.extract(configs);
    return pnps == null ?
        null :
        getPaths(pnps);
  }

  public static List<String> getPaths(List<PrefixAndPath> pnps) {
    List<String> paths = Lists.newArrayListWithCapacity(pnps.size());
    for (PrefixAndPath pnp : pnps) {
      paths.add(pnp.getPath());
    }
    return paths;
  }

  @Override
  public Set<String> getSuggestions() {
    return suggestions;
  }
}
