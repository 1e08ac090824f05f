/*
 * Command-line tool, run through main, that writes a JSON document of service configuration
 * parameters. main parses the arguments once into commandLine using the registered OPTIONS. If
 * help was asked for, it prints usage and exits; otherwise it calls generate. generate sets up the
 * mock test environment, turns each option into a setting (falling back to the *_DEFAULT
 * constants), builds a ConfigDoc from those settings and serializes it with Jackson to a file or
 * to stdout. Failures are printed to stderr rather than rethrown.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Generates JSON reference documentation for some or all the default parameters
 * for CDH services managed by CM. Use the <i>-help</i> option to learn more.
 */
public class ConfigDocGenerator extends MockBaseTest {
  
  /**
   * Chooses which CDH versions are documented when -v is absent; ALL reaches the default branch of
   * the switch in getVersionsToDocument, which uses CdhReleases.SUPPORTED.
   */
  private static enum ReleaseType {
    MAJOR,
    MINOR,
    ALL
  }

  /**
   * A null base means no diff: generate forces the diff type to NONE unless -d is given.
   */
  private static final Release DIFF_BASE_VERSION_DEFAULT = null;
  private static final ConfigDoc.DiffType DIFF_TYPE_DEFAULT = ConfigDoc.DiffType.CHANGED_ONLY;
  private static final boolean INCLUDE_HIDDEN_DEFAULT = false;
  private static final ReleaseType RELEASE_TYPE_DEFAULT = ReleaseType.MINOR;
  private static final boolean AUTOCONFIG_DEFAULT = false;
  private static final boolean PROPS_ONLY_DEFAULT = false;
  
  /**
   * Code looks options up by these short names via getOpt(); note that "h" means includeHidden,
   * while help is "?".
   */
  private static final Option DIFF_BASE_VERSION_OPT =
      new Option("d", "diffBaseVersion", true,
          "Version to diff parameters against");
  private static final Option DIFF_TYPE_OPT =
      new Option("t", "diffType", true,
          "Type of diff to generate (one of " + EnumSet.allOf(ConfigDoc.DiffType.class)
              + "). Default is " + DIFF_TYPE_DEFAULT + ".");
  private static final Option HELP_OPT =
      new Option("?", "help", false, "Print help");
  private static final Option OUTPUT_OPT =
      new Option("o", "output", true,
          "Output file. Default is stdout.");
  private static final Option INCLUDE_HIDDEN_OPT =
      new Option("h", "includeHidden", false,
          "Include hidden parameters in output");
  /**
   * EnumSet.allOf(ReleaseType.class) prints as "[MAJOR, MINOR, ALL]", so the help text lists the
   * accepted values.
   */
  private static final Option RELEASE_TYPE_OPT =
      new Option("r", "releaseType", true,
          "Release types to include (one of " + EnumSet.allOf(ReleaseType.class)
              + "). Default is " + RELEASE_TYPE_DEFAULT + ".");
  /**
   * Reads RELEASE_TYPE_OPT.getOpt(), so RELEASE_TYPE_OPT must stay declared above this field:
   * static fields initialize in textual order. The same holds for SERVICE_TYPE_OPT and
   * ROLE_TYPE_OPT.
   */
  private static final Option VERSION_OPT =
      new Option("v", "version", true,
          "Version to document (e.g., \"5.0.0\"). Default is all supported "
              + "versions, as modified by -"
              + RELEASE_TYPE_OPT.getOpt() + " option (if present).");
  private static final Option SERVICE_TYPE_OPT =
      new Option("service", "serviceType", true,
          "Show only parameters for specified service type");
  private static final Option ROLE_TYPE_OPT =
      new Option("role", "roleType", true,
          "Show only role-level parameters for specified role type. Requires -"
          + SERVICE_TYPE_OPT.getOpt() + " option."
          + "Use \"service-wide\" to select only service-level parameters.");
  private static final Option AUTOCONFIG_OPT =
      new Option("a", "autoconfig", false,
          "Show autoconfig wizards for each parameter");
  private static final Option PROPS_ONLY_OPT =
      new Option("props", "propsOnly", false,
          "Only show parameters that correspond to CDH properties");
  private static final Option REQUIRED_LABELS_OPT =
      new Option("labels", "requiredLabels", true,
          "Only show parameters that have all of the specified labels "
             + "(comma-separated list). Default is not to require any labels.");

  /**
   * Every option must be added here, because DefaultParser rejects unregistered options with an
   * UnrecognizedOptionException.
   */
  private static final Options OPTIONS = new Options();
  static {
    OPTIONS.addOption(DIFF_BASE_VERSION_OPT);
    OPTIONS.addOption(DIFF_TYPE_OPT);
    OPTIONS.addOption(HELP_OPT);
    OPTIONS.addOption(OUTPUT_OPT);
    OPTIONS.addOption(INCLUDE_HIDDEN_OPT);
    OPTIONS.addOption(RELEASE_TYPE_OPT);
    OPTIONS.addOption(VERSION_OPT);
    OPTIONS.addOption(SERVICE_TYPE_OPT);
    OPTIONS.addOption(ROLE_TYPE_OPT);
    OPTIONS.addOption(AUTOCONFIG_OPT);
    OPTIONS.addOption(PROPS_ONLY_OPT);
    OPTIONS.addOption(REQUIRED_LABELS_OPT);
  }

  private final CommandLine commandLine;

  /**
   * A parse error is thrown here, before the environment is set up or any output is opened.
   */
  private ConfigDocGenerator(String[] args) throws ParseException {
    CommandLineParser parser = new DefaultParser();
    commandLine = parser.parse(OPTIONS, args);
  }

  private boolean helpRequested() {
    return commandLine.hasOption(HELP_OPT.getOpt());
  }

  /**
   * Prints usage for all registered options and ends the JVM with status 0, even when it is
   * reached because of an invalid option combination.
   */
  private void exitWithHelp() {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("ConfigDocGenerator", OPTIONS);
    System.exit(0);
  }

  /**
   * Prepares the inherited mock environment before building the document; cleanup in the finally
   * block tears it down whether generation succeeds or throws.
   */
  private void generate() throws Exception {
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles());
    setupEM();

    BufferedWriter out = null;
    try {
      Writer writer;
      // With -o the document goes to the named file through FileWriter; otherwise it goes to
      // standard output.
      if (commandLine.hasOption(OUTPUT_OPT.getOpt())) {
        writer = new FileWriter(commandLine.getOptionValue(OUTPUT_OPT.getOpt()));
      } else {
        writer = new PrintWriter(System.out);
      }
      out = new BufferedWriter(writer);

      boolean includeHidden = false;
      if (commandLine.hasOption(INCLUDE_HIDDEN_OPT.getOpt())) {
        includeHidden = true;
      }
      
      Release diffBaseVersion = DIFF_BASE_VERSION_DEFAULT;
      ConfigDoc.DiffType diffType = DIFF_TYPE_DEFAULT;
      // -t is read only when -d is present, so -t alone is ignored. An unknown -t name makes
      // valueOf throw (matching is case-sensitive), and the catch below reports it.
      if (commandLine.hasOption(DIFF_BASE_VERSION_OPT.getOpt())) {
        diffBaseVersion = parseVersion(DIFF_BASE_VERSION_OPT);
        if (commandLine.hasOption(DIFF_TYPE_OPT.getOpt())) {
          diffType = ConfigDoc.DiffType.valueOf(
              commandLine.getOptionValue(DIFF_TYPE_OPT.getOpt()));
        }
      } else {
        // No base version, so no diffs.
        diffType = ConfigDoc.DiffType.NONE;
      }

      String serviceType = commandLine.hasOption(SERVICE_TYPE_OPT.getOpt())
          ? commandLine.getOptionValue(SERVICE_TYPE_OPT.getOpt()) : null;
      String roleType = null;
      // A role filter needs a service filter; without -service the message is printed and
      // exitWithHelp ends the process before roleType is read.
      if (commandLine.hasOption(ROLE_TYPE_OPT.getOpt())) {
        if (serviceType == null) {
          System.out.println("\"-" + SERVICE_TYPE_OPT.getOpt()
              + "\" option is required when \"-" + ROLE_TYPE_OPT.getOpt()
              + "\" is specified.");
          exitWithHelp();
        }
        roleType = commandLine.getOptionValue(ROLE_TYPE_OPT.getOpt());
      }
      
      boolean showAutoconfig = false;
      if (commandLine.hasOption(AUTOCONFIG_OPT.getOpt())) {
        showAutoconfig = true;
      }
      
      boolean propsOnly = false;
      if (commandLine.hasOption(PROPS_ONLY_OPT.getOpt())) {
        propsOnly = true;
      }
      
      Set<ParamSpecLabel> labels = getRequiredLabels();
      
      Iterable<Release> versions = getVersionsToDocument();
      ConfigDoc configDoc = new ConfigDoc(shr, includeHidden, versions,
          diffBaseVersion, diffType, serviceType, roleType, showAutoconfig,
          propsOnly, labels);

      ObjectMapper mapper = new ObjectMapper();
      mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
      // INDENT_OUTPUT pretty-prints the JSON. The explicit close flushes the buffer inside the
      // try, so write errors are reported by the catch.
      mapper.writeValue(out, configDoc);
      out.close();
    } catch (Exception e) {
      System.err.println("Unable to generate configuration document: " + e);
    } finally {
      // Covers paths where out was opened but the explicit close was not reached.
      IOUtils.closeQuietly(out);
      cleanup();
    }
  }

  /**
   * Returns an empty EnumSet, meaning no label is required, when -labels is absent. Otherwise a
   * value such as "x, ,y," is split on commas, trimmed and stripped of empty pieces to "x" and
   * "y". Each piece must exactly match a ParamSpecLabel constant name, or valueOf throws.
   */
  private Set<ParamSpecLabel> getRequiredLabels() {
    Set<ParamSpecLabel> labels = EnumSet.noneOf(ParamSpecLabel.class);
    if (!commandLine.hasOption(REQUIRED_LABELS_OPT.getOpt())) {
      return labels;
    }
    String labelNames = commandLine.getOptionValue(REQUIRED_LABELS_OPT.getOpt());
    Splitter labelSplitter = Splitter.on(',').trimResults().omitEmptyStrings();
    for (String name : labelSplitter.split(labelNames)) {
      labels.add(ParamSpecLabel.valueOf(name));
    }
    return labels;
  }
  
  /**
   * An explicit -v wins and yields a one-element list, so -r is then ignored. Otherwise -r picks
   * MAJOR or MINOR from ConfigDoc, ALL falls to the default branch, and with no -r the default
   * MINOR applies.
   */
  private Iterable<Release> getVersionsToDocument() {
    Iterable<Release> versions;
    if (commandLine.hasOption(VERSION_OPT.getOpt())) {
      versions = ImmutableList.of(parseVersion(VERSION_OPT));
    } else {
      ReleaseType releaseType = RELEASE_TYPE_DEFAULT;
      if (commandLine.hasOption(RELEASE_TYPE_OPT.getOpt())) {
        String releaseTypeStr = commandLine.getOptionValue(RELEASE_TYPE_OPT.getOpt());
        try {
          releaseType = ReleaseType.valueOf(releaseTypeStr);
        } catch (IllegalArgumentException e) {
          throw new IllegalArgumentException("Invalid release type: " + releaseTypeStr);
        }
      }
      switch (releaseType) {
      case MAJOR:
        versions = ConfigDoc.getMajorCdhVersions();
        break;

      case MINOR:
        versions = ConfigDoc.getMajorAndMinorCdhVersions();
        break;

      default:
        versions = CdhReleases.SUPPORTED;
      }
    }
    return versions;
  }
  
  /**
   * Parses the option's value as a CDH release and rethrows any parse failure with the raw string
   * in the message.
   */
  private Release parseVersion(Option option) {
    String versionStr = commandLine.getOptionValue(option.getOpt());
    try {
      return Release.parse("CDH", versionStr);
    } catch (IllegalArgumentException parseError) {
      throw new IllegalArgumentException("Invalid version: " + versionStr);
    }
  }

  /**
   * Help is checked before generate, so -? wins over every other option. Constructor parse errors
   * land in the catch and are only printed.
   */
  public static void main(String[] args) {
    try {
      ConfigDocGenerator generator = new ConfigDocGenerator(args);
      if (generator.helpRequested()) {
        generator.exitWithHelp();
      }
      generator.generate();
    } catch (Exception e) {
      System.err.println("Unable to generate configuration document: " + e);
    }
  }

}
