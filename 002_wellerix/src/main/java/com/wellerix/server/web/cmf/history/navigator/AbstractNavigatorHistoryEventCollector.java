/*
 * Collects one service type's audit events from the audit server for a history query; subclasses
 * give the endpoint segment and the event and wrapper types. isApplicable checks the filters
 * against the attribute map. call finds the server, fixes the query URL and returns a
 * HistoryEventWrappingIterator that starts at offset 0 and pulls each batch back through
 * getFromOffset. Each batch turns the time range and filters into query parts, posts them as Avro
 * binary and decodes the answered stream into a list. call must run before any getFromOffset,
 * since every batch opens the URL that call stores.
 */
package com.wellerix.server.web.cmf.history.navigator;

import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.enterprise.AvroUtil;
import com.wellerix.filter.Filter;
import com.wellerix.navigator.ipc.Attribute;
import com.wellerix.navigator.ipc.AvroAuditEvent;
import com.wellerix.navigator.ipc.CompareType;
import com.wellerix.navigator.ipc.EofEvent;
import com.wellerix.navigator.ipc.QAERequest;
import com.wellerix.navigator.ipc.QueryOrdering;
import com.wellerix.navigator.ipc.QueryPart;
import com.wellerix.server.filter.FilterDefinitions;
import com.wellerix.server.web.cmf.history.HistoryEventIterator;
import com.wellerix.server.web.cmf.history.HistoryEventWrapper;
import com.wellerix.server.web.cmf.history.HistoryEventWrappingCollector;
import com.wellerix.server.web.cmf.history.HistoryEventWrappingIterator;
import com.wellerix.server.web.cmf.history.SourceUnavailableException;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the audit events of one service type from the audit server, newest first, in batches of
 * at most the maximum batch size. Each batch is one query posted to the server's query endpoint
 * of the service type ("/query/" + {@link #getUri()}), answered by a stream of events that an end
 * event closes; events without content are the server's keep-alives.
 */
public abstract class AbstractNavigatorHistoryEventCollector<E, W extends HistoryEventWrapper<E>>
    implements HistoryEventWrappingCollector<E> {

  /**
   * Used only to log a batch that could not be read, before the error is rethrown.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractNavigatorHistoryEventCollector.class);

  /** Batch size when the query gives no limit. */
  private static final int DEFAULT_BATCH_SIZE = 100;

  /** The audit server's attribute for each filter property that it can answer. */
  private static final Map<String, Attribute> ATTRIBUTES = ImmutableMap.<String, Attribute>builder()
      .put(FilterDefinitions.USERNAME.getPropertyName(), Attribute.USERNAME)
      .put(FilterDefinitions.IMPERSONATOR.getPropertyName(), Attribute.IMPERSONATOR)
      .put(FilterDefinitions.COMMAND.getPropertyName(), Attribute.OPERATION)
      .put(FilterDefinitions.SOURCE.getPropertyName(), Attribute.SOURCE)
      .put(FilterDefinitions.DESTINATION.getPropertyName(), Attribute.DESTINATION)
      .put(FilterDefinitions.TABLE.getPropertyName(), Attribute.TABLE_NAME)
      .put(FilterDefinitions.FAMILY.getPropertyName(), Attribute.FAMILY)
      .put(FilterDefinitions.QUALIFIER.getPropertyName(), Attribute.QUALIFIER)
      .put(FilterDefinitions.DATABASE.getPropertyName(), Attribute.DATABASE_NAME)
      .put(FilterDefinitions.SERVICE.getPropertyName(), Attribute.SERVICE_NAME)
      .put(FilterDefinitions.IP_ADDRESS.getPropertyName(), Attribute.IP_ADDRESS)
      .put(FilterDefinitions.RESOURCE_PATH.getPropertyName(), Attribute.RESOURCE_PATH)
      .put(FilterDefinitions.ALLOWED.getPropertyName(), Attribute.ALLOWED)
      .build();

  /**
   * Asked for the audit server's URL on each call, not at construction.
   */
  private final MgmtServiceLocator mgmtServiceLocator;
  private final Class<W> wrapperClass;
  /**
   * Always positive once the constructor has run; sent as the limit of every batch request.
   */
  private final int maximumBatchSize;
  /**
   * Null leaves the range open at that end; the same holds for rangeEnd.
   */
  private final Instant rangeStart;
  private final Instant rangeEnd;
  private final List<Filter> filters;
  private final SslHelper sslHelper;
  /**
   * Null until call sets it, so getFromOffset must not run before call.
   */
  private URL queryUrl;

  protected AbstractNavigatorHistoryEventCollector(MgmtServiceLocator mgmtServiceLocator,
      Class<W> wrapperClass, Integer maximumBatchSize, Instant rangeStart, Instant rangeEnd,
      Collection<Filter> filters, SslHelper sslHelper) {
    this.mgmtServiceLocator = mgmtServiceLocator;
    this.wrapperClass = wrapperClass;
    // For example, a limit of null, 0 or -5 gives 100, while 250 stays 250.
    this.maximumBatchSize = maximumBatchSize != null && maximumBatchSize > 0 ?
        maximumBatchSize : DEFAULT_BATCH_SIZE;
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    // Copied, so later changes to the caller's collection leave this collector's filters
    // unchanged; a null collection means no filters.
    this.filters = filters == null ? ImmutableList.<Filter>of() : ImmutableList.copyOf(filters);
    this.sslHelper = sslHelper;
  }

  /** The path segment of the service type's query endpoint. */
  protected abstract String getUri();

  /** Applicable when the audit server knows the property of every filter. */
  @Override
  public boolean isApplicable() {
    // With no filters this returns true; a single filter on a property missing from ATTRIBUTES
    // makes the whole collector inapplicable. buildRequest relies on this check, since it looks
    // each filter's attribute up without a null check.
    for (Filter filter : filters) {
      if (!ATTRIBUTES.containsKey(filter.getPropertyName())) {
        return false;
      }
    }
    return true;
  }

  @Override
  public HistoryEventIterator call() throws Exception {
    URL navigatorUrl;
    try {
      // Any failure of the locator is reported as the source being unavailable rather than as the
      // locator's own exception.
      navigatorUrl = mgmtServiceLocator.getNavigatorURL();
    } catch (Exception e) {
      throw new SourceUnavailableException("Unable to locate the audit server.", e);
    }
    if (navigatorUrl == null) {
      throw new SourceUnavailableException("No audit server is configured.", null);
    }
    // A trailing slash is dropped so the join below gives a single slash: a base ending in "/api/"
    // becomes "/api", then "/api/query/" plus the segment.
    String base = navigatorUrl.toString();
    if (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    // A malformed result throws here, out of call, before any iterator exists.
    queryUrl = new URL(base + "/query/" + getUri());
    // The iterator adds one to its offset per event it returns and asks for the next batch at the
    // offset it has reached.
    return new HistoryEventWrappingIterator<E, W>(this, 0, wrapperClass);
  }

  @Override
  public Iterator<E> getFromOffset(int offset) {
    try {
      // Each page is a separate request; the offset tells the server how many of the newest
      // matching events to skip.
      return query(buildRequest(offset)).iterator();
    } catch (IOException e) {
      LOG.warn("Unable to read audit events from " + queryUrl, e);
      // getFromOffset declares no checked exception, so the IOException goes out unchecked to
      // whoever calls the iterator's hasNext or next.
      throw Throwables.propagate(e);
    }
  }

  /** The query of one batch: the time range, the filters, newest first. */
  private QAERequest buildRequest(int offset) {
    List<QueryPart> parts = Lists.newArrayList();
    if (rangeStart != null) {
      // Both time bounds are inclusive, as GTE and LTE.
      parts.add(part(Attribute.EVENT_TIME, CompareType.GTE, rangeStart.getMillis()));
    }
    if (rangeEnd != null) {
      parts.add(part(Attribute.EVENT_TIME, CompareType.LTE, rangeEnd.getMillis()));
    }
    for (Filter filter : filters) {
      Attribute attribute = ATTRIBUTES.get(filter.getPropertyName());
      // Each value of a filter adds its own part, so a filter with two values adds two parts.
      for (String value : filter.getValues()) {
        switch (filter.getCompareType()) {
          // CONTAINS becomes LIKE with a wildcard on both sides: the value "adm" is sent as
          // "%adm%".
          case CONTAINS:
            parts.add(part(attribute, CompareType.LIKE, "%" + value + "%"));
            break;
          default:
            // Other compare types are matched by enum name, so each needs a constant of the same
            // name in the audit server's CompareType; otherwise valueOf throws
            // IllegalArgumentException.
            parts.add(part(attribute, CompareType.valueOf(filter.getCompareType().name()),
                value));
        }
      }
    }
    // Descending event time keeps the order newest first, which the offsets of later batches count
    // against.
    return QAERequest.newBuilder()
        .setParts(parts)
        .setOffset(offset)
        .setLimit(maximumBatchSize)
        .setOrderBy(QueryOrdering.newBuilder()
            .setAscending(false)
            .setAttribute(Attribute.EVENT_TIME)
            .build())
        .build();
  }

  private static QueryPart part(Attribute attribute, CompareType compareType, Object value) {
    return QueryPart.newBuilder()
        .setAttribute(attribute)
        .setCompareType(compareType)
        .setValue(value)
        .build();
  }

  /** Posts the query and reads the answered events up to the end event. */
  @SuppressWarnings("unchecked")
  private List<E> query(QAERequest request) throws IOException {
    // A new connection for each batch, released by the disconnect in the outer finally.
    HttpURLConnection connection = (HttpURLConnection) queryUrl.openConnection();
    try {
      // Only HTTPS connections get TLS settings; a plain HTTP URL skips this step.
      if (connection instanceof HttpsURLConnection) {
        configureSsl((HttpsURLConnection) connection);
      }
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      // The whole request is written and the stream closed before the response is read.
      OutputStream out = connection.getOutputStream();
      try {
        out.write(AvroUtil.specificToBinary(request));
      } finally {
        out.close();
      }

      List<E> events = Lists.newArrayList();
      InputStream in = connection.getInputStream();
      try {
        BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(in, null);
        SpecificDatumReader<AvroAuditEvent> reader =
            new SpecificDatumReader<AvroAuditEvent>(AvroAuditEvent.class);
        while (true) {
          // No record is reused, since the events read are kept.
          Object event = reader.read(null, decoder).getEvent();
          // The end event stops reading and is not added to the result.
          if (event instanceof EofEvent) {
            break;
          }
          if (event != null) {
            // The cast is not checked here, so the subclass's event type must match what its
            // endpoint returns.
            events.add((E) event);
          }
        }
      } finally {
        in.close();
      }
      // An empty list here tells the iterator that there are no more events.
      return events;
    } finally {
      connection.disconnect();
    }
  }

  private void configureSsl(HttpsURLConnection connection) throws IOException {
    // With no helper the connection keeps the platform's default TLS settings.
    if (sslHelper == null) {
      return;
    }
    // Accepting all certificates takes precedence over any trust managers the helper has.
    if (sslHelper.useAcceptAllCertificatesOnPeer()) {
      sslHelper.getAcceptAllCertificates().configure(connection);
      return;
    }
    TrustManager[] trustManagers = sslHelper.getTrustManagers();
    if (trustManagers == null) {
      return;
    }
    try {
      // A new context per connection; null key managers send no client certificate, and a null
      // random source uses the default one.
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, trustManagers, null);
      connection.setSSLSocketFactory(context.getSocketFactory());
    } catch (GeneralSecurityException e) {
      // Wrapped as an IOException so that it reaches the same handling as a failed read in
      // getFromOffset.
      throw new IOException("Unable to set up TLS to the audit server.", e);
    }
  }
}
