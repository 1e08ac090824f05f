package com.wellerix.enterprise;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes a file through a temporary file beside it: the target appears,
 * whole, only on {@link #commit()}; {@link #discardTemp()} drops what was
 * written (after a commit it does nothing).
 */
public class TempFileOutputStream extends FilterOutputStream {
  private final File target;
  private final File temp;
  private boolean closed = false;

  public TempFileOutputStream(File target) throws IOException {
    this(target, File.createTempFile(target.getName() + ".", ".tmp",
        target.getAbsoluteFile().getParentFile()));
  }

  private TempFileOutputStream(File target, File temp) throws IOException {
    super(new FileOutputStream(temp));
    this.target = target;
    this.temp = temp;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }

  @Override
  public void close() throws IOException {
    if (!closed) {
      closed = true;
      super.close();
    }
  }

  /** Closes the stream and puts the file in the place of the target. */
  public void commit() throws IOException {
    close();
    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
  }

  /** Closes the stream and deletes the temporary file, if it is still there. */
  public void discardTemp() {
    try {
      close();
    } catch (IOException e) {
      // The file is deleted anyway.
    }
    temp.delete();
  }
}
