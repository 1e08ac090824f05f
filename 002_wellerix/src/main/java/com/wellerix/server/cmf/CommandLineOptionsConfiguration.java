/*
 * Parses the admin server's command line once, at construction, into immutable settings exposed
 * through getters. The constructor builds the option set first, hands it with the raw arguments to
 * a GNU-style parser, then reads each option by its short name into a final field. Absent options
 * become null or false, except the license file, which falls back to a default path. The same
 * option set stays available through getOptions.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.base.Preconditions;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;

/**
 * Represents the command line parameters used to run the admin server.
 */
public class CommandLineOptionsConfiguration {

  public static final String BEAN_NAME = "commandLineConfigurationBean";

  @SuppressWarnings("deprecation")
  private final CommandLineParser parser = new GnuParser();
  private final String cliImport;
  private final String templateSourceDirectory;
  private final boolean hardStopCommands;
  private final File licenseFile;
  private final Options options;
  private final ScmParams.CdpEnv cdpEnv;

  /**
   * Any parse error, such as an unknown option or a missing value for an option that takes one,
   * propagates out of the constructor, so no half-built configuration exists.
   */
  public CommandLineOptionsConfiguration(String[] args) throws Exception {
    Preconditions.checkNotNull(args);
    options = makeArgumentOptions();
    CommandLine cmd = parser.parse(options, args);

    cliImport = cmd.hasOption("i") ? cmd.getOptionValue("i") : null;
    templateSourceDirectory = cmd.hasOption("d") ? cmd.getOptionValue("d")
        : null;
    // Without -l, the license file defaults to license.txt in the configuration directory; only
    // the path is built here, and the file may not exist.
    File file;
    if (cmd.hasOption("l")) {
      file = new File(cmd.getOptionValue("l"));
    } else {
      file = new File(Environment.getConfDir(), "license.txt");
    }
    this.licenseFile = file;
    hardStopCommands = cmd.hasOption("hsc");
    // valueOf requires the exact constant name, so a value like "public_cloud" throws
    // IllegalArgumentException.
    cdpEnv = cmd.hasOption("env") ?
        ScmParams.CdpEnv.valueOf(cmd.getOptionValue("env")) : null;
  }

  public Options getOptions() {
    return options;
  }

  /**
   * The short names registered here must match the ones the constructor reads; a mismatch would
   * make that option always appear absent.
   */
  private Options makeArgumentOptions() {
    Options opts = new Options();

    opts.addOption("i", "import", true, "A CLI script to import");
    opts.addOption(
        "d",
        "dynamically-recompile-templates",
        true,
        "Development option.  Recompiles templates on the fly.  Requires one "
            + "argument: the source directory of the templates.");
    opts.addOption(
        "l",
        "license",
        true,
        "Use the specified license file in favour of any license stored in the database.");
    opts.addOption(
        "hsc",
        "hard-stop-commands",
        false,
        "Hard stop any active commands. Only effective on first startup after upgrade.");
    opts.addOption(
        "env",
        "cdp-environment",
        true,
        "Environment in which CDP is running. Acceptable values are PUBLIC_CLOUD, PRIVATE_CLOUD and " +
            "DATA_CENTER.");
    return opts;
  }


  public File getLicenseFile() {
    return licenseFile;
  }

  public String getCliImport() {
    return cliImport;
  }

  public String getTemplateSourceDirectory() {
    return templateSourceDirectory;
  }

  public boolean isHardStopCommands() {
    return hardStopCommands;
  }

  public ScmParams.CdpEnv getCdpEnv() {
    return cdpEnv;
  }



}
