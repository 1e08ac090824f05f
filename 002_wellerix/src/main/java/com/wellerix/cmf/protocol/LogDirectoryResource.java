package com.wellerix.cmf.protocol;

/**
 * A log directory of a process; the server lists it among the role's logs. It goes to the agent as a plain {@link DirectoryResource}.
 */
public class LogDirectoryResource extends DirectoryResource {

  public LogDirectoryResource(String path, String user, String group, int mode) {
    super(path, user, group, mode);
  }
}
