/*
 * Declares the audit server's command-line options as public JCommander-annotated fields with
 * their defaults, and parses arguments into a new instance. The two converters turn whole numbers
 * into Joda durations for the options counted in minutes or in hours.
 */
package com.wellerix.navigator;

import com.wellerix.cmf.Environment;
import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import org.joda.time.Duration;

/**
 * The command line options of the navigator audit server.
 */
public class NavigatorOptions {

  /** Reads a number of minutes. */
  public static class MinutesConverter implements IStringConverter<Duration> {
    @Override
    public Duration convert(String value) {
      // For example "15" becomes a Duration of 900,000 ms; text that is not a whole number makes
      // Long.parseLong throw NumberFormatException.
      return Duration.standardMinutes(Long.parseLong(value));
    }
  }

  /** Reads a number of hours. */
  public static class HoursConverter implements IStringConverter<Duration> {
    @Override
    public Duration convert(String value) {
      // For example "48" becomes a Duration of 172,800,000 ms.
      return Duration.standardHours(Long.parseLong(value));
    }
  }

  /**
   * Declared required, so JCommander rejects arguments that leave out --port.
   */
  @Parameter(names = "--port", required = true,
      description = "Port of the audit server (Avro IPC and /query/<type>).")
  public int serverPort;

  @Parameter(names = "--debug-port", description = "Port of the debug server; -1 for none.")
  public int debugPort = -1;

  @Parameter(names = "--max-threads", description = "Most threads of the audit server.")
  public int serverMaxThreads = 100;

  @Parameter(names = "--idle-timeout-ms",
      description = "Idle time after which a connection of the audit server is closed.")
  public int serverIdleTimeMs = 30000;

  @Parameter(names = "--db-config-dir",
      description = "Directory of the database settings file.")
  public String dbConfigDir = Environment.getConfDir();

  @Parameter(names = "--db-config-file",
      description = "Database settings file, with the keys navigator.db.type, .host, .name, "
          + ".user and .password.")
  public String dbConfigFile = "db.navigator.properties";

  @Parameter(names = "--partition-rollup",
      description = "Time span of one audit table partition: HOURLY, DAILY or WEEKLY.")
  public String partitionRollup = "DAILY";

  @Parameter(names = "--expiration-interval-minutes", converter = MinutesConverter.class,
      description = "How often expired partitions and activities are purged, in minutes.")
  public Duration expirationInterval = Duration.standardMinutes(60);

  @Parameter(names = "--hours-retained", converter = HoursConverter.class,
      description = "How many hours of audit events and activities are kept.")
  public Duration hoursRetained = Duration.standardHours(24 * 90);

  @Parameter(names = "--batch-size", description = "Audit events inserted per batch.")
  public int batchSize = 1000;

  @Parameter(names = "--max-tracked-events",
      description = "Most distinct events an event tracker of a service remembers.")
  public int maxTrackedEvents = 1000;

  @Parameter(names = "--scm-url",
      description = "Base URL of the management server, whose services' activities are polled.")
  public String scmUrl;

  @Parameter(names = "--scm-user", description = "User to log in to the management server.")
  public String scmUser;

  @Parameter(names = "--scm-password", description = "Password of --scm-user.")
  public String scmPassword;

  @Parameter(names = "--scm-timeout-seconds",
      description = "Timeout of the requests to the management server.")
  public int scmTimeoutSeconds = 30;

  @Parameter(names = "--scm-poll-seconds",
      description = "How often the management server's descriptor is polled.")
  public int scmPollSeconds = 30;

  @Parameter(names = "--enable-perf-logging",
      description = "Write the server's performance metrics to the log directory.")
  public boolean enableLogging = false;

  @Parameter(names = "--perf-log-dir", description = "Directory of the performance metrics.")
  public String logDirPath = ".";

  @Parameter(names = "--perf-log-interval-seconds",
      description = "How often the performance metrics are written.")
  public int loggingInterval = 60;

  @Parameter(names = { "-h", "--help" }, help = true, description = "Prints this help.")
  public boolean help;

  /**
   * Parses the arguments.
   *
   * @throws ParameterException if they are not valid options
   */
  public static NavigatorOptions parse(String... args) {
    NavigatorOptions opts = new NavigatorOptions();
    JCommander jc = new JCommander(opts);
    jc.setProgramName(NavigatorServer.class.getName());
    // Invalid arguments throw ParameterException out of parse before the help flag is looked at.
    jc.parse(args);
    // Asking for help only prints the usage; the options are still returned, so the caller decides
    // whether to go on.
    if (opts.help) {
      jc.usage();
    }
    return opts;
  }
}
