/*
 * Tests how CMURLEvaluator.getCmUrl builds the server URL from the entity manager. By default the
 * URL is http on the local canonical host name at port 7180. When the caller asks for the frontend
 * URL and a valid ScmParams.FRONTEND_URL is stored, that stored value is returned instead. A
 * stored value that is not a valid URL falls back to the local-host URL.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.MockBaseTest;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.junit.Assert;
import org.junit.Test;

/**
 * CMURLEvaluator Tests.
 */
public class CMURLEvaluatorTest extends MockBaseTest {

  @Test
  public void testGetCmUrl() throws MalformedURLException, UnknownHostException {
    // The expected host is read from the machine running the test, so the assertion does not
    // depend on a fixed host name.
    String localHostname = InetAddress.getLocalHost().getCanonicalHostName();
    URL url = CMURLEvaluator.getCmUrl(em);

    Assert.assertEquals(String.format("http://%s:7180", localHostname), url.toString());
  }

  @Test
  public void testGetCmUrlFrontendUrl() throws MalformedURLException, UnknownHostException {
    String localHostname = InetAddress.getLocalHost().getCanonicalHostName();
    String frontendUrl = "https://knox-host:8443";
    createScmConfig(ScmParams.FRONTEND_URL, frontendUrl);

    // Passing false returns the local-host URL even though a frontend URL is stored.
    URL url = CMURLEvaluator.getCmUrl(em, false);
    Assert.assertEquals(String.format("http://%s:7180", localHostname), url.toString());

    url = CMURLEvaluator.getCmUrl(em, true);
    Assert.assertEquals(frontendUrl, url.toString());
  }

  @Test
  public void testSetInvalidCmUrlFrontendUrl() throws MalformedURLException, UnknownHostException {
    String localHostname = InetAddress.getLocalHost().getCanonicalHostName();

    // Invalid frontend URL
    String malformedUrl = "malformedUrl";
    // "malformedUrl" has no scheme, so java.net.URL cannot parse it, and the call asking for the
    // frontend URL still gets the default.
    createScmConfig(ScmParams.FRONTEND_URL, malformedUrl);
    URL url = CMURLEvaluator.getCmUrl(em, true);
    Assert.assertEquals(String.format("http://%s:7180", localHostname), url.toString());

    // Change to valid frontend URL
    String validUrl = "https://knox-host:8443";
    // Once a valid value has been stored after the bad one, the same call returns the new value.
    createScmConfig(ScmParams.FRONTEND_URL, validUrl);
    url = CMURLEvaluator.getCmUrl(em, true);
    Assert.assertEquals(validUrl, url.toString());
  }
}
