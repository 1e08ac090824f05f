package com.wellerix.cmf.event.query;

import com.wellerix.cmf.event.AvroEventWrapper;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.avro.AvroEvent;
import com.wellerix.cmf.event.avro.AvroEventsQuery;
import com.wellerix.cmf.event.avro.AvroInternalEventStoreAPI;
import com.wellerix.cmf.event.avro.AvroQueryResponse;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.trace.AvroTracePlugin;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a proxy to access the Avro query API. It reconnects on failure and
 * converts between Avro and non-Avro classes.
 */
public class AvroEventStoreQueryProxy implements EventStoreQueryAPI {
  private static final Logger LOG =
      LoggerFactory.getLogger(AvroEventStoreQueryProxy.class);
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private final int destinationPort;
  private final String destinationHost;
  private final int timeoutMillis;
  private HttpTransceiver avroTransceiver = null;
  private AvroInternalEventStoreAPI avroSpecificRequestor = null;
  private long numConnects = 0;
  private boolean isClosed = false;

  /**
   * Instantiates a proxy to access the Avro query API in
   * AvroInternalEventStoreAPI.
   *
   * @param host The host at which the API exists.
   * @param port The port at which the API exists.
   * @param timeoutMillis The timeout in milliseconds for connections to the
   *                      host.
   */
  public AvroEventStoreQueryProxy(String host, int port, int timeoutMillis) {
    this.destinationPort = port;
    this.destinationHost = host;
    this.timeoutMillis = timeoutMillis;
  }

  public synchronized long getNumConnects() {
    return numConnects;
  }

  /**
   * Builds the client lazily, so the first call and the first call after any failed RPC both open
   * a new transceiver. Fails fast once closeQueryAPI has run, so a closed proxy never reconnects.
   */
  private synchronized void checkSpecificRequestor() throws IOException {
    if (isClosed) {
      throw new IOException("Tried to use closed AvroEventStoreQueryProxy");
    }
    if (avroSpecificRequestor == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("(Re)connecting to " + destinationHost + ":" +
            destinationPort);
      }
      // Counts every connection attempt, including one whose URL or client setup then throws.
      numConnects++;
      avroTransceiver = new HttpTransceiver(new URL("http",
          destinationHost,
          destinationPort,
          ""));
      // Applies the per-proxy timeout to each new transceiver, since a reconnect does not reuse
      // the old one.
      avroTransceiver.setTimeout(timeoutMillis);
      SpecificRequestor sr =
          new SpecificRequestor(AvroInternalEventStoreAPI.class, avroTransceiver);
      sr.addRPCPlugin(new AvroTracePlugin());
      avroSpecificRequestor = SpecificRequestor.getClient(
          AvroInternalEventStoreAPI.class, sr);
    }
  }

  /**
   * Clears both the transceiver and the client so the next checkSpecificRequestor builds a fresh
   * pair. Close errors are only logged, through the throttled logger, and never reach the caller.
   */
  private synchronized void resetSpecificRequestor() {
    if (avroSpecificRequestor == null) {
      return;
    }
    if (avroTransceiver != null) {
      try {
        avroTransceiver.close();
      } catch (IOException e) {
        THROTTLED_LOG.warn("Error closing Avro transceiver: ", e);
      } finally {
        // Drops the reference even if close threw, so a broken transceiver is never reused.
        avroTransceiver = null;
      }
    }
    avroSpecificRequestor = null;
  }

  @Override
  public synchronized void closeQueryAPI() {
    resetSpecificRequestor();
    // Set after the reset so later calls fail in checkSpecificRequestor instead of reconnecting.
    isClosed = true;
  }

  private static final Function<AvroEvent, Event> wrapperFunc = new Function<AvroEvent, Event>() {
    @Override
    public Event apply(AvroEvent input) {
      return new AvroEventWrapper(input);
    }
  };

  @Override
  public QueryResult doQuery(EventQuery query) throws IOException {
    // This method is not synchronized itself. The client is copied under the lock, so a
    // concurrent reset cannot null it between this check and the call below.
    AvroInternalEventStoreAPI requestor;
    synchronized (this) {
      checkSpecificRequestor();
      requestor = avroSpecificRequestor;
    }
    AvroEventsQuery avroQuery = new AvroEventsQuery();

    // An empty boolean query is left unset rather than sent as its string form.
    if (query.getLuceneQuery().clauses().size() > 0) {
      avroQuery.setLuceneQuery(query.getLuceneQuery().toString());
    }

    // The zero bounds that mean "no range" in EventQuery are sent as they are, for example 0 and
    // 0.
    avroQuery.setCreateRangeLower(query.getCreationInterval().getStartMillis());
    avroQuery.setCreateRangeUpper(query.getCreationInterval().getEndMillis());
    avroQuery.setPersistRangeLower(query.getPersistenceInterval().getStartMillis());
    avroQuery.setPersistRangeUpper(query.getPersistenceInterval().getEndMillis());

    avroQuery.setFirstResult(query.getFirstResultIndex());
    avroQuery.setMaxResults(query.getMaxResults());
    avroQuery.setTimeSortedDescending(query.isTimeSortedDescending());

    AvroQueryResponse response;
    try {
      response = requestor.queryEvents(avroQuery);
    } catch (IOException ex) {
      // Throw away the requestor so we get a new one on reconnect
      resetSpecificRequestor();
      throw ex;
    }
    // Collections2.transform gives a lazy view, and copying it wraps every event once here.
    List<Event> simpleEvents = new ArrayList<Event>(
        Collections2.transform(response.getEvents(), wrapperFunc));

    return new QueryResult(response.getNumResults(), simpleEvents);
  }

  @Override
  public List<String> getAllValuesForAttribute(String attributeName) throws IOException {
    AvroInternalEventStoreAPI requestor;
    synchronized (this) {
      checkSpecificRequestor();
      requestor = avroSpecificRequestor;
    }
    List<String> values;
    try {
      values = requestor.getAllValuesForAttribute(attributeName);
    } catch (IOException ex) {
      // Throw away the requestor so we get a new one on reconnect
      resetSpecificRequestor();
      throw ex;
    }
    List<String> ret = new ArrayList<String>(values.size());
    for (String value : values) {
      // Calling toString makes each element a plain String whatever CharSequence type the RPC
      // layer returned.
      ret.add(value.toString());
    }
    return ret;
  }
}
