package com.wellerix.cmf.protocol;

/**
 * The directory a process writes its heap dumps to. It goes to the agent as a plain {@link DirectoryResource}.
 */
public class HeapDumpDirectoryResource extends DirectoryResource {

  public HeapDumpDirectoryResource(String path, String user, String group, int mode) {
    super(path, user, group, mode);
  }
}
