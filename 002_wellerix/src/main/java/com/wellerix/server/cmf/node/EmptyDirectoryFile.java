/*
 * Presents a named, empty directory as a source for sshj transfers. It has no children, zero
 * length, no content stream and mode 0755.
 */
package com.wellerix.server.cmf.node;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import net.schmizz.sshj.xfer.LocalFileFilter;
import net.schmizz.sshj.xfer.LocalSourceFile;

/**
 * An implementation of LocalSourceFile representing an empty directory with the
 * given name.
 */
public class EmptyDirectoryFile implements LocalSourceFile {
  private final String name;

  public EmptyDirectoryFile(String name) {
    this.name = name;
  }

  @Override
  public Iterable<? extends LocalSourceFile> getChildren(
      LocalFileFilter localFileFilter) throws IOException {
    return Collections.emptySet();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // There is no file content, since isDirectory reports true and getLength is zero.
    return null;
  }

  @Override
  public long getLastAccessTime() throws IOException {
    // providesAtimeMtime returns false, which tells callers not to ask for these times.
    throw new AssertionError("Unimplemented");
  }

  @Override
  public long getLastModifiedTime() throws IOException {
    throw new AssertionError("Unimplemented");
  }

  @Override
  public long getLength() {
    return 0;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int getPermissions() throws IOException {
    // Octal: read, write and execute for the owner, and read and execute for group and others.
    return 0755;
  }

  @Override
  public boolean isDirectory() {
    return true;
  }

  @Override
  public boolean isFile() {
    return false;
  }

  @Override
  public boolean providesAtimeMtime() {
    return false;
  }
}
