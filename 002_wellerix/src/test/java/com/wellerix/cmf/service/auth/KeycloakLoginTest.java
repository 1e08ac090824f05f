/*
 * Wires a Keycloak Spring Security filter to a config resolver and an authentication provider that
 * read their adapter settings from a mocked parameter store. The Keycloak base URL in those
 * settings points at a local HttpServer that records each request and answers 400. A first request
 * to /sso/login must be redirected to the realm's authorization endpoint. The state and cookies of
 * that redirect are then replayed with a code, which makes the filter post a token request to the
 * listener and answer 403 once the exchange fails.
 */
package com.wellerix.cmf.service.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.CmfKeycloakConfigResolver;
import com.wellerix.server.web.cmf.CmfKeycloakAuthenticationProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.keycloak.adapters.AdapterDeploymentContext;
import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticationProcessingFilter;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;

/**
 * Follows a sign-in through the authentication service as far as it goes without a Keycloak
 * server: the redirect to its login page, then the exchange of the returned code for a token, which
 * a local listener receives and refuses.
 */
public class KeycloakLoginTest {

  @Test
  public void testLoginRedirectsAndExchangesCode() throws Exception {
    // A copy-on-write list, because the handler runs on the server's threads while the test thread
    // reads the list.
    final List<String> received = new CopyOnWriteArrayList<>();
    // Port 0 binds a free port; the URL below reads the chosen port from getAddress().
    HttpServer keycloak = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    keycloak.createContext("/", ex -> {
      received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
          + CharStreams.toString(new InputStreamReader(ex.getRequestBody(), "UTF-8")));
      // A 400 with length -1 sends no body, so any code exchange against this listener fails.
      ex.sendResponseHeaders(400, -1);
      ex.close();
    });
    keycloak.start();
    try {
      String url = "http://127.0.0.1:" + keycloak.getAddress().getPort() + "/auth";
      ScmParamTrackerStore spts = mock(ScmParamTrackerStore.class);
      when(spts.get(ScmParams.EXTERNAL_AUTH_TYPE))
          .thenReturn(ScmParams.ExternalAuthType.AUTHSERVICE);
      // Both the resolver and the provider read this config through spts, so the redirect and the
      // token call both target the local listener.
      when(spts.get(ScmParams.KEYCLOAK_ADAPTER_CONFIG)).thenReturn(
          AuthServiceUtil.getKeycloakAdapterConfig(AuthServiceUtil.CM_SERVER_CLIENT_NAME, url,
              "secret", null, null));

      StaticApplicationContext ctx = new StaticApplicationContext();
      ctx.getBeanFactory().registerSingleton("adapterDeploymentContext",
          new AdapterDeploymentContext(new CmfKeycloakConfigResolver(null, null, spts)));
      // Refreshed before use, so that afterPropertiesSet can look up the adapterDeploymentContext
      // bean from this context.
      ctx.refresh();
      KeycloakAuthenticationProcessingFilter filter = new KeycloakAuthenticationProcessingFilter(
          new ProviderManager(ImmutableList.<AuthenticationProvider>of(
              new CmfKeycloakAuthenticationProvider(null, null, spts))));
      filter.setApplicationContext(ctx);
      filter.afterPropertiesSet();

      MockHttpServletRequest login = loginRequest();
      MockHttpServletResponse redirect = new MockHttpServletResponse();
      filter.doFilter(login, redirect, new MockFilterChain());
      // With no session or token yet, the filter starts the login by redirecting.
      assertEquals(302, redirect.getStatus());
      String location = redirect.getHeader("Location");
      assertTrue(location, location.startsWith(
          url + "/realms/Default/protocol/openid-connect/auth?response_type=code"
          + "&client_id=Cloudera+Manager+Server"));

      // Pulls the state query parameter out of the Location URL; the callback has to carry the
      // same value.
      String state = location.replaceAll(".*[?&]state=([^&]*).*", "$1");
      MockHttpServletRequest back = loginRequest();
      back.setQueryString("code=abc&state=" + state);
      back.setParameter("code", "abc");
      back.setParameter("state", state);
      // The redirect's cookies carry the state that the filter checks on the callback, so without
      // them the code would not be exchanged.
      back.setCookies(redirect.getCookies());
      MockHttpServletResponse refused = new MockHttpServletResponse();
      filter.doFilter(back, refused, new MockFilterChain());

      // Exactly one request reached the listener, because the redirect step made no call to it.
      assertEquals(1, received.size());
      assertTrue(received.get(0), received.get(0).startsWith(
          "POST /auth/realms/Default/protocol/openid-connect/token "
          + "grant_type=authorization_code&code=abc&"));
      // The failed exchange ends the login with 403, not with a redirect or a thrown exception.
      assertEquals(403, refused.getStatus());
    } finally {
      keycloak.stop(0);
    }
  }

  /**
   * Both requests share this host, port and servlet path, so the callback reaches the same login
   * endpoint that issued the redirect.
   */
  private static MockHttpServletRequest loginRequest() {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/sso/login");
    request.setServerName("cm.example");
    request.setServerPort(7180);
    request.setServletPath("/sso/login");
    return request;
  }
}
