/*
 * Wraps an Avro alert publisher client so that each call first applies a fixed timeout to the HTTP
 * transceiver behind it, then delegates to the wrapped client. The transceiver, client and timeout
 * come from the constructor and never change. If the transceiver is null, the timeout step only
 * logs a warning and the call still goes ahead.
 */
package com.wellerix.enterprise.alertpublisher;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.alertpublisher.avro.AvroAlertResponse;
import com.wellerix.enterprise.alertpublisher.avro.AvroInternalAlertPublisherAPI;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.HttpTransceiver;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class wraps an Avro protocol interface and provides external timeout
 * controls.
 */
public class TimeoutInternalAlertPublisherAPI implements
    AvroInternalAlertPublisherAPI {
  private static final Logger LOG = LoggerFactory.getLogger(TimeoutInternalAlertPublisherAPI.class);
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final HttpTransceiver transceiver;
  private final AvroInternalAlertPublisherAPI api;
  private final Duration timeout;

  public TimeoutInternalAlertPublisherAPI(HttpTransceiver transceiver, AvroInternalAlertPublisherAPI api, Duration timeout) {
    this.transceiver = transceiver;
    this.api = api;
    this.timeout = timeout;
  }

  /**
   * Set the transceiver timeout.
   *
   * @param timeout timeout to use
   * @return true if the timeout was set
   */
  private boolean setTimeout(Duration timeout) {
    if (transceiver == null) {
      THROTTLING_LOGGER.warn("Failed to set timeout: transceiver not provided");
      return false;
    }
    // The Duration's milliseconds are narrowed to int, so a 5-second timeout becomes 5000.
    transceiver.setTimeout((int)timeout.getMillis());
    return true;
  }

  @Override
  public AvroAlertResponse sendTestAlert() throws AvroRemoteException {
    // The boolean result is ignored, so the delegated call runs even when no timeout could be
    // applied.
    setTimeout(timeout);
    return api.sendTestAlert();
  }
}
