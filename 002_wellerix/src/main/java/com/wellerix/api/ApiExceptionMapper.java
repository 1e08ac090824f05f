package com.wellerix.api;

import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.server.web.cmf.MessageException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.NoSuchElementException;

import javax.persistence.EntityExistsException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the exceptions that API calls throw into responses with an {@link ApiErrorMessage}
 * body. The status comes from the first exception in the cause chain that has a mapping;
 * anything else is an internal error.
 */
@Provider
public class ApiExceptionMapper implements ExceptionMapper<Throwable> {
  private static final Logger LOG = LoggerFactory.getLogger(ApiExceptionMapper.class);

  static final String UNSUPPORTED_MEDIA_TYPE_MESSAGE = "Double-check the URL. Consider adding " +
      "'\"Content-Type: application/json\"' to your HTTP headers if the URL expects JSON input.";

  @Override
  public Response toResponse(Throwable t) {
    Status status = null;
    ApiErrorMessage message = new ApiErrorMessage(t);
    for (Throwable cur = t; cur != null && status == null;
        cur = cur.getCause() == cur ? null : cur.getCause()) {
      status = statusOf(cur);
    }
    if (status == null && t instanceof WebApplicationException) {
      int code = ((WebApplicationException) t).getResponse().getStatus();
      if (code == Status.UNAUTHORIZED.getStatusCode()) {
        status = Status.FORBIDDEN;
      } else {
        if (code == Status.UNSUPPORTED_MEDIA_TYPE.getStatusCode()) {
          message = new ApiErrorMessage(UNSUPPORTED_MEDIA_TYPE_MESSAGE);
        }
        return build(code, message);
      }
    }
    if (status == null) {
      LOG.warn("Unexpected error in API call", t);
      status = Status.INTERNAL_SERVER_ERROR;
    }
    return build(status.getStatusCode(), message);
  }

  private static Status statusOf(Throwable t) {
    if (t instanceof IllegalArgumentException || t instanceof ConstraintViolationException
        || t instanceof IllegalStateException || t instanceof EntityExistsException) {
      return Status.BAD_REQUEST;
    } else if (t instanceof MessageException) {
      // a message for the pages' user, also where it wraps an invalid argument (e.g. a name that
      // OperationsManagerImpl.validateSpecialChar refuses): a server error, its cause not looked at
      return Status.INTERNAL_SERVER_ERROR;
    } else if (t instanceof NoSuchElementException) {
      return Status.NOT_FOUND;
    } else if (t instanceof SecurityException) {
      return Status.FORBIDDEN;
    } else if (t instanceof MgmtServiceLocatorException || t instanceof ConnectException
        || t instanceof SocketTimeoutException) {
      return Status.SERVICE_UNAVAILABLE;
    }
    return null;
  }

  private static Response build(int status, ApiErrorMessage message) {
    return Response.status(status).entity(message).type(MediaType.APPLICATION_JSON).build();
  }
}
