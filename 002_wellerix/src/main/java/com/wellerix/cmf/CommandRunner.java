package com.wellerix.cmf;

import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Helper class to run commands on the native system.
 */
public class CommandRunner {

  /** What a command left: its exit code, or the exception that stopped it from running. */
  public abstract static class AbstractCommandResult {
    public int retcode;
    public Throwable exception;

    /** Takes the bytes that the command wrote to its standard output and error. */
    abstract void setOutput(byte[] out, byte[] err);
  }

  /** The result with the command's output as text, one platform line separator per line. */
  public static class CommandResult extends AbstractCommandResult {
    public String stdout;
    public String stderr;

    @Override
    void setOutput(byte[] out, byte[] err) {
      stdout = toLines(out);
      stderr = toLines(err);
    }
  }

  /** The result with the command's output as raw bytes, e.g. for binary output. */
  public static class WriterCommandResult extends AbstractCommandResult {
    public final ByteArrayOutputStream _output = new ByteArrayOutputStream();
    public final ByteArrayOutputStream _error = new ByteArrayOutputStream();

    @Override
    void setOutput(byte[] out, byte[] err) {
      _output.write(out, 0, out.length);
      _error.write(err, 0, err.length);
    }
  }

  private static final String LINE_SEPARATOR =
      System.getProperty("line.separator");

  // Threads to pull stdout and stderr from the process.
  // They're here so that the error or output stream does
  // not fill up before the program ends and maxes out the
  // local pipe buffer size.
  private static class Drain extends Thread {
    private final InputStream input;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Throwable error;

    Drain(InputStream input) {
      this.input = input;
    }

    @Override
    public void run() {
      try {
        ByteStreams.copy(input, output);
      } catch (Throwable e) {
        this.error = e;
      }
    }
  }

  /** Feeds the command's standard input, then closes it. */
  private static class Feed extends Thread {
    private final InputStream input;
    private final OutputStream stdin;

    Feed(InputStream input, OutputStream stdin) {
      this.input = input;
      this.stdin = stdin;
    }

    @Override
    public void run() {
      try {
        ByteStreams.copy(input, stdin);
      } catch (IOException e) {
        // The command stopped reading; what it read is all it gets.
      } finally {
        try {
          stdin.close();
        } catch (IOException e) {
          // nothing more to close
        }
      }
    }
  }

  // readLine drops the original line endings, so every line, including the last, ends with
  // this platform's separator.
  static String toLines(byte[] bytes) {
    StringBuilder output = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        new ByteArrayInputStream(bytes), StandardCharsets.UTF_8))) {
      String line;
      while (null != (line = reader.readLine())) {
        output.append(line).append(LINE_SEPARATOR);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return output.toString();
  }

  public static CommandResult run(List<String> command) {
    return run(command, null);
  }

  /** Runs the command with the given standard input (none if null). */
  public static CommandResult run(List<String> command, InputStream stdin) {
    return run(command, stdin, null);
  }

  /** Runs the command with the given standard input and extra environment variables. */
  public static CommandResult run(List<String> command, InputStream stdin,
      Map<String, String> env) {
    return (CommandResult) run(command, stdin, env, null, new CommandResult());
  }

  public static AbstractCommandResult run(List<String> command, InputStream stdin,
      Map<String, String> env, AbstractCommandResult result) {
    return run(command, stdin, env, null, result);
  }

  /**
   * Runs the command and fills the given result.
   *
   * @param stdin the command's standard input, or null for none
   * @param env variables added to this process's environment, or null
   * @param directory the working directory, or null for this process's
   */
  public static AbstractCommandResult run(List<String> command, InputStream stdin,
      Map<String, String> env, String directory, AbstractCommandResult result) {
    ProcessBuilder builder = new ProcessBuilder(command);
    if (env != null) {
      builder.environment().putAll(env);
    }
    if (directory != null) {
      builder.directory(new File(directory));
    }
    Process process;

    try {
      process = builder.start();
    } catch (IOException e) {
      // Start failure leaves the output unset and retcode 0; check exception first.
      result.exception = e;
      return result;
    }

    Drain errorDrain = new Drain(process.getErrorStream());
    Drain outputDrain = new Drain(process.getInputStream());
    errorDrain.start();
    outputDrain.start();
    if (stdin != null) {
      new Feed(stdin, process.getOutputStream()).start();
    } else {
      try {
        process.getOutputStream().close();
      } catch (IOException e) {
        // the command gets no input either way
      }
    }

    int ret;
    try {
      // Both drains must already be running here, or a child that fills a pipe buffer blocks and
      // this wait never returns.
      ret = process.waitFor();
    } catch (InterruptedException e) {
      // On interrupt the drains keep running; retcode stays 0 and the output stays unset.
      result.exception = e;
      return result;
    }

    try {
      errorDrain.join();
      outputDrain.join();
    } catch (InterruptedException e) {
      // Clears the interrupt flag instead of restoring it, so a caller never sees this interrupt;
      // the drains may still be running and the result can hold partial output.
      Thread.interrupted();
    }

    process.destroy();

    result.retcode = ret;
    result.setOutput(outputDrain.output.toByteArray(), errorDrain.output.toByteArray());

    if (errorDrain.error != null) {
      result.exception = errorDrain.error;
    }
    if (outputDrain.error != null) {
      // When both drains fail, the stdout error wins because it is assigned last.
      result.exception = outputDrain.error;
    }

    return result;
  }
}
