package com.wellerix.cmf.service;

import java.util.List;
import java.util.Map;

/**
 * Structure containing the information to run a program.
 */
public class RunnerStruct {
  /**
   * The lists and maps passed in are stored and returned as they are, so changes made by the
   * caller are visible through the getters.
   */
  private final String program;
  private final List<String> args;
  private final Map<String, String> env;

  public RunnerStruct(String program, List<String> args, Map<String, String> env) {
    this.program = program;
    this.args = args;
    this.env = env;
  }

  /**
   * @return The program to run
   */
  public String getProgram() {
    return program;
  }

  /** @return The arguments to the program */
  public List<String> getArgs() {
    return args;
  }

  /** @return The additional environment variables to put into issuing the command */
  public Map<String, String> getEnvironmentVariables() {
    return env;
  }
}
