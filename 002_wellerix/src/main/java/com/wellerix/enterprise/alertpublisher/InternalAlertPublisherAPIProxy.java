package com.wellerix.enterprise.alertpublisher;

import com.wellerix.enterprise.alertpublisher.avro.AvroInternalAlertPublisherAPI;

import java.io.IOException;
import java.net.URL;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which creates an Avro client for internal alert publisher
 * messages.
 */
public class InternalAlertPublisherAPIProxy {
  private static final Logger LOG =
    LoggerFactory.getLogger(InternalAlertPublisherAPIProxy.class);

  private static final String DEFAULT_TIMEOUT = "alertpublisher.timeout";
  /**
   * Read once at class load; later changes to the system property have no effect. A missing or
   * non-numeric value gives 5 seconds.
   */
  private static final Duration timeout =
    Duration.standardSeconds(getSystemPropertyAsInt(DEFAULT_TIMEOUT, 5));

  /**
   * Returns a connection to the internal alert publisher API at the
   * given URL.
   */
  public final AvroInternalAlertPublisherAPI getClient(URL url)
    throws IOException {
    try {
      HttpTransceiver transceiver = new HttpTransceiver(url);
      SpecificRequestor requestor = new SpecificRequestor(AvroInternalAlertPublisherAPI.class, transceiver);
      AvroInternalAlertPublisherAPI client = SpecificRequestor
          .getClient(AvroInternalAlertPublisherAPI.class, requestor);
      LOG.debug("Opened connection to alert publisher: {}", url);
      // The transceiver is passed along with the client so the wrapper can apply the timeout
      // before each call.
      return new TimeoutInternalAlertPublisherAPI(transceiver, client, timeout);
    } catch (IOException ioe) {
      // The failure is logged with the URL and rethrown unchanged, so callers still see the
      // original IOException.
      LOG.error("Failed to connect to alert publisher: {}", url);
      throw ioe;
    }
  }

  /**
   * Returns defaultVal when the property is absent or not a valid int, e.g. "abc" or "5s" yields
   * the default.
   */
  private static int getSystemPropertyAsInt(String key, int defaultVal) {
    String val = System.getProperty(key);
    // return the default value if the system property isn't set or parseable
    if (val != null) {
      try {
        return Integer.parseInt(val);
      } catch (NumberFormatException e) {
        return defaultVal;
      }
    }
    return defaultVal;
  }
}
