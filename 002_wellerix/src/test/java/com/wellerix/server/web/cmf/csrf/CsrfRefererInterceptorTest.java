package com.wellerix.server.web.cmf.csrf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.CurrentUserManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CsrfRefererInterceptorTest {

  @Mock private ScmParamTrackerStore scmPts;
  @Mock private CurrentUserManager currentUserMgr;
  @Mock private HttpServletRequest request;
  @Mock private HttpServletResponse response;
  @Mock private Object handler;

  @InjectMocks private CsrfRefererInterceptor interceptor;

  /**
   * Stubs shared by every test; a test overrides one by stubbing the same call again, since the
   * later stubbing wins.
   */
  @Before
  public void before() {
    when(scmPts.get(ScmParams.REFERER_CHECK)).thenReturn(Boolean.valueOf(true));
    when(request.getMethod()).thenReturn("POST");
    mockRequest("cluster/delete");
  }

  private void mockReferrer(String referrer) {
    when(request.getHeader("Referer")).thenReturn(referrer);
  }

  private void mockRequest(String uri) {
    when(request.getRequestURL()).thenReturn(new StringBuffer(
        "https://cm.customer.example:7183/cmf/")
          .append(uri));
    when(request.getRequestURI()).thenReturn("/cmf/" + uri);
  }

  @Test
  public void testValid() throws Exception {
    // Same scheme, host and port as the request URL, so the referer is accepted; only the absence
    // of sendError is checked, not the return value.
    mockReferrer("https://cm.customer.example:7183/cmf/cluster");
    interceptor.preHandle(request, response, handler);
    verify(response, never()).sendError(any(Integer.class), any(String.class));
  }

  @Test
  public void testNoReferrer() throws Exception {
    // A missing header counts as a rejection rather than being let through.
    mockReferrer(null);
    assertFalse(interceptor.preHandle(request, response, handler));
    verify(response).sendError(eq(HttpServletResponse.SC_FORBIDDEN), any(String.class));
  }

  @Test
  public void testInvalidReferrer() throws Exception {
    // The host differs from the request's host, so the POST is refused with 403.
    mockReferrer("http://bogus.referer.example");
    assertFalse(interceptor.preHandle(request, response, handler));
    verify(response).sendError(eq(HttpServletResponse.SC_FORBIDDEN), any(String.class));
  }

  @Test
  public void testOff() throws Exception {
    // With the check flag false, even the bogus referer passes and preHandle returns true.
    when(scmPts.get(ScmParams.REFERER_CHECK)).thenReturn(Boolean.valueOf(false));
    mockReferrer("http://bogus.referer.example");
    assertTrue(interceptor.preHandle(request, response, handler));
    verify(response, never()).sendError(any(Integer.class), any(String.class));
  }

  @Test
  public void testGet() throws Exception {
    // GET is let through whatever the referer says; only the POST set in before() is checked.
    when(request.getMethod()).thenReturn("GET");
    mockReferrer("http://bogus.referer.example");
    assertTrue(interceptor.preHandle(request, response, handler));
    verify(response, never()).sendError(any(Integer.class), any(String.class));
  }

  @Test
  public void testInternalHiveExportUri() throws Exception {
    mockReferrer(null);
    // No referer on the hiveExport path, so the outcome depends only on whether the current user
    // is internally managed.
    mockRequest("services/replication/hiveExport");

    // Without the internal user, this should fail
    assertFalse(interceptor.preHandle(request, response, handler));
    verify(response).sendError(eq(HttpServletResponse.SC_FORBIDDEN), any(String.class));

    // Clears the sendError call recorded by the first attempt, so the never() check below sees
    // only the second call.
    reset(response);

    // With the internal user, it should work
    when(currentUserMgr.isInternallyManagedUser()).thenReturn(Boolean.valueOf(true));
    assertTrue(interceptor.preHandle(request, response, handler));
    verify(response, never()).sendError(any(Integer.class), any(String.class));
  }

  @Test
  public void testFrontendReferrer() throws Exception {
    // A configured frontend URL adds its host and port as an accepted origin alongside the
    // request's own.
    when(scmPts.get(ScmParams.FRONTEND_URL)).thenReturn("http://cm-frontend-host:8443/");
    mockReferrer("http://cm-frontend-host:8443/cmf/home");
    assertTrue(interceptor.preHandle(request, response, handler));
    verify(response, never()).sendError(any(Integer.class), any(String.class));
  }

  @Test
  public void testEmptyFrontendUrl() throws Exception {
    // An empty frontend URL adds no accepted origin, so the same referer that passes in the test
    // above is refused.
    when(scmPts.get(ScmParams.FRONTEND_URL)).thenReturn("");
    mockReferrer("http://cm-frontend-host:8443/cmf/home");
    assertFalse(interceptor.preHandle(request, response, handler));
    verify(response).sendError(eq(HttpServletResponse.SC_FORBIDDEN), any(String.class));
  }
}
