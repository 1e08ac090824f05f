package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * A string parameter holding one absolute path, validated syntactically and, for Cloudera Manager
 * server paths, against the server's own filesystem.
 */
public class PathParamSpec extends StringParamSpec {

  public enum FileSystemType {
    LOCAL, HDFS
  }

  public enum PathType {
    LOG_DIR(true), //
    LOCAL_DATA_DIR(true), //
    LOCAL_MANAGED_DIR(true), //
    LOCAL_DATA_FILE(false), //
    CM_SERVER_DIR(false), //
    HEAP_DUMP_DIR(true), //
    STACKS_DIR(true), //
    SERVICE_SPECIFIC(false), //
    CM_SERVER_FILE(false); //

    /**
     * Whether directories of this type are created automatically; only the log, local data, local
     * managed, heap dump and stacks types are.
     */
    private final boolean autoCreated;

    PathType(boolean autoCreated) {
      this.autoCreated = autoCreated;
    }

    public boolean isAutoCreated() {
      return autoCreated;
    }
  }

  /**
   * POSIX specifies the default mode used to create files and directories when
   * files and directories don't exist.  Typically this is set to mean all users can
   * read and execute.
   */
  public static final int DEFAULT_DIR_MODE = 0755;

  /**
   * Locations that may not persist across reboots.
   */
  private static final String[] VOLATILE_PREFIXES = new String[]{
    "/var/run",
    "/run",
    "/tmp",
  };

 // Flag to expose all path configs in the CM wizard
 private static final boolean EXPOSE_ALL_PATHS_IN_WIZARD =
     Boolean.getBoolean("expose.all.path.configs.in.wizard");
 
  private Set<String> allowedSubstitutions;

  public PathType getPathType() {
    return pathType;
  }

  public FileSystemType getFileSystemType() {
    return fileSystemType;
  }

  private static final String substitutionStr = "substitute";

  public static enum ValidationLevel {
    // Don't perform the check
    IGNORE,
    // Perform the check and warn on failure
    WARN,
    // Perform the check and error on failure
    ERROR
  }

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    // 1 arg {var name}
    // 2 args {var name} {value}
    // 3 args {var name} {value} {regex}
    PATH_SYNTAX_ERROR("pathSyntaxError", 3),
    NAMELESS_PATH_SYNTAX_ERROR("namelessPathSyntaxError", 2),
    PATH_CANNOT_CONTAIN_PARENT("pathCannotContainParent", 2),
    NAMELESS_PATH_CANNOT_CONTAIN_PARENT("namelessPathCannotContainParent", 1),
    PATH_DOES_NOT_EXIST("pathDoesNotExist", 2),
    PATH_IS_NOT_READABLE("noReadPermissionToPath", 2),
    PATH_IS_NOT_WRITABLE("noWritePermissionToPath", 2),
    VOLATILE_LOCATION("pathInVolatileLocation", 1),
    FILE_DOES_NOT_EXIST("fileDoesNotExist", 2),
    FILE_IS_NOT_READABLE("noReadPermissionToFile", 2);

    private final String suffix;
    private final int argc;

    private I18nKeys(String suffix, int argc) {
      this.suffix = suffix;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return "message." + suffix;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Conservative regex for absolute paths: one or more parts, each a forward slash followed by
   * one or more alphanumeric or '-','+','=','_' or '.', followed by optional forward slashes.
   */
  private static final Pattern CONSERVATIVE_PATH =
      Pattern.compile("(/[-+=_.a-zA-Z0-9]+)+(/)*");

  @VisibleForTesting
  public static final String CONSERVATIVE_PATH_RE = "(/[-+=_.a-zA-Z0-9]+)+(/)*";
  /**
   * Allow @ sign in path names so resource templates with @ substitution variables can be used.
   */
  public static final String RELAXED_PATH_RE = "(/[-+=_.@a-zA-Z0-9]+)+(/)*";
  private static final Pattern RELAXED_PATH =
      Pattern.compile(RELAXED_PATH_RE);

  /**
   * This deliberately disallows .. as a part of the path.
   */
  private static final String CONTAINS_PARENT_RE = "/[.][.](/|$)";

  private static final Pattern CONTAINS_PARENT = Pattern.compile(CONTAINS_PARENT_RE);

  private final Set<String> allowedSchemes;
  private final String matchingVariable;
  private final boolean relaxedPath;

  /**
   * When set, this path is translated to be a path relative to the hdfs prefix directory for
   * this service.
   */
  private final boolean translateToBaseHdfs;

  private final PathType pathType;
  private final int mode;
  private final FileSystemType fileSystemType;
  private final boolean isMonitoredDirectory;
  private final ValidationLevel volatileLocation;

  public boolean isTranslateToBaseHdfs() {
    return translateToBaseHdfs;
  }

  public int getMode() {
    return mode;
  }

  public boolean isMonitoredDirectory() {
    return isMonitoredDirectory;
  }

  @Override
  public String parse(String value) throws ParamParseException {
    // Leading and trailing whitespace is removed from the stored value.
    return StringUtils.trim(value);
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    // Null or empty values are left to the string rules, so an unset optional path is not rejected
    // here.
    if (value == null || value.toString().isEmpty()) {
      return super.validate(shr, context, value);
    }
    String path = (String)value;
    // The matching variable is accepted verbatim, only trailing or leading whitespace aside, and
    // skips every other check.
    if (matchingVariable != null && matchingVariable.equals(path.trim())) {
      return Collections.singleton(Validation.check(context));
    }

    // Remove any scheme that has been specified
    if (allowedSchemes != null) {
      for (String scheme : allowedSchemes) {
        String prefix = String.format("%s:/", scheme);
        if (path.startsWith(prefix)) {
          path = path.substring(prefix.length());
          break;
        }
      }
    }

    // Replace all substitution string with a static string as we can't
    // predict the value.
    // In the case that the rest of the path starts with substitution string,
    // we need to keep a slash in front in order not to bypass the root path
    // check.
    for (String subString : allowedSubstitutions) {
      // When a substitution starts the path, e.g. "${x}/data", it becomes "/substitute/data" so
      // the absolute-path check still passes; elsewhere it becomes "substitute" with no slash
      // added.
      if (path.indexOf(subString) == 0) {
        path = path.replace(subString, "/" + PathParamSpec.substitutionStr);
      } else {
        path = path.replace(subString, PathParamSpec.substitutionStr);
      }
    }

    String psDisplayName = getDisplayName();
    MessageWithArgs error = null;
    if (!relaxedPath) {
      error = checkValidAbsoluteConservativePath(psDisplayName, path);
    } else {
      error = checkValidAbsoluteRelaxedPath(psDisplayName, path);
    }
    if (error != null) {
      return Collections.singleton(Validation.error(context, error));
    }

    // The volatile check runs after substitution, so a path of "/tmp" followed by a substitution
    // still counts as volatile.
    Validation val = checkVolatileLocation(path, volatileLocation, context, getDisplayName());
    if (val != null) {
      return Collections.singleton(val);
    }

    // Only server-side path types are checked against the filesystem, and that is the filesystem
    // of the process running this validation.
    if (pathType == PathType.CM_SERVER_DIR) {
      error = checkDirValidity(psDisplayName, path);
      if (error != null) {
        return Collections.singleton(Validation.error(context, error));
      }
    } else if (pathType == PathType.CM_SERVER_FILE) {
      error = checkFileValidity(psDisplayName, path);
      if (error != null) {
        return Collections.singleton(Validation.error(context, error));
      }
    }

    return Collections.singleton(Validation.check(context));
  }

  /**
   * Test to see if the specified directory is within a volatile location in the filesystem that
   * may not persist across reboots. This method does not consult the filesystem.
   *
   * @param value The directory name to check
   * @return {@code true} if the directory is at or below one of the known volatile locations
   */
  private static boolean isVolatileLocation(String value) {
    // Trailing slashes are stripped so "/run/" is treated as "/run".
    value = StringUtils.stripEnd(value, "/");
    for (int ii = 0; ii < VOLATILE_PREFIXES.length; ii++) {
      if (value.equals(VOLATILE_PREFIXES[ii]) ||
          value.startsWith(VOLATILE_PREFIXES[ii] + "/")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Create a {@link Validation} that describes problems with specifying a volatile location for a
   * directory.
   *
   * @param value   The directory name to check
   * @param level   Indicates how to construct the {@link Validation}
   * @param context The validation context to associate with the {@link Validation}
   * @param psDisplayName The display name for the path config
   * @return A {@code Validation} instance reflecting the check, or {@code null} if the check
   *         passed or is ignored
   */
  static Validation checkVolatileLocation(String value, ValidationLevel level,
      ValidationContext context, String psDisplayName) {
    if (isVolatileLocation(value)) {
      MessageWithArgs msg = MessageWithArgs.of(I18nKeys.VOLATILE_LOCATION, psDisplayName);
      switch (level) {
        case IGNORE:
          return null;
        case WARN:
          return Validation.warning(context, msg);
        case ERROR:
          return Validation.error(context, msg);
        // Reached only if a new ValidationLevel is added without a case here.
        default:
          // all possible ValidationLevel values should be handled above.
          throw new IllegalArgumentException("unknown :" + level.name());
      }
    }
    // No error found since this is not a volatile location
    return null;
  }

  /**
   * Validate that the specified string is an acceptable absolute conservative path, according to the syntax.
   *
   * @param path The absolute path name to try
   * @return An error message describing the test failure, or null if the test is ok.
   */
  @VisibleForTesting
  static MessageWithArgs checkValidAbsoluteConservativePath(String psDisplayName, String path) {
    // The parent check runs first because ".." components also match the character class of the
    // regex, so the regex alone would accept them.
    if (CONTAINS_PARENT.matcher(path).find()) {
      return MessageWithArgs.of(I18nKeys.PATH_CANNOT_CONTAIN_PARENT, psDisplayName, path);
    }
    if (CONSERVATIVE_PATH.matcher(path).matches()) {
      // matched pattern, that's good enough
      return null;
    }
    return MessageWithArgs.
        of(I18nKeys.PATH_SYNTAX_ERROR, psDisplayName, path, CONSERVATIVE_PATH_RE);
  }

  /**
   * Validate that the specified string is an acceptable absolute relaxed path, according to the syntax.
   *
   * @param path The absolute path name to try
   * @return An error message describing the test failure, or null if the test is ok.
   */
  @VisibleForTesting
  static MessageWithArgs checkValidAbsoluteRelaxedPath(String psDisplayName, String path) {
    if (CONTAINS_PARENT.matcher(path).find()) {
      return MessageWithArgs.of(I18nKeys.PATH_CANNOT_CONTAIN_PARENT, psDisplayName, path);
    }
    if (RELAXED_PATH.matcher(path).matches()) {
      // matched pattern, that's good enough
      return null;
    }
    return MessageWithArgs.
        of(I18nKeys.PATH_SYNTAX_ERROR, psDisplayName, path, RELAXED_PATH_RE);
  }

  /**
   * Validate that the specified string is an acceptable absolute conservative path, according to the syntax.
   *
   * @param path The absolute path name to try
   * @return An error message describing the test failure, or null if the test is ok.
   */
  public static MessageWithArgs checkValidAbsoluteConservativePath(String path) {
    if (CONTAINS_PARENT.matcher(path).find()) {
      return MessageWithArgs.of(I18nKeys.NAMELESS_PATH_CANNOT_CONTAIN_PARENT, path);
    }
    if (CONSERVATIVE_PATH.matcher(path).matches()) {
      // matched pattern, that's good enough
      return null;
    }
    return MessageWithArgs.
        of(I18nKeys.NAMELESS_PATH_SYNTAX_ERROR, path, CONSERVATIVE_PATH_RE);
  }

  /**
   * Make sure that the path points to a readable/writable directory.
   * @param psDisplayName the path config display name.
   * @param path the path to examine.
   * @return an MessageWithArgs describing a validation failure, if any.
   */
  @VisibleForTesting
  static MessageWithArgs checkDirValidity(String psDisplayName, String path) {
    File f = new File(path);
    // Both a missing path and a path that is not a directory are reported as "does not exist".
    if (!f.exists() || !f.isDirectory()) {
      return MessageWithArgs.of(I18nKeys.PATH_DOES_NOT_EXIST, psDisplayName, path);
    }
    if (!f.canRead()) {
      return MessageWithArgs.of(I18nKeys.PATH_IS_NOT_READABLE, psDisplayName, path);
    }
    if (!f.canWrite()) {
      return MessageWithArgs.of(I18nKeys.PATH_IS_NOT_WRITABLE, psDisplayName, path);
    }
    return null;
  }

  /**
   * Make sure that the path points to a readable file.
   * @param psDisplayName the path config display name.
   * @param file the path to examine.
   * @return an MessageWithArgs describing a validation failure, if any.
   */
  @VisibleForTesting
  static MessageWithArgs checkFileValidity(String psDisplayName, String file) {
    File f = new File(file);
    // A directory at this path is reported as a missing file.
    if (!f.exists() || !f.isFile()) {
      return MessageWithArgs.of(I18nKeys.FILE_DOES_NOT_EXIST, psDisplayName, file);
    }
    if (!f.canRead()) {
      return MessageWithArgs.of(I18nKeys.FILE_IS_NOT_READABLE, psDisplayName, file);
    }
    return null;
  }

  public PathParamSpec(Builder<?> builder) {
    super(builder);
    // Path type has no default in the builder, so building without calling pathType fails here.
    Preconditions.checkNotNull(builder.pathType);
    this.pathType = builder.pathType;
    this.mode = builder.mode;
    this.fileSystemType = builder.fileSystemType;
    this.isMonitoredDirectory = builder.isMonitoredDirectory;
    this.volatileLocation = builder.volatileLocation;
    this.allowedSchemes = builder.allowedSchemes;
    this.matchingVariable = builder.matchingVariable;
    this.allowedSubstitutions = builder.allowedSubstitutions;
    this.translateToBaseHdfs = builder.translateToBaseHdfs;
    this.relaxedPath = builder.relaxedPath;
  }

  /**
   * Builder for {@link PathParamSpec}.
   * <pre>
   * {@code
   *   PathParamSpec.builder()
   *     .name(user)
   *     .configName(OOZIE_USER)
   *     .displayName("User")
   *     .description("A local UNIX user, which is used to Oozie so that that the application runs
   *       with the correct permissions.")
   *     .defaultResolver(DefaultsFactory.fromRole(OOZIE_USER))
   *     .build();
   * }
   * </pre>
   */
  public static class Builder<S extends PathParamSpec.Builder<S>>
      extends StringParamSpec.Builder<S> {
    private PathType pathType;
    private int mode = DEFAULT_DIR_MODE;
    private FileSystemType fileSystemType = FileSystemType.LOCAL;
    private boolean isMonitoredDirectory = true;
    private ValidationLevel volatileLocation = ValidationLevel.IGNORE;
    private Set<String> allowedSchemes;
    private String matchingVariable;
    /**
     * Defaults to an empty set so validate can iterate it without a null check; passing null to
     * substitutionStrings would break that.
     */
    private Set<String> allowedSubstitutions = Collections.emptySet();
    private boolean relaxedPath = false;
    private boolean translateToBaseHdfs = false;

    @Override
    public PathParamSpec build() {
      // The wizard flag is applied at build time, so it overrides whatever wizard setting was made
      // on this builder before.
      if (EXPOSE_ALL_PATHS_IN_WIZARD) {
        autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);
      }
      return new PathParamSpec(this);
    }

    /**
     * Sets the path type.
     *
     * @param pathType the file path type. May not be null.
     * @return the Builder.
     */
    public S pathType(PathType pathType) {
      this.pathType = pathType;
      return (S) this;
    }

    /**
     * Set the mode bits for the directory. See
     * {@link com.wellerix.cmf.model.DbRole#fileSystemMode}.
     *
     * @param mode the mode bits to set.
     * @return the Builder.
     */
    public S mode(int mode) {
      this.mode = mode;
      return (S) this;
    }

    public S fileSystemType(FileSystemType fileSystemType) {
      this.fileSystemType = fileSystemType;
      return (S) this;
    }

    /**
     * Whether the specified directory should be monitored by Cloudera Manager.
     *
     * @param isMonitoredDirectory true for a monitored directory, false otherwise.
     * @return the Builder.
     */
    public S isMonitoredDirectory(boolean isMonitoredDirectory) {
      this.isMonitoredDirectory = isMonitoredDirectory;
      return (S) this;
    }

    /**
     * Set the parameter to request {@link PathParamSpec} to perform a volatile location check
     * for the parameter.
     *
     * @param level Indicates how to construct the {@link Validation}
     * @return the Builder.
     */
    public S whenVolatileLocation(ValidationLevel level) {
      volatileLocation = level;
      return (S) this;
    }

    /**
     * Set the set of allowed scheme prefixes on paths (a scheme prefix is the part of a path before
     * :/). Paths with schemes are validated after the scheme is removed.
     *
     * @param allowedSchemes The set of allowed scheme prefixes (without the trailing :/).
     * @return the Builder.
     */
    public S allowedSchemes(Set<String> allowedSchemes) {
      this.allowedSchemes = allowedSchemes;
      return (S) this;
    }

    /**
     * Set the set of substitution strings allowed on the path. We replace
     * these with safe values as the value of the substitution is unknown
     * at this time.
     *
     * @return the Builder.
     */
    public S substitutionStrings(Set<String> allowedSubstitutions) {
      this.allowedSubstitutions = allowedSubstitutions;
      return (S) this;
    }

    /**
     * Set a string that describes a parameter value that is acceptable no matter what the current
     * validation rules say. This parameter should be a short ASCII string with no problematic characters (such
     * as trailing or leading white-space).
     *
     * @param matchingVariable The explicitly allowed parameter value
     * @return the Builder
     */
    public S matchingVariable(String matchingVariable) {
      this.matchingVariable = matchingVariable;
      return (S) this;
    }

    /**
     * Whether the path should be prefixed with the base hdfs directory of the cluster.
     *
     * @param translateToBaseHdfs Whether the path should be translated to the base hdfs
     * directory for a cluster.
     * @return the Builder.
     */
    public S translateToBaseHdfs(boolean translateToBaseHdfs) {
      this.translateToBaseHdfs = translateToBaseHdfs;
      return (S) this;
    }

    /**
     * Method to set relaxedPath to allow @ sign in path names so resource
     * templates with @ substitution variables can be used.
     *
     * @param relaxedPath Whether the path should be relaxed
     * @return the Builder.
     */
    public S relaxedPath(boolean relaxedPath) {
      this.relaxedPath = relaxedPath;
      return (S) this;
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  @Override
  public boolean getExportAsVariable() {
    return this.pathType == PathType.LOCAL_DATA_DIR;
  }
  
}
