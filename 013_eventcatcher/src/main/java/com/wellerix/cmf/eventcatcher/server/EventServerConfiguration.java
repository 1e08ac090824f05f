/*
 * Builds the event server settings as a layered Commons Configuration. Arguments of the form
 * key=value become the top layer, one other argument is loaded as a properties file for the middle
 * layer, and the built-in defaults form the bottom layer. CompositeConfiguration answers each key
 * from the first layer that has it, so overrides beat the file and the file beats the defaults.
 * Most getters read one key and convert it to int, long, boolean or Duration, so with defaults
 * present they fail only when a given value cannot be converted. Construction fails when no layer
 * names the index directory.
 */
package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.enterprise.SupportedLocale;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.joda.time.Duration;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the event server. The arguments are an optional properties file and settings of
 * the form key=value, which win over the file; every setting not given has the default below.
 * Only the index directory has no default.
 *
 * <pre>
 * eventserver.index.dir                      Lucene index directory (must exist)
 * eventserver.port                           Avro IPC port for publishing and querying (7184)
 * eventserver.http.port                      Avro-over-HTTP port for querying (7185)
 * eventserver.scm.url                        server URL (http://localhost:7180)
 * eventserver.scm.user, eventserver.scm.password   server account (admin / admin)
 * eventserver.debug.port                     debug web server port, -1 for none (-1)
 * </pre>
 * and the other keys named in the getters. SSL client settings for reaching the server are read
 * from the keys com.wellerix.enterprise.ssl.client.truststore.{location,password,type}.
 */
public class EventServerConfiguration {

  /**
   * Package visible so that the check in the constructor and the getter use the same key.
   */
  static final String INDEX_DIR = "eventserver.index.dir";

  private final Configuration config;

  /**
   * For args ["es.properties", "eventserver.port=9000"], the port is 9000 from the override and
   * every other key comes from the file, or else from the defaults.
   */
  public EventServerConfiguration(String[] args) throws ConfigurationException {
    Map<String, Object> overrides = new HashMap<String, Object>();
    CompositeConfiguration composite = new CompositeConfiguration();
    PropertiesConfiguration file = null;
    for (String arg : args) {
      int eq = arg.indexOf('=');
      // The split is at the first '=', so "a=b=c" gives key a and value "b=c"; an argument
      // starting with '=' or lacking one is taken as a file path.
      if (eq > 0) {
        overrides.put(arg.substring(0, eq), arg.substring(eq + 1));
      } else if (file == null) {
        // This constructor loads the file at once and throws ConfigurationException when it cannot
        // be read.
        file = new PropertiesConfiguration(arg);
      } else {
        throw new IllegalArgumentException("More than one settings file given: " + arg);
      }
    }
    // The order of addConfiguration calls sets the priority, so the overrides must be added first
    // and the defaults last.
    composite.addConfiguration(new MapConfiguration(overrides));
    if (file != null) {
      composite.addConfiguration(file);
    }
    composite.addConfiguration(new MapConfiguration(defaults()));
    this.config = composite;
    // Checked after all layers are in place, so the directory may come from an argument or from
    // the file.
    if (getLuceneDirectory() == null) {
      throw new IllegalArgumentException("No index directory given (" + INDEX_DIR + ")");
    }
  }

  /**
   * Every value is a string; the getters convert it when read, so a bad default shows up only at
   * that getter.
   */
  private static Map<String, Object> defaults() {
    Map<String, Object> d = new HashMap<String, Object>();
    d.put("mgmt.num.descriptor.fetch.tries", "5");
    d.put("mgmt.descriptor.fetch.frequency", "5");
    d.put("eventserver.locale", SupportedLocale.ENGLISH.getCode());
    d.put("eventserver.port", "7184");
    d.put("eventserver.http.port", "7185");
    d.put("eventserver.avro.worker.threads", "8");
    d.put("eventserver.http.worker.threads", "8");
    d.put("eventserver.http.max.idle.time.ms", "30000");
    d.put("eventserver.max.query.events", "10000");
    d.put("eventserver.max.queryers", "10");
    // Taken from EventIngester's constants so the defaults match those the ingester uses.
    d.put("eventserver.ingest.threads", String.valueOf(EventIngester.DEFAULT_NUM_INGEST_THREADS));
    d.put("eventserver.ingest.pipeline.size",
        String.valueOf(EventIngester.DEFAULT_INGEST_PIPELINE_MAX));
    d.put("eventserver.searcher.refresh.interval.secs", "5");
    d.put("eventserver.index.commit.interval.secs", "60");
    d.put("eventserver.index.cleanup.interval.secs", "600");
    d.put("eventserver.max.event.capacity", "5000000");
    d.put("eventserver.schema.checking.enabled", "true");
    d.put("eventserver.upgrade.space.checking.enabled", "true");
    d.put("eventserver.metrics.publish.secs", "60");
    d.put("eventserver.hmon.connection.timeout.ms", "30000");
    d.put("eventserver.smon.connection.timeout.ms", "30000");
    d.put("eventserver.debug.port", "-1");
    d.put("eventserver.debug.interface", "0.0.0.0");
    d.put("eventserver.max.log.whitelist.rules", "1000");
    d.put("eventserver.log.whitelist.cache.concurrency", "4");
    d.put("eventserver.scm.url", "http://localhost:7180");
    d.put("eventserver.scm.user", "admin");
    d.put("eventserver.scm.password", "admin");
    d.put("eventserver.scm.timeout.secs", "30");
    d.put("eventserver.scm.poll.interval.secs", "30");
    return d;
  }

  /** All settings, the defaults included. */
  public Configuration getConfig() {
    return config;
  }

  /** The settings holding the SSL client keys (com.wellerix.enterprise.ssl.client.*). */
  public Configuration getSSLFactoryConfiguration() {
    // The same composite as getConfig; there are no defaults for the SSL client keys, so they come
    // only from arguments or the file.
    return config;
  }

  public SupportedLocale getLocale() {
    // The stored value is a locale code, by default the code of ENGLISH.
    return SupportedLocale.fromString(config.getString("eventserver.locale"));
  }

  public String getLuceneDirectory() {
    return config.getString(INDEX_DIR);
  }

  public int getListenPort() {
    return config.getInt("eventserver.port");
  }

  public int getHttpPort() {
    return config.getInt("eventserver.http.port");
  }

  public int getNumAvroServerWorkerThreads() {
    return config.getInt("eventserver.avro.worker.threads");
  }

  public int getNumAvroHttpServerWorkerThreads() {
    return config.getInt("eventserver.http.worker.threads");
  }

  public int getMaxIdleTimeHttpServer() {
    // In milliseconds, 30000 by default.
    return config.getInt("eventserver.http.max.idle.time.ms");
  }

  public int getMaxQueryEvents() {
    return config.getInt("eventserver.max.query.events");
  }

  public int getMaxQueryers() {
    return config.getInt("eventserver.max.queryers");
  }

  public int getNumIngestThreads() {
    return config.getInt("eventserver.ingest.threads");
  }

  public int getIngestPipelineSize() {
    return config.getInt("eventserver.ingest.pipeline.size");
  }

  public long getSearcherRefreshIntervalSecs() {
    // In seconds, 5 by default.
    return config.getLong("eventserver.searcher.refresh.interval.secs");
  }

  public long getIndexCommitIntervalSecs() {
    return config.getLong("eventserver.index.commit.interval.secs");
  }

  public long getIndexCleanupIntervalSecs() {
    return config.getLong("eventserver.index.cleanup.interval.secs");
  }

  public long getMaxEventCapacity() {
    return config.getLong("eventserver.max.event.capacity");
  }

  /** The server's web UI address; null when not set. */
  public String getFrontendUrl() {
    // The defaults have no entry for this key, so it is null unless given.
    return config.getString("eventserver.frontend.url", null);
  }

  public boolean isSchemaCheckingEnabled() {
    // Commons Configuration throws ConversionException when the text is not a boolean it accepts.
    return config.getBoolean("eventserver.schema.checking.enabled");
  }

  public boolean isUpgradeSpaceCheckingEnabled() {
    return config.getBoolean("eventserver.upgrade.space.checking.enabled");
  }

  /** How often event counts are published as metrics. */
  public Duration getPublishDuration() {
    // The seconds become a Duration, so the default 60 gives one minute.
    return Duration.standardSeconds(config.getLong("eventserver.metrics.publish.secs"));
  }

  public int getHmonConnectionTimeout() {
    // In milliseconds, 30000 by default, as for the smon timeout below.
    return config.getInt("eventserver.hmon.connection.timeout.ms");
  }

  public int getSmonConnectionTimeout() {
    return config.getInt("eventserver.smon.connection.timeout.ms");
  }

  public int getDebugPort() {
    // The default of -1 means no debug web server.
    return config.getInt("eventserver.debug.port");
  }

  public String getDebugInterface() {
    return config.getString("eventserver.debug.interface");
  }

  public int getMaxLogWhitelistRules() {
    return config.getInt("eventserver.max.log.whitelist.rules");
  }

  public int getLogWhitelistCacheConcurrencyLevel() {
    return config.getInt("eventserver.log.whitelist.cache.concurrency");
  }

  public String getScmServerUrl() {
    return config.getString("eventserver.scm.url");
  }

  public String getScmServerUser() {
    return config.getString("eventserver.scm.user");
  }

  public String getScmServerPassword() {
    return config.getString("eventserver.scm.password");
  }

  public Duration getScmProxyTimeout() {
    // The default of 30 gives a 30-second timeout.
    return Duration.standardSeconds(config.getLong("eventserver.scm.timeout.secs"));
  }

  public Duration getScmProxyPollInterval() {
    // The default of 30 gives a poll every 30 seconds.
    return Duration.standardSeconds(config.getLong("eventserver.scm.poll.interval.secs"));
  }
}
