package com.wellerix.server.web.cmf;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.HandlerAdapter;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.mvc.annotation.DefaultAnnotationHandlerMapping;

/**
 * A mock HTTP request/response utility class for testing web controllers.
 */
public class TestHttpRequest {
  public enum Method {
    GET,
    POST
  };

  private ApplicationContext applicationContext;
  private HandlerAdapter handlerAdapter;
  private MockHttpServletRequest request;
  private MockHttpServletResponse response;
  private String responseContent;
  private ModelAndView modelAndView;

  /**
   * Construct a new GET test request object.
   *
   * @param applicationContext The application context
   * @param handlerAdapter The handler adapter used to invoke the controller
   * @param uri The URI of the test request. For parameterized URIs,
   *     substitute parameters into the URI and add any extra parameters via
   *     {@link #addParameter(String, String)}.
   */
  TestHttpRequest(ApplicationContext applicationContext, HandlerAdapter handlerAdapter, String uri) {
    this(applicationContext, handlerAdapter, Method.GET, uri);
  }

  /**
   * Construct a new test request object with the given HTTP method.
   *
   * @param applicationContext application context
   * @param handlerAdapter handler adapter
   * @param method HTTP method
   * @param uri URI
   */
  TestHttpRequest(ApplicationContext applicationContext, HandlerAdapter handlerAdapter, Method method, String uri) {
    this.applicationContext = applicationContext;
    this.handlerAdapter = handlerAdapter;
    // The response stays null until send() runs, so the assert methods must only be used after a
    // request is sent.
    this.request = new MockHttpServletRequest(method.toString(), uri);
  }

  TestHttpRequest addHeader(String name, Object value) {
    this.request.addHeader(name, value);
    return this;
  }

  TestHttpRequest addParameter(String name, String value) {
    this.request.addParameter(name, value);
    return this;
  }

  TestHttpRequest addParameter(String name, String[] values) {
    this.request.addParameter(name, values);
    return this;
  }

  TestHttpRequest addPreferredLocale(Locale locale) {
    this.request.addPreferredLocale(locale);
    return this;
  }

  TestHttpRequest setMethod(Method method) {
    this.request.setMethod(method.toString());
    return this;
  }

  TestHttpRequest get() {
    setMethod(Method.GET);
    return send();
  }

  TestHttpRequest post() {
    setMethod(Method.POST);
    return send();
  }

  TestHttpRequest send() {
    try {
      HandlerMapping handlerMapping = applicationContext
          .getBean(DefaultAnnotationHandlerMapping.class);

      // Look up handler mapping control, including preprocessors
      HandlerExecutionChain handlerChain = handlerMapping.getHandler(request);
      // No mapping for the method and URI is a test failure, not a 404 response, so bad URIs in
      // tests surface at once.
      if (handlerChain == null) {
        throw new AssertionError(String.format("No handlers found for request: %s %s",
            request.getMethod(), request.getRequestURI()));
      }
      Object controller = handlerChain.getHandler();
      // The handler is looked up a second time here only to read its interceptors.
      HandlerInterceptor[] interceptors = handlerMapping.getHandler(request)
          .getInterceptors();
      for (HandlerInterceptor interceptor : interceptors) {
        // response is still null at this point on the first send, so interceptors see a null
        // response.
        if (!interceptor.preHandle(request, response, controller)) {
          Assert.fail("request handled by interceptor");
          // Assert.fail always throws; this return only satisfies the compiler.
          return null;
        }
      }

      // Invoke controller handler
      response = new MockHttpServletResponse();
      modelAndView = handlerAdapter.handle(request, response, controller);
      View view = modelAndView.getView();
      // Rendering runs here so responseContent holds the real page body; a handler returning no
      // view would throw NullPointerException.
      view.render(modelAndView.getModel(), request, response);
      responseContent = response.getContentAsString();
      return this;

    } catch (RuntimeException e) {
      // Runtime exceptions pass through unchanged so tests can expect specific types; checked ones
      // become AssertionError with only their message kept.
      throw e;
    } catch (Exception e) {
      throw new AssertionError(e.getMessage());
    }
  }

  /**
   * Verify that the response content contains a string.
   *
   * @param substring The desired substring
   * @return this, for method chaining
   */
  TestHttpRequest assertResponseContains(String substring) {
    Assert.assertTrue("response content should contain '" + substring + "'",
        responseContent.contains(substring));
    return this;
  }

  /**
   * Verify that the response content does not contain a string.
   *
   * @param substring The undesired substring
   * @return this, for method chaining
   */
  TestHttpRequest assertResponseDoesNotContain(String substring) {
    Assert.assertFalse("response content should not contain '" + substring + "'",
        responseContent.contains(substring));
    return this;
  }

  /**
   * Verify that the response content matches a java regular expression.
   *
   * @param patternString The desired Java regular expression
   * @return this, for method chaining
   */
  TestHttpRequest assertResponseMatches(String patternString) {
    // Pattern.matches must match the whole content, not a substring, so patterns usually need
    // leading and trailing .* with DOTALL.
    Assert.assertTrue("response content should not match pattern '" + patternString + "'",
        Pattern.matches(patternString, responseContent));
    return this;
  }

  /**
   * Verify a URL redirect in the response.
   *
   * @param url The redirect URL, may be null if no redirect is expected
   * @return this, for method chaining
   */
  TestHttpRequest assertResponseRedirectEquals(String url) {
    String redirectUrl = response.getRedirectedUrl();
    if (null == url) {
      Assert.assertNull("response redirect URL should be null", redirectUrl);
    } else {
      Assert.assertNotNull("response redirect URL should not be null", redirectUrl);
      Assert.assertTrue("response redirect URL should equal '" + url + "'", redirectUrl.equals(url));
    }
    return this;
  }

  /**
   * Verify a prefix of a URL redirect.
   *
   * @param prefix The desired prefix.
   * @return this, for method chaining
   */
  TestHttpRequest assertResponseRedirectStartsWith(String prefix) {
    String redirectUrl = response.getRedirectedUrl();
    Assert.assertNotNull("response redirect URL should not be null", redirectUrl);
    Assert.assertTrue("response redirect URL should start with '" + prefix + "'",
        redirectUrl.startsWith(prefix));
    return this;
  }

  TestHttpRequest assertResponseRedirectMatches(String patternString) {
    String redirectUrl = response.getRedirectedUrl();
    Assert.assertNotNull("response redirect URL should not be null", redirectUrl);
    Assert.assertTrue("response redirect URL should match pattern '" + patternString + "'",
        Pattern.matches(patternString, redirectUrl));
    return this;
  }

  String getResponseContent() {
    return responseContent;
  }

  TestHttpRequest followPrependedRedirect(String prepend)
  {
    // Concatenation turns a null redirect into the text "null", so the following null check never
    // fails; a missing redirect shows up as a bad URL later.
    String redirectUrl = prepend + response.getRedirectedUrl();
    Assert.assertNotNull(redirectUrl);
    // strip the /cmf URL from the redirectUrl
    String newUrl = redirectUrl.substring("/cmf".length());
    int queryPos = newUrl.indexOf("?");
    if (queryPos != -1) {
      newUrl = newUrl.substring(0, queryPos);
    }
    TestHttpRequest testRequest = new TestHttpRequest(
      this.applicationContext,
      this.handlerAdapter,
      newUrl);

    if (queryPos != -1) {
      // queryPos is relative to the stripped URL; drop the '?'
      String query = redirectUrl.substring("/cmf".length() + queryPos + 1);
      testRequest.addParametersFromQueryString(query);
    }

    return testRequest.send();
  }

  TestHttpRequest followRedirect()
  {
    return followPrependedRedirect("");
  }

  void addParametersFromQueryString(String query) {
    if (query != null) {
      String[] queryParams = query.split("&");
      for (String queryParam : queryParams) {
        // Each pair must have exactly one '=' and a non-empty value; "a=" or "a=b=c" fails the
        // length assert.
        String[] nvPair = queryParam.split("=");
        Assert.assertEquals(2, nvPair.length);
        String name, value;
        try {
          // "UTF8" is accepted as an alias of UTF-8; if it were not, that parameter would be
          // skipped after printing the stack trace.
          name = URLDecoder.decode(nvPair[0], "UTF8");
          value = URLDecoder.decode(nvPair[1], "UTF8");
          addParameter(name, value);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
