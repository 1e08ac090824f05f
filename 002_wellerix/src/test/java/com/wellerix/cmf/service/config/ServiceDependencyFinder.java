/*
 * Command-line tool that reports which service types a given type depends on, or which types
 * depend on it, for one CDH release. It extends MockBaseTest to reuse its mocked service handler
 * registry. The constructor parses the arguments, main handles the help request, and
 * findDependencies sets up the mock environment, builds a graph and writes one sorted line. Graph
 * edges come from every service parameter of every handler at the chosen version, pointing from
 * the handler's type to each type that parameter accepts. The edges are flipped when reverse
 * dependencies are requested.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.IOUtils;

/**
 * Application that computes different types of service dependencies for a given CDH version. A
 * class of dependencies is referred to as a graph in this class.
 */
public class ServiceDependencyFinder extends MockBaseTest {

  /**
   * Filled once by the constructor and read by every later step, so options cannot change after
   * construction.
   */
  private final CommandLine commandLine;

  private static final Joiner COMMA_JOINER = Joiner.on(", ");

  private static final Option HELP_OPT =
      new Option("?", "help", false, "Print help");
  private static final Option OUTPUT_OPT =
      new Option("o", "output", true, "Output file. Default is stdout.");
  private static final Option VERSION_OPT =
      new Option("v", "version", true, "CDH Version (e.g., \"5.9.1\"). Default is latest CDH 5 " +
          "version.");
  private static final Option SERVICE_TYPE_OPT =
      new Option("service", "serviceType", true, "Service type");
  private static final Option REVERSE_OPT =
      new Option("r", "reverse", false, "Find reverse dependencies.");
  private static final Option DIRECT_OPT =
      new Option("direct", "direct-only", false, "Show direct dependencies only. Default is to" +
          " " +
          "show all dependencies (direct and indirect).");
  private static final Options OPTIONS = new Options();

  static {
    OPTIONS.addOption(HELP_OPT);
    OPTIONS.addOption(OUTPUT_OPT);
    OPTIONS.addOption(VERSION_OPT);
    OPTIONS.addOption(SERVICE_TYPE_OPT);
    OPTIONS.addOption(REVERSE_OPT);
    OPTIONS.addOption(DIRECT_OPT);
  }

  /**
   * Edges are keyed by dependent type. The set multimap silently ignores an edge that is already
   * present.
   */
  private static class ServiceDependencyGraph {
    private final SetMultimap<String, String> deps = HashMultimap.create();

    boolean addDependency(String dependent, String dependency) {
      return deps.put(dependent, dependency);
    }

    Set<String> findDirectDependencies(String dependent) {
      // For a type with no edges, this returns an empty set rather than null.
      return deps.get(dependent);
    }

    /**
     * Returns the transitive closure from the start type. The start type appears in the result
     * only through a cycle; for example, with A->B, B->C and C->A, the result for A is {B, C, A}.
     */
    Set<String> findAllDependencies(String dependent) {
      Set<String> result = Sets.newHashSet();
      findAllDeps(dependent, result);
      return result;
    }

    private void findAllDeps(String dependent, Set<String> result) {
      for (String dependency : deps.get(dependent)) {
        // Each type is expanded only the first time it is reached, which stops the recursion on
        // cycles.
        if (!result.contains(dependency)) {
          result.add(dependency);
          findAllDeps(dependency, result);
        }
      }
    }

    /**
     * Passing null as the third argument matches how the test above queries the accepted types.
     */
    static ServiceDependencyGraph forVersion(ServiceHandlerRegistry shr,
        Release version) {
      ServiceDependencyGraph graph = new ServiceDependencyGraph();
      for (ServiceHandler sh : shr.getAllByVersion(version)) {
        for (ServiceParamSpec ps : sh.getConfigSpec().getServiceParams(version)) {
          for (String dependency : ps.getValidServiceTypes(shr, version, null) ) {
            graph.addDependency(sh.getServiceType(), dependency);
          }
        }
      }
      return graph;
    }

    /**
     * The loops are the same as in forVersion but the arguments are swapped, so a lookup on a type
     * returns the types that depend on it.
     */
    static ServiceDependencyGraph forVersionReverse(ServiceHandlerRegistry shr,
        Release version) {
      ServiceDependencyGraph graph = new ServiceDependencyGraph();
      for (ServiceHandler sh : shr.getAllByVersion(version)) {
        for (ServiceParamSpec ps : sh.getConfigSpec().getServiceParams(version)) {
          for (String dependency : ps.getValidServiceTypes(shr, version, null) ) {
            graph.addDependency(dependency, sh.getServiceType());
          }
        }
      }
      return graph;
    }

  }

  private ServiceDependencyFinder(String[] args) throws ParseException {
    CommandLineParser parser = new DefaultParser();
    commandLine = parser.parse(OPTIONS, args);
  }

  private boolean helpRequested() {
    return commandLine.hasOption(HELP_OPT.getOpt());
  }

  private void exitWithHelp() {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("ServiceDependencyFinder", OPTIONS);
    // System.exit does not return. When this is reached from inside findDependencies, its finally
    // block does not run.
    System.exit(0);
  }

  private void findDependencies() {
    BufferedWriter out = null;
    try {
      // The static mock fixtures and the entity manager must be ready before shr is used to build
      // the graph.
      AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles());
      setupEM();

      if (!commandLine.hasOption(SERVICE_TYPE_OPT.getOpt())) {
        System.out.println(
            String.format("%s option is required.", SERVICE_TYPE_OPT.getOpt())
        );
        exitWithHelp();
      }

      String serviceType = commandLine.getOptionValue(SERVICE_TYPE_OPT.getOpt());

      Writer writer;
      if (commandLine.hasOption(OUTPUT_OPT.getOpt())) {
        writer = new FileWriter(commandLine.getOptionValue(OUTPUT_OPT.getOpt()));
      } else {
        writer = new PrintWriter(System.out);
      }
      out = new BufferedWriter(writer);

      // When no version is given, the latest CDH 5 release is used. A malformed version string
      // ends up in the catch below.
      Release version = commandLine.hasOption(VERSION_OPT.getOpt()) ?
          parseVersion(VERSION_OPT) : CdhReleases.LATEST_CDH5_RELEASE;
      boolean reverse = commandLine.hasOption(REVERSE_OPT.getOpt());
      boolean direct = commandLine.hasOption(DIRECT_OPT.getOpt());

      ServiceDependencyGraph graph = reverse ?
          ServiceDependencyGraph.forVersionReverse(shr, version) :
          ServiceDependencyGraph.forVersion(shr, version);

      Set<String> deps = direct ?
          graph.findDirectDependencies(serviceType) :
          graph.findAllDependencies(serviceType);

      List<String> sortedDeps = Lists.newArrayList(deps);
      Collections.sort(sortedDeps);

      // For example, "-service X -r -direct" writes "Direct dependents of X: A, B", with the names
      // sorted and joined by commas.
      IOUtils.write(String.format("%s %s of %s: %s%n",
          direct ? "Direct" : "All",
          reverse ? "dependents" : "dependencies",
          serviceType,
          COMMA_JOINER.join(sortedDeps)),
          out);
    } catch (Exception e) {
      // Every failure, including an invalid version or an unwritable output file, is reported on
      // stderr instead of being thrown.
      System.err.println("Unable to find dependencies: " + e);
    } finally {
      // out is still null if the failure happened before the writer was built; closeQuietly
      // ignores null and swallows close errors.
      IOUtils.closeQuietly(out);
      cleanup();
    }
  }

  /**
   * Replaces the parser's own error with one that quotes the offending string.
   */
  private Release parseVersion(final Option option) {
    String versionStr = commandLine.getOptionValue(option.getOpt());
    try {
      return Release.parse("CDH", versionStr);
    } catch (IllegalArgumentException parseError) {
      throw new IllegalArgumentException("Invalid version: " + versionStr);
    }
  }

  /**
   * Help is checked before any environment setup, so "-?" prints usage and exits without touching
   * the mock registry.
   */
  public static void main(String[] args) {
    try {
      ServiceDependencyFinder finder = new ServiceDependencyFinder(args);
      if (finder.helpRequested()) {
        finder.exitWithHelp();
      }
      finder.findDependencies();
    } catch (Exception e) {
      System.err.println("Unable to find dependencies: " + e);
    }
  }
}
