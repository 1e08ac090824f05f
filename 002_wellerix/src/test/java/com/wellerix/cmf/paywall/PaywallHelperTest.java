/*
 * Exercises PaywallHelper's credential and archive-URL logic against a mocked entity manager and a
 * swapped-in license provider. Each test builds an entity manager with configureParcelProperties.
 * Its SCM config map holds the auto-auth flag, the override username and password, and an optional
 * URL regex. The test then checks what the helper returns for archive and non-archive URLs.
 * License state is global: a test installs a MockLicenseDataProvider, asserts inside try, and
 * clears the provider in finally, so later assertions and later tests see the unlicensed state
 * again.
 */
package com.wellerix.cmf.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.license.MockLicenseDataProvider;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Maps;

import java.net.URISyntaxException;
import java.util.Map;

import org.junit.Test;

public class PaywallHelperTest {

  private PaywallHelper ph = new PaywallHelper();

  @Test
  public void getUserInfoFromUrl() throws URISyntaxException {

    // A URL with no user-info part yields null; with "a1:a2@" the helper returns exactly the text
    // before the '@'.
    assertNull(ph.getUserInfoFromUrl("https://foo/p"));
    assertEquals("a1:a2", ph.getUserInfoFromUrl("https://a1:a2@foo/p"));
  }

  @Test
  public void getUserInfoFromOverrides() {

    CmfEntityManager em = configureParcelProperties(true, "a", "b", null);

    // Overrides apply only to URLs the helper treats as the archive: host foo gets null even
    // though a username and password are set.
    assertNull(ph.getUserInfoFromOverrides("https://foo/p", em));
    assertEquals("a:b",
        ph.getUserInfoFromOverrides("https://archive.wellerix.com/p", em));

    em = configureParcelProperties(true, null, null, null);

    assertNull(ph.getUserInfoFromOverrides("https://foo/p", em));
  }

  @Test
  public void checkMatchesUrlRegex() {
    CmfEntityManager em = configureParcelProperties(true, "a", "b", null);

    // With no regex in the config, the archive host matches but another subdomain of the same
    // domain does not, so the default pattern is narrower than the whole domain.
    assertTrue(ph.checkMatchesUrlRegex("https://archive.wellerix.com/p", em));
    assertFalse(ph.checkMatchesUrlRegex("https://foo.wellerix.com/p", em));

    // Supplying a regex replaces that default, and the test then expects the subdomain URL to
    // match.
    em = configureParcelProperties(true, "a", "b",
        "^https://(.*)cloudera\\.com/(.*)");

    assertTrue(ph.checkMatchesUrlRegex("https://foo.wellerix.com/p", em));
  }

  @Test
  public void getUserInfoFromLicense() {
    CmfEntityManager em = configureParcelProperties(true, "a", "b", null);

    // In the default unlicensed state even an archive URL yields null, so license-based
    // credentials need an installed license.
    assertNull(ph.getUserInfoFromLicense("https://foo/p", em));
    assertNull(ph.getUserInfoFromLicense("https://archive.wellerix.com/p", em));

    LicenseData.setLicenseDataProvider(
        new MockLicenseDataProvider(LicenseData.State.LICENSED),
        "licenseBaseTest");


    try {
      assertNull(ph.getUserInfoFromLicense("https://foo/p", em));
      // The expected user info is the license UUID as user and generatePasswordHash(UUID string,
      // license name) as password, joined by a colon. The override username and password in em
      // play no part in this result.
      assertEquals(String.format("%s:%s",
          LicenseData.getLicense().getUUID(),
          ph.generatePasswordHash(
              LicenseData.getLicense().getUUID()
                  .toString(),
              LicenseData.getLicense().getName())),
          ph.getUserInfoFromLicense("https://archive.wellerix.com/p", em));


    } finally {
      // Clearing in finally restores the unlicensed state even when an assertion fails, which
      // later tests assert at their start.
      LicenseData.clearLicenseDataProvider();
    }
  }

  @Test
  public void testHashGeneration() {
    // ensure we don't change the hash generation without realizing

    String generatedPasswordHash = ph.generatePasswordHash("foo", "bar");

    // Pinned outputs for fixed inputs. Changing either argument changes the 12-character result,
    // so both the first and the second argument feed the hash.
    assertEquals("88ecde925da3", generatedPasswordHash);

    generatedPasswordHash = ph.generatePasswordHash("foo2", "bar");

    assertEquals("ff637162c464", generatedPasswordHash);

    generatedPasswordHash = ph.generatePasswordHash("foo", "bar2");

    assertEquals("dad454907441", generatedPasswordHash);
  }

  @Test
  public void testBaseArchiveUrlWithCredentials() {
    // em enables automatic auth, while emNoAuto has the same override credentials with auto auth
    // disabled.
    CmfEntityManager em = configureParcelProperties(true, "a", "b", null);

    CmfEntityManager emNoAuto = configureParcelProperties(false, "a", "b",
        null);

    // no license = no paywall
    assertEquals(LicenseData.State.UNLICENSED,
        LicenseData.getState());

    // Without a license the helper returns the plain base archive URL and ignores the credentials
    // in em.
    assertEquals(CDHResources.BASE_ARCHIVE_URL,
        ph.getBaseArchiveUrlWithCredentials(CdhReleases.CDH7_1_0, em));

    // trial = no paywall
    LicenseData.setLicenseDataProvider(
        new MockLicenseDataProvider(LicenseData.State.TRIAL),
        "licenseBaseTest");

    try {
      assertEquals(CDHResources.BASE_ARCHIVE_URL,
          ph.getBaseArchiveUrlWithCredentials(CdhReleases.CDH7_1_0, em));
    } finally {
      LicenseData.clearLicenseDataProvider();
    }

    // paid = paywall
    LicenseData.setLicenseDataProvider(
        new MockLicenseDataProvider(LicenseData.State.LICENSED),
        "licenseBaseTest");

    try {
      // For a licensed 7.1.0 release the override pair "a:b" is inserted as user info and the path
      // "/p" is appended to the archive host.
      assertEquals("https://a:b@archive.wellerix.com/p", ph
          .getBaseArchiveUrlWithCredentials(CdhReleases.CDH7_1_0, em));

      // auto auth disabled = no credentials
      assertEquals("https://archive.wellerix.com", ph
          .getBaseArchiveUrlWithCredentials(CdhReleases.CDH7_0_0, emNoAuto));
    } finally {
      LicenseData.clearLicenseDataProvider();
    }

    // expired = paywall
    LicenseData.setLicenseDataProvider(
        new MockLicenseDataProvider(LicenseData.State.EXPIRED),
        "licenseBaseTest");

    try {
      // An expired license is treated like a paid one: the same credentialed URL comes back.
      assertEquals("https://a:b@archive.wellerix.com/p", ph
          .getBaseArchiveUrlWithCredentials(CdhReleases.CDH7_1_0, em));

      // auto auth disabled = no credentials
      assertEquals("https://archive.wellerix.com", ph
          .getBaseArchiveUrlWithCredentials(CdhReleases.CDH7_0_0, emNoAuto));
    } finally {
      LicenseData.clearLicenseDataProvider();
    }

    // CDH version < 7.1 = no paywall
    assertEquals(CDHResources.BASE_ARCHIVE_URL,
        ph.getBaseArchiveUrlWithCredentials(CdhReleases.CDH6_0_0, em));

  }

  @Test
  public void getBaseArchiveUrl() {
    // no license = no paywall
    assertEquals(LicenseData.State.UNLICENSED,
        LicenseData.getState());
    assertEquals(CDHResources.BASE_ARCHIVE_URL,
        ph.getBaseArchiveUrl(CdhReleases.CDH7_1_0));

    // trial = no paywall
    LicenseData.setLicenseDataProvider(
        new MockLicenseDataProvider(LicenseData.State.TRIAL),
        "licenseBaseTest");

    try {
      assertEquals(CDHResources.BASE_ARCHIVE_URL,
          ph.getBaseArchiveUrl(CdhReleases.CDH7_1_0));
    } finally {
      LicenseData.clearLicenseDataProvider();
    }

    // paid = paywall
    LicenseData.setLicenseDataProvider(
        new MockLicenseDataProvider(LicenseData.State.LICENSED),
        "licenseBaseTest");
    try {
      assertEquals("https://archive.wellerix.com/p",
          ph.getBaseArchiveUrl(CdhReleases.CDH7_1_0));
    } finally {
      LicenseData.clearLicenseDataProvider();
    }

    // expired = paywall
    LicenseData.setLicenseDataProvider(
        new MockLicenseDataProvider(LicenseData.State.EXPIRED),
        "licenseBaseTest");

    try {
      assertEquals("https://archive.wellerix.com/p",
          ph.getBaseArchiveUrl(CdhReleases.CDH7_1_0));
    } finally {
      LicenseData.clearLicenseDataProvider();
    }

    // CDH version < 7.1 = no paywall
    assertEquals(CDHResources.BASE_ARCHIVE_URL,
        ph.getBaseArchiveUrl(CdhReleases.CDH6_0_0));
  }

  /**
   * Builds a mocked entity manager whose getScmConfigProvider returns a provider backed by a plain
   * HashMap. A null doAutomaticAuth or authUrlRegex leaves that key absent, while a null username
   * or password is stored as a null value under its key.
   */
  private CmfEntityManager configureParcelProperties(Boolean doAutomaticAuth,
      String globalUsername, String globalPassword, String authUrlRegex) {
    CmfEntityManager em = mock(CmfEntityManager.class);
    DbConfigContainerConfigProvider dccp = mock(
        DbConfigContainerConfigProvider.class);
    DbConfigContainer dcc = mock(DbConfigContainer.class);
    // Stubbed as SCM so that callers inspecting the container's type see an SCM config container.
    doReturn(Enums.ConfigContainerType.SCM).when(dcc).getConfigTypeEnum();

    Map<String, String> configsMap = Maps.newHashMap();
    // The same map instance is returned on every call, so the puts below, made after stubbing, are
    // still visible to the helper.
    doReturn(configsMap).when(dccp).getConfigContainerConfigsMap();
    doReturn(dcc).when(dccp).getConfigContainer();
    doReturn(dccp).when(em).getScmConfigProvider();
    if (doAutomaticAuth != null) {
      configsMap.put(ScmParams.REPO_ENABLE_AUTO_AUTH.getTemplateName(),
          Boolean.toString(doAutomaticAuth));
    }
    configsMap.put(ScmParams.REPO_OVERRIDE_GLOBAL_USERNAME.getTemplateName(),
        globalUsername);
    configsMap.put(ScmParams.REPO_OVERRIDE_GLOBAL_PASSWORD.getTemplateName(),
        globalPassword);
    if (authUrlRegex != null) {
      configsMap.put(ScmParams.CLOUDEREA_REPO_AUTH_LICENSE_REGEX.getTemplateName(), authUrlRegex);
    }

    return em;
  }

}
