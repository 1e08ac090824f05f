package com.wellerix.enterprise;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Tar archives, made and unpacked by the system's tar, which keeps owners'
 * file modes (archives of key directories need them).
 */
public class ArchiveUtils {

  private ArchiveUtils() {
  }

  /**
   * Unpacks the tar archive (gzipped or not) into the directory.
   *
   * @throws RuntimeException if tar fails.
   */
  public static void runTarExtract(byte[] tar, String directory) {
    boolean gzip = tar.length > 1 && (tar[0] & 0xff) == 0x1f && (tar[1] & 0xff) == 0x8b;
    List<String> cmd = Lists.newArrayList("tar", gzip ? "-xzf" : "-xf", "-", "-C", directory);
    runTar(cmd, tar);
  }

  /**
   * The tar archive of the directory's content.
   *
   * @param gzip whether to compress it with gzip.
   * @throws RuntimeException if tar fails.
   */
  public static byte[] runTarCompress(String directory, boolean gzip) {
    List<String> cmd = Lists.newArrayList("tar", gzip ? "-czf" : "-cf", "-", "-C", directory, ".");
    return runTar(cmd, null);
  }

  private static byte[] runTar(List<String> cmd, byte[] input) {
    try {
      Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      try (OutputStream stdin = p.getOutputStream()) {
        if (input != null) {
          stdin.write(input);
        }
      }
      byte[] out;
      try (InputStream stdout = p.getInputStream()) {
        out = ByteStreams.toByteArray(stdout);
      }
      int rc = p.waitFor();
      if (rc != 0) {
        throw new RuntimeException(cmd + " failed with exit code " + rc);
      }
      return out;
    } catch (IOException e) {
      throw new RuntimeException("Could not run " + cmd, e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException("Interrupted while running " + cmd, e);
    }
  }
}
