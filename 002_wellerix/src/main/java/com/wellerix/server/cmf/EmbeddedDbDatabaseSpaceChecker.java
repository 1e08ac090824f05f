package com.wellerix.server.cmf;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.util.List;

import org.apache.commons.compress.utils.Charsets;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the embedded Postgres process through /proc and reports free space under its -D data
 * directory. Linux only.
 */
public class EmbeddedDbDatabaseSpaceChecker {
  private static final Logger LOG = LoggerFactory.getLogger(EmbeddedDbDatabaseSpaceChecker.class);
  private static final Logger THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // Max number of command line args to parse; the arguments we're
  // interested in are near the front.
  private static final int MAX_ARGS = 10;

  /**
   * Checks the amount of free space on the file system where the embedded
   * Postgres data directory lives.
   * Note: This method is quite ugly as it parses /proc. There is some concern
   * that the method is fragile.  Using this method in any other context may
   * cause unintended consequences.
   *
   * @return usable space in bytes or null on error
   */
  public Long checkDataDirectorySpace() {
    try {
      File proc = new File("/proc");
      // No proc, presumably we're not on Linux.
      if (!proc.exists()) {
        return null;
      }

      // Each process has a directory in /proc holding its 'environ' and
      // 'cmdline' files, which may not be readable.
      for (File process : proc.listFiles()) {
        byte[] bytes;
        try {
          // First check if this process is likely to have read permissions
          // set. Reading might fail for various reasons, just swallow the
          // exception and continue.
          File environ = new File(process, "environ");
          // An unreadable environ is used as a cheap sign that the process belongs to another
          // user.
          if (!environ.canRead()) {
            continue;
          }
          // If the cmdline is not readable, go no further.
          File cmdline = new File(process, "cmdline");
          if (!cmdline.canRead()) {
            continue;
          }
          // The cmdline arguments are NUL-delimited.
          bytes = Files.toByteArray(cmdline);
        } catch (Exception e) {
          continue;
        }

        // Parse out the location of the postgres data directory.
        String dir = parseCmdline(bytes);
        // No dir found, go no further.
        if (dir == null) {
          continue;
        }
        // Usable space
        return freeSpace(dir);
      }
    } catch (Exception e) {
      THROTTLED_LOG.error("Failed get embedded db space.", e);
    }
    return null;
  }

  /**
   * Parses the command line of a process to find the postgres data directory.
   * The expected format of the command line is
   * platform-specific-prefixpostgres -D directory
   */
  @VisibleForTesting
  String parseCmdline(byte[] bytes) {
    List<String> args = Lists.newArrayList();
    int start = 0;
    // Only arguments ended by a NUL are collected, so a trailing argument with no NUL is dropped.
    // The scan stops after MAX_ARGS arguments.
    for (int i = 0;
         i < bytes.length && args.size() < MAX_ARGS;
         i++) {
      if (bytes[i] == 0) {
        args.add(new String(bytes, start, i - start, Charsets.UTF_8));
        // move start to after the 0
        start = i+1;
      }
    }

    String dir = null;
    // Example: "/usr/bin/postgres\0-D\0/var/db\0" gives "/var/db". A trailing "-D" with no value
    // gives null.
    if (!args.isEmpty() && args.get(0).endsWith("postgres")) {
      for (int i = 0; i < args.size() - 1; i++) {
        if (args.get(i).equals("-D")) {
          dir = args.get(i+1);
          break;
        }
      }
    }
    return dir;
  }

  private long freeSpace(String dir) {
    // Returns 0 for a path that does not exist, not null.
    return new File(dir).getUsableSpace();
  }

  /** main method for trying this out on a real system. */
  public static void main(String[] args) throws Exception {
    new EmbeddedDbDatabaseSpaceChecker().checkDataDirectorySpace();
  }
}
