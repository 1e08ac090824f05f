package com.wellerix.cmf.protocol;

/**
 * The directory a process writes its collected stacks to. It goes to the agent as a plain {@link DirectoryResource}.
 */
public class StacksDirectoryResource extends DirectoryResource {

  public StacksDirectoryResource(String path, String user, String group, int mode) {
    super(path, user, group, mode);
  }
}
