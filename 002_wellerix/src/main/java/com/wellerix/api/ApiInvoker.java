/*
 * Wraps the CXF JAX-RS invoker so each resource call runs the request filters in order, then the
 * resource method, then the response filters, all sharing one FilterContext built per call. The
 * timing filter sits in both lists, so it sees both the start and the end of a call. When the
 * resource method throws, the mapped error response is placed in the context for the response
 * filters, and the exception is then rethrown unchanged.
 */
package com.wellerix.api;

import com.wellerix.api.filter.ApiAuthFilter;
import com.wellerix.api.filter.ApiFeatureFilter;
import com.wellerix.api.filter.ApiJamonFilter;
import com.wellerix.api.filter.FilterContext;
import com.wellerix.api.filter.FilterContext.FilterAction;
import com.wellerix.api.filter.RequestFilter;
import com.wellerix.api.filter.ResponseFilter;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.cxf.common.util.ClassHelper;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxrs.JAXRSInvoker;
import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.jaxrs.model.URITemplate;
import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageContentsList;
import org.springframework.context.ApplicationContext;

/**
 * Invokes the API's resource methods through the request filters (authorization, licensed
 * features, timing) and, afterwards, the response filters. A request filter that stops the
 * request answers it with the response it set. A request that starts at the API root runs with
 * no API version until its versioned root resource sets one.
 */
public class ApiInvoker extends JAXRSInvoker {
  private final List<RequestFilter> requestFilters;
  private final List<ResponseFilter> responseFilters;
  private final ApiExceptionMapper exceptionMapper = new ApiExceptionMapper();

  public ApiInvoker(CurrentUserManager userManager, FeatureManager featureManager,
      ApplicationContext ac) {
    ApiJamonFilter jamon = new ApiJamonFilter();
    // Order matters: a STOP from the authorization filter skips the feature check and the timing
    // filter's start.
    this.requestFilters = ImmutableList.<RequestFilter>of(
        new ApiAuthFilter(userManager, ac), new ApiFeatureFilter(featureManager), jamon);
    this.responseFilters = ImmutableList.<ResponseFilter>of(jamon);
  }

  @Override
  public Object invoke(Exchange exchange, Object request, Object resourceObject) {
    OperationResourceInfo ori = exchange.get(OperationResourceInfo.class);
    // A call on the root resource clears any version left in the context; a /vN locator later sets
    // one.
    if (ori.getClassResourceInfo().isRoot()) {
      ApiVersionContext.unsetVersion();
    }
    FilterContext ctx = newFilterContext(exchange, request, resourceObject);
    try {
      for (RequestFilter filter : requestFilters) {
        if (filter.preFilter(ctx) == FilterAction.STOP) {
          // The stopping filter's response answers the call, and no response filter runs for it.
          return new MessageContentsList(ctx.getResponse());
        }
      }

      Object result;
      try {
        result = super.invoke(exchange, request, resourceObject);
      } catch (RuntimeException e) {
        // A Fault is mapped by its cause, so a Fault around a NoSuchElementException gives 404
        // rather than 500.
        Throwable cause = (e instanceof Fault && e.getCause() != null) ? e.getCause() : e;
        ctx.setResponse(exceptionMapper.toResponse(cause));
        runResponseFilters(ctx);
        throw e;
      }
      // A sub-resource locator returns the next resource rather than an answer, so the context
      // keeps no response for it.
      if (!ctx.isSubResourceLocator()) {
        ctx.setResponse(toResponse(result));
      }
      runResponseFilters(ctx);
      return result;
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  private void runResponseFilters(FilterContext ctx) throws IOException {
    for (ResponseFilter filter : responseFilters) {
      if (filter.postFilter(ctx) == FilterAction.STOP) {
        break;
      }
    }
  }

  private static Response toResponse(Object result) {
    // Only the first value is used: a Response passes through, any other value becomes a 200 with
    // it as the entity, and an empty or non-list result becomes a 204.
    if (result instanceof MessageContentsList && !((MessageContentsList) result).isEmpty()) {
      Object value = ((MessageContentsList) result).get(0);
      if (value instanceof Response) {
        return (Response) value;
      }
      return Response.ok(value).build();
    }
    return Response.noContent().build();
  }

  @SuppressWarnings("unchecked")
  private static FilterContext newFilterContext(Exchange exchange, Object request,
      Object resourceObject) {
    OperationResourceInfo ori = exchange.get(OperationResourceInfo.class);
    Message in = exchange.getInMessage();
    Class<?> resourceClass = ClassHelper.getRealClass(resourceObject);

    // The filters read annotations from the implementation, which may add to the interface's.
    Method method = ori.getMethodToInvoke();
    try {
      // getMethod finds only public methods, including inherited ones; when the lookup fails, the
      // interface method stays.
      method = resourceClass.getMethod(method.getName(), method.getParameterTypes());
    } catch (NoSuchMethodException e) {
      // Keep the interface method.
    }

    MultivaluedMap<String, String> templateParams =
        (MultivaluedMap<String, String>) in.get(URITemplate.TEMPLATE_PARAMETERS);
    // Filters always get a map, which is empty when the path had no template.
    if (templateParams == null) {
      templateParams = new MultivaluedHashMap<String, String>();
    }
    // A request that is not a list gives the filters an empty parameter list rather than null.
    List<?> params = (request instanceof List) ? (List<?>) request : Collections.emptyList();
    return new FilterContext(HttpUtils.getPathToMatch(in, true), resourceClass, method,
        params, templateParams, ori.isSubResourceLocator(), Maps.<String, Object>newHashMap());
  }
}
