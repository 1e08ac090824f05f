/*
 * Replays each element of a batch as a new inbound CXF message on the endpoint that received the
 * batch. execute first checks every element, then takes the current message, destination, endpoint
 * address and API version, opens one entity manager transaction and calls dispatch per element.
 * dispatch builds the message, runs it through the destination's observer and reads status and
 * body back from CaptureDestination and CaptureConduit, which stand in for the network so the
 * answer lands in a buffer. Each dispatch gets a fresh capture pair, so elements share no response
 * state.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiBatchRequest;
import com.wellerix.api.model.ApiBatchRequestElement;
import com.wellerix.api.model.ApiBatchResponse;
import com.wellerix.api.model.ApiBatchResponseElement;
import com.wellerix.api.v6.BatchResource;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.common.logging.LogUtils;
import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.transport.AbstractConduit;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.transport.Destination;
import org.apache.cxf.transport.MessageObserver;
import org.apache.cxf.ws.addressing.EndpointReferenceType;

/**
 * Runs each element of a batch through the API endpoint that received the batch, in this thread
 * and inside one database transaction, so the calls see each other's changes. The transaction is
 * kept only when every call succeeds; the first call that fails ends the batch.
 */
public class BatchResourceImpl implements BatchResource {
  /**
   * Returned by CaptureConduit.getLogger, which AbstractConduit requires.
   */
  private static final Logger CXF_LOG = LogUtils.getL7dLogger(BatchResourceImpl.class);
  /** The prefix under which the API is served; element URLs start with it. */
  private static final String API_PREFIX = "/api";

  private final DAOFactory daoFactory;
  private final ObjectMapper mapper = new ApiObjectMapper();

  public BatchResourceImpl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  /** Open to every user: each element is authorized on its own when it runs. */
  @Override
  @RolesAllowed("ROLE_USER")
  public ApiBatchResponse execute(ApiBatchRequest request) {
    // A null request throws IllegalArgumentException. A null element list counts as empty, so such
    // a batch runs nothing, commits and answers with success true.
    Preconditions.checkArgument(request != null, "A batch request must be provided.");
    List<ApiBatchRequestElement> elements = request.getBatchRequestElements() == null
        ? ImmutableList.<ApiBatchRequestElement>of() : request.getBatchRequestElements();
    // Every element is checked before any runs, so a malformed one fails the whole batch.
    for (ApiBatchRequestElement element : elements) {
      checkElement(element);
    }

    // The message of the request that carried the batch. Its addresses and security context are
    // reused for every element, so outside a CXF call the batch fails with IllegalStateException
    // before any transaction opens.
    Message current = PhaseInterceptorChain.getCurrentMessage();
    Preconditions.checkState(current != null, "Batches can only run inside an API request.");
    Destination destination = current.getExchange().getDestination();
    String endpointAddress = HttpUtils.getEndpointAddress(current);
    // Saved so it can be restored after each element. A dispatched call may set another API
    // version, and later elements would otherwise inherit it.
    int version = ApiVersionContext.getVersion();

    ApiBatchResponse response = new ApiBatchResponse();
    boolean success = true;
    // begin runs before the first element, and commit runs only if the loop ends with every
    // element successful. close runs in every case, including when dispatch throws.
    CmfEntityManager cmfEM = new CmfEntityManager(daoFactory.getEntityManagerFactory());
    cmfEM.begin();
    try {
      for (ApiBatchRequestElement element : elements) {
        ApiBatchResponseElement result;
        try {
          result = dispatch(current, destination, endpointAddress, element);
        } finally {
          ApiVersionContext.setVersion(version);
        }
        response.add(result);
        // Success is judged by status family: 200 or 204 continue, while 404 or 500 fail the batch
        // and stop it. The failing result is added first, so the response lists every element run,
        // up to and including the failure.
        if (Response.Status.Family.familyOf(result.getStatusCode())
            != Response.Status.Family.SUCCESSFUL) {
          success = false;
          break;
        }
      }
      if (success) {
        cmfEM.commit();
      }
    } finally {
      cmfEM.close();
    }
    response.setSuccess(success);
    return response;
  }

  /**
   * An element needs a method and a URL under the API, and every query parameter a value.
   */
  private static void checkElement(ApiBatchRequestElement element) {
    // Any failure here is a 400. /api/v6/clusters passes, while /api alone and /apix/v6 fail the
    // prefix test.
    if (element == null || element.getMethod() == null || element.getUrl() == null
        || !element.getUrl().startsWith(API_PREFIX + "/")) {
      throw new BadRequestException("Each batch element needs a method and a URL under "
          + API_PREFIX + "/.");
    }
    String url = element.getUrl();
    int idx = url.indexOf('?');
    if (idx >= 0) {
      // Empty pieces are skipped, so a=1&&b=2 passes. flag (eq is -1) and =1 (eq is 0) fail eq <=
      // 0, and a= fails because '=' is its last character.
      for (String param : url.substring(idx + 1).split("&")) {
        if (param.isEmpty()) {
          continue;
        }
        int eq = param.indexOf('=');
        if (eq <= 0 || eq == param.length() - 1) {
          throw new BadRequestException("Query parameter without a value: " + param);
        }
      }
    }
  }

  private ApiBatchResponseElement dispatch(Message current, Destination destination,
      String endpointAddress, ApiBatchRequestElement element) {
    String url = element.getUrl();
    String query = null;
    int idx = url.indexOf('?');
    if (idx >= 0) {
      query = url.substring(idx + 1);
      url = url.substring(0, idx);
    }
    // For /api/v6/clusters?view=full, the split leaves query view=full, and stripping the prefix
    // gives relative /v6/clusters.
    String relative = url.substring(API_PREFIX.length());
    String basePath = HttpUtils.getBaseAddress(current);
    // relative already starts with a slash, so a trailing one on the base is dropped: base /api/
    // plus /v6/clusters gives /api/v6/clusters.
    String requestUri = (basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1)
        : basePath) + relative;

    String contentType = Strings.isNullOrEmpty(element.getContentType())
        ? MediaType.APPLICATION_JSON : element.getContentType();
    String acceptType = Strings.isNullOrEmpty(element.getAcceptType())
        ? MediaType.WILDCARD : element.getAcceptType();
    // Case-insensitive ordering lets a lookup such as content-type find these entries whatever
    // case the reader uses.
    Map<String, List<String>> headers =
        new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
    headers.put("Content-Type", ImmutableList.of(contentType));
    headers.put("Accept", ImmutableList.of(acceptType));

    // The exchange and the message both point at the capture, so the back channel the endpoint
    // asks for is the capturing conduit. The real destination only supplies the observer.
    CaptureDestination capture = new CaptureDestination(destination);
    MessageImpl message = new MessageImpl();
    Exchange exchange = new ExchangeImpl();
    exchange.setInMessage(message);
    exchange.setDestination(capture);
    message.setExchange(exchange);
    message.setDestination(capture);
    message.put(Message.HTTP_REQUEST_METHOD, element.getMethod().name());
    message.put(Message.REQUEST_URI, requestUri);
    message.put(Message.REQUEST_URL, endpointAddress + relative);
    message.put(Message.BASE_PATH, endpointAddress);
    message.put(Message.QUERY_STRING, query);
    message.put(Message.CONTENT_TYPE, contentType);
    message.put(Message.ACCEPT_CONTENT_TYPE, acceptType);
    message.put(Message.ENCODING, Charsets.UTF_8.name());
    message.put(Message.PROTOCOL_HEADERS, headers);
    message.put(Message.INBOUND_MESSAGE, Boolean.TRUE);
    // The calls run as the user who sent the batch.
    copy(current, message, "HTTP.REQUEST");
    copy(current, message, org.apache.cxf.security.SecurityContext.class.getName());
    message.setContent(InputStream.class, new ByteArrayInputStream(bodyOf(element)));

    // The observer runs the endpoint's chain in this thread, so by the time it returns the answer
    // is already in the capture.
    destination.getMessageObserver().onMessage(message);

    ApiBatchResponseElement result = new ApiBatchResponseElement();
    Message out = capture.conduit.outMessage;
    // The status comes from the out message, else from the out fault message. If neither sets one,
    // the element counts as 200.
    Integer status = out == null ? null : (Integer) out.get(Message.RESPONSE_CODE);
    if (status == null) {
      Message fault = exchange.getOutFaultMessage();
      status = fault == null ? null : (Integer) fault.get(Message.RESPONSE_CODE);
    }
    result.setStatusCode(status == null ? Response.Status.OK.getStatusCode() : status);
    byte[] body = capture.conduit.bytes.toByteArray();
    // A binary answer (e.g. a client configuration zip) goes as bytes, which JSON carries in base64.
    String type = out == null ? null : (String) out.get(Message.CONTENT_TYPE);
    boolean binary = type != null && type.startsWith(MediaType.APPLICATION_OCTET_STREAM);
    // An empty buffer gives a null response. Any other body becomes bytes for octet-stream answers
    // and UTF-8 text otherwise.
    result.setResponse(body.length == 0 ? null
        : binary ? body : new String(body, Charsets.UTF_8));
    return result;
  }

  /**
   * Copies only keys present in the batch's own message, so an absent entry stays absent instead
   * of becoming a null entry.
   */
  private static void copy(Message from, Message to, String key) {
    Object value = from.get(key);
    if (value != null) {
      to.put(key, value);
    }
  }

  /**
   * A body given as text is sent as it is; any other value is sent as its JSON form.
   */
  private byte[] bodyOf(ApiBatchRequestElement element) {
    Object body = element.getBody();
    // A missing body becomes an empty stream, and a serialization failure below surfaces as a 400
    // rather than an IOException.
    if (body == null) {
      return new byte[0];
    }
    if (body instanceof String) {
      return ((String) body).getBytes(Charsets.UTF_8);
    }
    try {
      return mapper.writeValueAsBytes(body);
    } catch (IOException e) {
      throw new BadRequestException("Cannot serialize the batch element body.", e);
    }
  }

  /**
   * Stands for the endpoint's destination, but sends the answer to a buffer.
   */
  private static class CaptureDestination implements Destination {
    private final Destination delegate;
    /**
     * Built once per capture and returned for every back-channel request of its element.
     */
    private final CaptureConduit conduit;

    CaptureDestination(Destination delegate) {
      this.delegate = delegate;
      this.conduit = new CaptureConduit(delegate.getAddress());
    }

    @Override
    public EndpointReferenceType getAddress() {
      return delegate.getAddress();
    }

    @Override
    public Conduit getBackChannel(Message inMessage) {
      return conduit;
    }

    /**
     * The wrapper owns nothing, and it must not shut down the real destination.
     */
    @Override
    public void shutdown() {
    }

    @Override
    public MessageObserver getMessageObserver() {
      return delegate.getMessageObserver();
    }

    @Override
    public void setMessageObserver(MessageObserver observer) {
      // The observer always comes from the delegate, so replacing it is refused.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * prepare keeps the out message for its status and content type and points its output stream at
   * the buffer, so everything the endpoint writes ends up in bytes.
   */
  private static class CaptureConduit extends AbstractConduit {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Message outMessage;

    CaptureConduit(EndpointReferenceType target) {
      super(target);
    }

    @Override
    public void prepare(Message message) {
      outMessage = message;
      message.setContent(OutputStream.class, bytes);
    }

    @Override
    protected Logger getLogger() {
      return CXF_LOG;
    }
  }
}
