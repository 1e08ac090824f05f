/*
 * Prints the health check listing to standard output. It parses three boolean switches, builds a
 * DebugController with a HealthAdviceManager, and writes out the bytes returned by healthChecks as
 * text.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.kaiser.components.HealthAdviceManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;

/**
 * Helper class to list health checks.
 *
 */
public class HealthCheckListerMain {

  public static void main(String[] topLevel)
    throws Exception {

    boolean actions = true;
    boolean advice = true;
    boolean configs = true;
    Options options = new Options();
    options.addOption("a", "actions", true, "Include actions.");
    options.addOption("d", "advice", true, "Include advice.");
    options.addOption("c", "configs", true, "Include configs.");

    CommandLineParser parser = new GnuParser();
    CommandLine cmd = parser.parse(options, topLevel);
    if (cmd.hasOption("a")) {
      // Each option needs a value. Boolean.parseBoolean returns true only for "true" in any letter
      // case, so "-a yes" turns actions off, and an absent option keeps the default of true.
      actions = Boolean.parseBoolean(cmd.getOptionValue("a"));
    }
    if (cmd.hasOption("d")) {
      advice = Boolean.parseBoolean(cmd.getOptionValue("d"));
    }
    if (cmd.hasOption("c")) {
      configs = Boolean.parseBoolean(cmd.getOptionValue("c"));
    }
    // The listing reads only the static advice, which needs no service handler registry.
    DebugController controller = new DebugController();
    controller.healthAdviceManager = new HealthAdviceManager(null);
    // healthChecks takes advice before actions, unlike the order in which the options are
    // declared. The returned bytes are decoded with the platform default charset.
    System.out.println(new String(controller.healthChecks(advice, actions, configs).getData()));
  }
}
