package com.wellerix.server.cmf.node;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.schmizz.sshj.xfer.InMemorySourceFile;

/**
 * A file to send to a host whose contents are a classpath resource, looked up by name relative to
 * this package.
 */
public class ResourceFile extends InMemorySourceFile {
  private final String name;

  public ResourceFile(String name) {
    this.name = Preconditions.checkNotNull(name);
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * The size of the resource in bytes, or -1 when there is no such resource.
   */
  @Override
  public long getLength() {
    InputStream is = ResourceFile.class.getResourceAsStream(name);
    if (is == null) {
      return -1;
    }
    try {
      return ByteStreams.toByteArray(is).length;
    } catch (IOException e) {
      return -1;
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        // nothing more to read
      }
    }
  }

  @Override
  public InputStream getInputStream() throws IOException {
    InputStream is = ResourceFile.class.getResourceAsStream(name);
    if (is == null) {
      throw new FileNotFoundException("No resource " + name);
    }
    return is;
  }

  /**
   * The contents of the resource.
   */
  public byte[] getBytes() throws IOException {
    try (InputStream is = getInputStream()) {
      return ByteStreams.toByteArray(is);
    }
  }
}
