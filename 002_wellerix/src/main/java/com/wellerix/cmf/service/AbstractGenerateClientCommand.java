/*
 * Base for commands that produce a client configuration as a Zip archive. Subclasses build the
 * archive and pass it to setResultData, which stores it on the command and names the file after
 * the subclass's getFilenamePrefix.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCommand;

/**
 * Base class for commands which generate client configurations. Check the
 * result data to get the configuration Zip archive.
 */
public abstract class AbstractGenerateClientCommand<T> extends AbstractCommandHandler<T> {

  public static final String NAME = "GenerateClient";

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDisplayName() {
    return "Generate Client Configuration";
  }

  @Override
  public String getHelp() {
    return  "Generate configuration for a client";
  }

  @Override
  public void update(DbCommand command) throws CommandException {
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    // do nothing
  }

  protected abstract String getFilenamePrefix(DbCommand cmd);

  /**
   * Sets the data, the zip MIME type and a derived name; for a prefix of "hdfs" the file is named
   * hdfs-clientconfig.zip.
   */
  protected void setResultData(DbCommand command, byte[] data) {
    command.setResultData(data);
    command.setResultDataMimeType("application/zip");
    String prefix = getFilenamePrefix(command);
    command.setResultDataFilename(prefix + "-clientconfig.zip");
  }
}
