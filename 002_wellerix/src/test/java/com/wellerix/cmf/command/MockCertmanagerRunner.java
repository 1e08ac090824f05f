package com.wellerix.cmf.command;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A mock class to use in unit testing.
 * Captures all calls to runCmcaCommand and instead of calling out to certmanager
 * will return the bytes set on this via setOverrideOutput()
 */
public class MockCertmanagerRunner extends CertmanagerRunner {
  /**
   * Each call adds one entry to both lists, so the same index pairs a location with its args.
   */
  private List<String> actualLocations = Lists.newArrayList();
  private List<String> actualArgs = Lists.newArrayList();
  private String overrideOutput = "";

  @Override
  public byte[] runCmcaCommand(String location, List<String> command) {
    actualLocations.add(location);
    // The args are stored space-joined, so tests compare one string per call.
    actualArgs.add(StringUtils.join(command, " "));
    // Every call returns the same bytes; with no override set, the result is empty.
    return overrideOutput.getBytes();
  }

  public List<String> getActualArgs() {
    return actualArgs;
  }

  public List<String> getActualLocations() {
    return actualLocations;
  }

  public void setOverrideOutput(String output) {
    this.overrideOutput = output;
  }
}
