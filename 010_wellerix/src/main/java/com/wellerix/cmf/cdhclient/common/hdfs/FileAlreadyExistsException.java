/*
 * An IOException that carries the name of the file that already exists; the constructor rejects a
 * null name.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import com.google.common.base.Preconditions;

import java.io.IOException;

public class FileAlreadyExistsException extends IOException {

  private final String fileName;

  public FileAlreadyExistsException(String fileName, String message) {
    super(message);
    Preconditions.checkNotNull(fileName);
    this.fileName = fileName;
  }

  public String getFileName() {
    return  fileName;
  }
}
