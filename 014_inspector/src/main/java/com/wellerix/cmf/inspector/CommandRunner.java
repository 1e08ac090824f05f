/*
 * Runs an external command and captures its exit code, standard output and standard error in a
 * CommandResult. Two Drain threads read the error and output streams while the caller waits for
 * the process. If starting or waiting fails, only the exception is set and the result returns
 * early.
 */
package com.wellerix.cmf.inspector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Helper class to run commands on the native system.
 */
public class CommandRunner {
  /**
   * On an early return stdout and stderr stay null and retcode stays 0, so check exception first.
   */
  public static class CommandResult {
    public String stdout;
    public String stderr;
    int retcode;
    Throwable exception;
  }

  private static final String LINE_SEPARATOR =
      System.getProperty("line.separator");

  // Threads to pull stdout and stderr from the process.
  // They're here so that the error or output stream does
  // not fill up before the program ends and maxes out the
  // local pipe buffer size.
  private static class Drain extends Thread {
    private BufferedReader reader;
    private StringBuilder output;
    private Throwable error;

    Drain(InputStream input, StringBuilder output) {
      this.reader = new BufferedReader(new InputStreamReader(input));
      this.output = output;
    }

    @Override
    public void run() {
      try {
        String line;

        // Ends when the process closes the stream; each line gets the platform separator, so a
        // last line without a newline gains one.
        while (null != (line = reader.readLine())) {
          output.append(line).append(LINE_SEPARATOR);
        }

      } catch (Throwable e) {
        this.error = e;
      }
    }
  }

  public static CommandResult run(List<String> command) {
    CommandResult result = new CommandResult();
    ProcessBuilder builder = new ProcessBuilder(command);
    Process process;

    try {
      process = builder.start();
    } catch (IOException e) {
      result.exception = e;
      return result;
    }

    StringBuilder error = new StringBuilder();
    StringBuilder output = new StringBuilder();

    Drain errorDrain = new Drain(process.getErrorStream(), error);
    Drain outputDrain = new Drain(process.getInputStream(), output);
    errorDrain.start();
    outputDrain.start();

    int ret;
    try {
      ret = process.waitFor();
    } catch (InterruptedException e) {
      result.exception = e;
      return result;
    }

    try {
      errorDrain.join();
      outputDrain.join();
    } catch (InterruptedException e1) {
      // Clears the interrupt flag and carries on, so the buffers may be read while a drain is
      // still appending.
      Thread.interrupted();
    }

    process.destroy();

    result.retcode = ret;
    result.stderr = error.toString();
    result.stdout = output.toString();

    if (errorDrain.error != null) {
      result.exception = errorDrain.error;
    }
    // Checked last, so if both drains failed, the output drain's error is the one kept.
    if (outputDrain.error != null) {
      result.exception = outputDrain.error;
    }

    return result;
  }

}
