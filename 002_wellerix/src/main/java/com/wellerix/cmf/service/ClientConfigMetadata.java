package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.google.common.collect.ImmutableSet;

/**
 * This class defines the metadata related to a client configuration. Services
 * should return objects of this class (possibly null).
 */
public class ClientConfigMetadata {
  /**
   * Default priority for this client config.
   */
  public static final int DEFAULT_PRIORITY = 90;

  /**
   * Defines the name of the zip file when unzipped on the client system.
   */
  public static final String DIRECTORY_NAME_KEY = "directory_name";

  /**
   * Defines the full path of the root directory into which the zip file needs
   * to be unzipped.
   */
  public static final String DEST_PATH_KEY = "dest_path";

  /**
   * At this time, an 'alt' directory is optional, but if it exists then both alt_name
   * and alt_link need to be non-empty.
   */
  public static final String ALT_NAME_KEY = "alt_name";

  /**
   * Flag to indicate root conf directory is a symlink to alt directory.
   */
  public static final String ALT_LINK_KEY = "alt_link";

  /**
   * The priority with which this config will be written. Larger numbers will
   * enforce the chosen directory when there are multiple options.
   * e.g. /etc/hadoop/conf vs /etc/hadoop/conf.pseudo
   */
  public static final String PRIORITY_KEY = "priority";

  /**
   * A String representation of what to run.
   */
  public static final String RUNNER_PROGRAM_KEY = "runner_program";

  /**
   * Runner arguments.
   */
  public static final String RUNNER_ARGS_KEY = "runner_args";


  /**
   * An immutable set of all metadata keys.
   */
  public static final ImmutableSet<String> METADATA_KEYS =
    ImmutableSet.of(DIRECTORY_NAME_KEY, DEST_PATH_KEY, ALT_NAME_KEY,
      ALT_LINK_KEY, PRIORITY_KEY, RUNNER_PROGRAM_KEY, RUNNER_ARGS_KEY);

  /**
   * "directory_name": The name of the zip file when unzipped on the client
   * system. Required
   */
  public String srcName;

  /**
   * "alt_name": The name of the optional 'alt' directory.
   */
  public String altName;

  /**
   * "alt_link": Specify that although generated as conf.alt_name,
   * it should end up symlinked to conf.
   */
  public String altLink;

  /**
   * "dest_path": The full path of the root directory into which the zip file
   * needs to be unzipped. Required.
   * e.g. /etc/hadoop
   */
  public PathParamSpec rootDir;

  /**
   * "priority": The priority with which this config will be written. Optional.
   */
  public NumericParamSpec priority;

  /**
   * Details for an optional 'run' script.
   */
  public RunnerStruct optionalScript;
}
