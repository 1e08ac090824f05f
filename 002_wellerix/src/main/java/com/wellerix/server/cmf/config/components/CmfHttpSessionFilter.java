package com.wellerix.server.cmf.config.components;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Session filter that wraps the incoming request and its HTTP session
 * in proxy objects. The session proxy records the client's remote address
 * and writes every attribute that is read back into the underlying session.
 */
public class CmfHttpSessionFilter implements Filter {

  /**
   * A class loader instance use to load proxy objects.
   */
  private static final ClassLoader CLASS_LOADER =
      CmfHttpSessionFilter.class.getClassLoader();

  @Override
  public void init(FilterConfig filterConfig) {
  }

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest) request;

    // Only the request is wrapped. The response passes through unchanged.
    HttpServletRequest proxyHttpRequest = newProxyObject(
        HttpServletRequest.class, createRequestHandler(httpRequest));
    chain.doFilter(proxyHttpRequest, response);
  }

  /**
   * Creates an {@code InvocationHandler} instance that tracks the calls made
   * to any of the methods of an instance {@code HttpServletRequest} to intercept
   * the calls made to {@code getSession}. All other method
   * calls will be simply forwarded to the actual receiver of the handler object,
   * that is {@code httpRequest}.
   *
   * @param httpRequest the incoming HTTP request
   * @return an instance of {@code InvocationHandler} that is suitable to create
   *     a dynamic proxy instance with {@code HttpServletRequest} interface type.
   * @throws ServletException if the proxy session object for {@code httpRequest} cannot be created.
   */
  private InvocationHandler createRequestHandler(HttpServletRequest httpRequest)
      throws ServletException {
    // The session proxy is created once per request and returned for every
    // getSession call made while processing it, until the container hands out a new session.
    final HttpSession[] realSession = { httpRequest.getSession() };
    final HttpSession[] proxySessionObject = { newProxyObject(HttpSession.class,
        createSessionHandler(realSession[0])) };
    // Written once per session proxy, so the session always holds the address of the most recent
    // client that used it.
    proxySessionObject[0].setAttribute("com.wellerix.server.cmf.components.HTTP_CLIENT",
        httpRequest.getRemoteAddr());
    // Every getSession overload, including getSession(false), returns the current proxy. It never
    // returns null; a new session is created only when the previous one was invalidated and
    // creation is allowed.
    InvocationHandler requestHandler = (proxy, method, args) -> {
      String methodName = method.getName();
      if ("getSession".equals(methodName)) {
        HttpSession current = httpRequest.getSession(false);
        if (current == null && (args == null || args.length == 0 || (Boolean) args[0])) {
          current = httpRequest.getSession();
        }
        if (current != null && current != realSession[0]) {
          realSession[0] = current;
          proxySessionObject[0] = newProxyObject(HttpSession.class, createSessionHandler(current));
          proxySessionObject[0].setAttribute("com.wellerix.server.cmf.components.HTTP_CLIENT",
              httpRequest.getRemoteAddr());
        }
        return proxySessionObject[0];
      }
      // Exceptions thrown by the real request arrive wrapped in InvocationTargetException from
      // Method.invoke and are unwrapped here.
      try {
        return method.invoke(httpRequest, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    };
    return requestHandler;
  }

  /**
   * Creates an {@code InvocationHandler} instance that tracks the calls to
   * {@code HttpSession.getAttribute()} and {@code HttpSession.getValue()}. Every
   * value read this way is set again on {@code httpSession}.
   *
   * @param httpSession the actual HTTP session instance from the associated incoming HTTP request
   * @return an instance of {@code InvocationHandler} that is suitable to create
   *     a dynamic proxy instance with {@code HttpSession} interface type.
   */
  private InvocationHandler createSessionHandler(HttpSession httpSession) {
    return (proxy, method, args) -> {
      // The real call runs first so its result can be written back. A read of a missing attribute
      // stores null under that name, which the servlet API treats as removal.
      Object result;
      try {
        result = method.invoke(httpSession, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      String methodName = method.getName();
      if ("getAttribute".equals(methodName) || "getValue".equals(methodName)) {
        httpSession.setAttribute((String) args[0], result);
      }
      return result;
    };
  }

  /**
   * Generates a proxy object that matches the type {@code T} and with
   * {@code handler} as its method invocation handler.
   *
   * @param cls A super type of the result object we are going to create
   * @param handler An instance of {@code InvocationHandler}
   * @return T an instance of {@code T} as required by the param {@code cls}
   * @throws ServletException when any error occurs while creating the proxy instance.
   */
  private <T> T newProxyObject(Class<T> cls, InvocationHandler handler)
      throws ServletException {
    // Only the requested interface is implemented, so the proxy cannot be cast to a
    // container-specific session or request type.
    try {
      return (T) Proxy.newProxyInstance(CLASS_LOADER,
          new Class<?>[] { cls }, handler);
    } catch (IllegalArgumentException | SecurityException e) {
      throw new ServletException("Could be instantiate proxy objects for proper session object handling", e);
    }
  }
}
