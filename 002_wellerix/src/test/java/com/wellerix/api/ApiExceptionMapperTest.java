/*
 * Checks how ApiErrorMessage records a throwable and how ApiExceptionMapper turns throwables into
 * HTTP responses. ApiErrorMessage keeps the top message and lists cause messages only when a cause
 * exists. The mapper keeps a WebApplicationException's status, sends unknown exceptions to 500
 * with an ApiErrorMessage body, and maps a table of specific exceptions, including wrapped ones,
 * to chosen statuses. A 415 error gets a fixed hint message.
 */
package com.wellerix.api;

import com.wellerix.cmon.MgmtServiceLocatorException;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.AccessControlException;
import java.sql.SQLException;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.persistence.PersistenceException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.core.Response;

import org.hibernate.exception.ConstraintViolationException;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the exception mapper.
 */
public class ApiExceptionMapperTest {
  @Test
  public void testWrapper() {
    Throwable simple = new Exception("Simple");
    ApiErrorMessage wrapper = new ApiErrorMessage(simple);
    Assert.assertEquals(simple.getMessage(), wrapper.getMessage());
    // With no cause, the causes list is null, not empty.
    Assert.assertNull(wrapper.getCauses());

    Throwable nested = new Exception("Nested", simple);
    wrapper = new ApiErrorMessage(nested);
    Assert.assertEquals(nested.getMessage(), wrapper.getMessage());
    Assert.assertNotNull(wrapper.getCauses());
    Assert.assertEquals(1, wrapper.getCauses().size());
    // One level of nesting yields exactly one entry: the inner exception's message.
    Assert.assertEquals(nested.getCause().getMessage(), wrapper.getCauses().get(0));
  }

  @Test
  public void testResponse() {
    ApiExceptionMapper mapper = new ApiExceptionMapper();

    WebApplicationException wae = new WebApplicationException(Response.Status.BAD_REQUEST);
    Response r = mapper.toResponse(wae);
    Assert.assertEquals(Response.Status.BAD_REQUEST.getStatusCode(), r.getStatus());

    Throwable other = new Exception("Not a WebApplicationException.");
    r = mapper.toResponse(other);
    Assert.assertEquals(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), r.getStatus());
    // The 500 response carries an ApiErrorMessage entity whose message is the original exception's
    // message.
    Assert.assertTrue(r.getEntity() instanceof ApiErrorMessage);
    Assert.assertEquals(other.getMessage(), ((ApiErrorMessage)r.getEntity()).getMessage());
  }

  @Test
  public void testMappings() {
    // Throwable keeps identity equality, so each instance is its own key even when two share a
    // type.
    Map<Throwable, Response.Status> expected = Maps.newHashMap();
    ApiExceptionMapper mapper = new ApiExceptionMapper();

    expected.put(new IllegalArgumentException(), Response.Status.BAD_REQUEST);
    expected.put(new NoSuchElementException(), Response.Status.NOT_FOUND);
    expected.put(new AccessControlException(""), Response.Status.FORBIDDEN);
    expected.put(new MgmtServiceLocatorException(""), Response.Status.SERVICE_UNAVAILABLE);
    // Expecting 400 here shows the mapper looks through PersistenceException to the constraint
    // violation it wraps.
    expected.put(new PersistenceException(new ConstraintViolationException("",
        new SQLException(), "")), Response.Status.BAD_REQUEST);
    // WebApplicationException(Throwable) defaults to status 500, so expecting 400 shows the mapper
    // uses the wrapped IllegalArgumentException rather than that status.
    expected.put(new WebApplicationException(new IllegalArgumentException()),
        Response.Status.BAD_REQUEST);
    // A 401 from a WebApplicationException is expected to come back as 403, not passed through.
    expected.put(new WebApplicationException(Response
        .status(Response.Status.UNAUTHORIZED).build()), Response.Status.FORBIDDEN);
    expected.put(new ResponseProcessingException(null, new ConnectException()), Response.Status.SERVICE_UNAVAILABLE);
    expected.put(new ResponseProcessingException(null, new SocketTimeoutException()), Response.Status.SERVICE_UNAVAILABLE);
    // Connection and timeout causes map to 503, while a plain IOException cause falls back to 500.
    expected.put(new ResponseProcessingException(null, new IOException()), Response.Status.INTERNAL_SERVER_ERROR);
    // When adding stuff here, make sure there isn't a more specific mapping in
    // ApiExceptionMapper.

    for (Throwable t : expected.keySet()) {
      Response r = mapper.toResponse(t);
      Assert.assertEquals(expected.get(t).getStatusCode(), r.getStatus());
    }
  }

  @Test
  public void testUnsupportedMediaTypeHandling() {
    // this one requires extra handling
    ApiExceptionMapper mapper = new ApiExceptionMapper();
    ApiErrorMessage aem = (ApiErrorMessage) mapper.toResponse(new ClientErrorException(Response.Status.UNSUPPORTED_MEDIA_TYPE)).getEntity();
    // The message is compared with equals, so any wording change breaks this test.
    Assert.assertTrue(aem.getMessage().equals("Double-check the URL. Consider adding '\"Content-Type: application/json\"' to your HTTP headers if the URL expects JSON input."));
  }

}
