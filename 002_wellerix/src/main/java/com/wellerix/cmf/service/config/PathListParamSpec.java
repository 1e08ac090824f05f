package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * A string-list parameter whose items must each be absolute paths; it carries path type, mode and
 * filesystem type for whatever creates or monitors the directories.
 */
public class PathListParamSpec extends StringListParamSpec {

  public PathParamSpec.PathType getPathType() {
    return pathType;
  }

  public PathParamSpec.FileSystemType getFileSystemType() {
    return fileSystemType;
  }

  private final PathParamSpec.PathType pathType;
  private final int mode;
  private final PathParamSpec.FileSystemType fileSystemType;
  private final boolean isMonitoredDirectory;

  public PathListParamSpec(Builder<?> builder) {
    super(builder);
    // Path type has no default in the builder, so building without calling pathType fails here.
    Preconditions.checkNotNull(builder.pathType);
    this.pathType = builder.pathType;
    this.mode = builder.mode;
    this.fileSystemType = builder.fileSystemType;
    this.isMonitoredDirectory = builder.isMonitoredDirectory;
  }
  
  public int getMode() {
    return mode;
  }
  
  public boolean isMonitoredDirectory() {
    return isMonitoredDirectory;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    // A null value is left to the string-list rules, which decide whether an unset value is
    // acceptable.
    if (value == null) {
      return super.validate(shr, context, value);
    }
    List<Validation> validations = Lists.newArrayList();
    // we've already checked that this is of type List<String>
    List<String> listVal = (List<String>) value;
    // now we check that each of the strings is a valid path
    String psDisplayName = getDisplayName();
    // Each item is checked against the conservative rule only; unlike a single path, list items
    // get no scheme stripping, substitutions, relaxed '@' or volatile-location check.
    for (String path : listVal) {
      // The path (item of list) should match absolute path conservative regex:
      // a forward slash followed by one or more alphanumeric or '-','+','=','_' or '.'
      MessageWithArgs error = PathParamSpec.checkValidAbsoluteConservativePath(psDisplayName, path);
      if (error != null) {
        validations.add(Validation.error(context, error));
      }
    }
    // A single passing check is returned only when no item failed; otherwise every failing item
    // yields its own error.
    if (validations.size() == 0) {
      validations.add(Validation.check(context));
    }
    return validations;
  }

  /**
   * Builder for {@link PathListParamSpec}.
   * <pre>
   * {@code
   *   PathListParamSpec.builder()
   *     .name(samePathList)
   *     .displayName("Same Path List Override")
   *     .description("The same path list")
   *     .separator(":")
   *     .pathType(PathType.SERVICE_SPECIFIC)
   *     .fileSystemType(PathParamSpec.FileSystemType.HDFS)
   *     .build()
   * }
   * </pre>
   */
  public static class Builder<S extends PathListParamSpec.Builder<S>>
      extends StringListParamSpec.Builder<S> {
    private PathParamSpec.PathType pathType;
    /**
     * 0755 octal: owner read/write/execute, group and others read/execute.
     */
    private int mode = PathParamSpec.DEFAULT_DIR_MODE;
    private PathParamSpec.FileSystemType fileSystemType = PathParamSpec.FileSystemType.LOCAL;
    private boolean isMonitoredDirectory = true;

    /**
     * Sets the path type.
     * 
     * @param pathType the file path type. May not be null.
     * @return the Builder.
     */
    public S pathType(PathParamSpec.PathType pathType) {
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

    public S fileSystemType(PathParamSpec.FileSystemType fileSystemType) {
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
     * Create the {@link PathListParamSpec}.
     * 
     */
    @Override
    public PathListParamSpec build() {
      return new PathListParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  @Override
  public boolean getExportAsVariable() {
    return this.pathType == PathParamSpec.PathType.LOCAL_DATA_DIR;
  }
}
