/*
 * Tests the versioned management API resource for license handling and cluster-to-cluster
 * performance inspection, with each call going through the root proxy to the resource. Before each
 * test, setup creates four hosts and splits them into two clusters, which the perf-inspector tests
 * use as source and target. The license tests install the Bouncy Castle provider, upload
 * PGP-signed license text and then compare the API's view of the license with the server-side
 * `LicenseData` record. Reapplying the same license is checked through the audit log inside a
 * transaction. Ping and bandwidth argument tests check the exact validation messages returned in
 * `BadRequestException`.
 */
package com.wellerix.api.v32.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiClustersPerfInspectorArgs;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiLicense;
import com.wellerix.api.model.ApiPerfInspectorBandwidthArgs;
import com.wellerix.api.model.ApiPerfInspectorPingArgs;
import com.wellerix.api.model.PerfInspectorPolicyType;
import com.wellerix.api.v32.ClouderaManagerResourceV32;
import com.wellerix.api.v32.RootResourceV32;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.security.Security;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ServerErrorException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Extends `ApiBaseTest`, which provides `getRootProxy`, `currentUserMgr`, `cleanDatabase`,
 * `runInTransaction` and `assertAudit` as used below.
 */
public class ClouderaManagerResourceV32ImplTest extends ApiBaseTest {
  /**
   * Fetches a fresh `ClouderaManagerResourceV32` proxy on each call, so every request in a test
   * goes through the same root proxy path as a client would.
   */
  private ClouderaManagerResourceV32 getClouderaManagerResource() {
    return getRootProxy().getRootV32().getClouderaManagerResource();
  }

  /**
   * Runs before each test so both clusters exist with two hosts each when the perf-inspector
   * commands name them.
   */
  @Before
  public void setupClusters() {
    RootResourceV32 root = getRootProxy().getRootV32();
    // Creates four hosts; indices 0 and 1 go to cluster1 and indices 2 and 3 go to cluster2, so no
    // host is shared between the two clusters.
    List<ApiHost> hostList = ApiTestUtils.createNumHosts(root, 4);

    ApiTestUtils.createCluster(root, "cluster1", ApiClusterVersion.CDH6);
    // Hosts are attached through the V31 root while the cluster was created through the V32 root,
    // so both API levels act on the same stored cluster.
    ApiTestUtils.addHostsToCluster(getRootProxy().getRootV31(),
        "cluster1", ImmutableList.of(
            hostList.get(0).getHostId(), hostList.get(1).getHostId()));

    ApiTestUtils.createCluster(root, "cluster2", ApiClusterVersion.CDH6);
    ApiTestUtils.addHostsToCluster(getRootProxy().getRootV31(),
        "cluster2", ImmutableList.of(
            hostList.get(2).getHostId(), hostList.get(3).getHostId()));
  }

  /**
   * Clears the database after every test; the next test's setup then creates the hosts and
   * clusters again.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * Make sure that the license features are available when reading the
   * license.
   */
  @Test
  public void testLicenseFeaturesPresent() {
    // A mocked role with an empty authority set; reading the license must still return a populated
    // feature set for such a user.
    UserRole role = mock(UserRole.class);
    when(role.getAuthorities()).thenReturn(Collections.emptySet());
    currentUserMgr.setUserRole(role);
    ApiLicense license = getClouderaManagerResource().readLicense();
    // Both checks are needed: a non-null but empty feature collection would pass the first
    // assertion alone.
    Assert.assertNotNull(license.getFeatures());
    Assert.assertFalse(license.getFeatures().isEmpty());
  }

  /**
   * Tests uploading old (version 1) license files.
   *
   * @throws IOException
   */
  @Test
  public void testV2LicenseApiWithOldLicense() throws IOException {
    // A license with an invalid signature must be rejected
    Security.addProvider(new BouncyCastleProvider());
    // The payload here matches the valid license uploaded next, but the signature block differs,
    // so only signature verification can cause the rejection.
    try {
      // The text is converted to UTF-8 bytes because `updateLicense` takes the raw license file
      // content.
      getClouderaManagerResource().updateLicense(("-----BEGIN PGP SIGNED MESSAGE-----\n" +
      "Hash: SHA1\n" +
      "\n" +
      "{\n" +
      "  \"version\"        : 1,\n" +
      "  \"name\"           : \"Jordan Example\",\n" +
      "  \"uuid\"           : \"12c8052f-d78f-4a8e-bba4-a55a2d141fcc\",\n" +
      "  \"expirationDate\" : null\n" +
      "}\n" +
      "-----BEGIN PGP SIGNATURE-----\n" +
      "Version: GnuPG v1.4.11 (GNU/Linux)\n" +
      "\n" +
      "iQIcBAEBAgAGBQJOapzLAAoJEFrC2ATt5goQgBEQAKKc2eRlBk2WqRXi06jJ48Lm\n" +
      "2IpREXtJs/Rc5duQpByZ0Vn423TAX5TO4CMh0hGhebtr3/41nu9LGi1IRBGLCbeI\n" +
      "AuFkmJAEsigyGPjXxU4iS8d00s54ct2XNbcHF6OZqoKfDFjTDh1pXBjMVqRmYrQG\n" +
      "YHNVhOI0tPca3TXLpb1uU2zUo1MUp1K8sQ/pU8SpqzpZvVIhjCxSeGOb+dXiZ/HZ\n" +
      "yI2wb1dSv5xVvgcB44xJEkVsual9zJ2qKXjUK+sgqbPOE4qgojNojMOWwAHUNkmh\n" +
      "OifzoP4NXh/SwgYFJvGvpZrx9uReoCg28rGeDOSN9gyO+Hxd1o9/eQuzZR/qqnOh\n" +
      "1M7cr1ooHuFi0231RiafPyFGpZLIA2guY7XexTdxbhewiw78pAuQEbxT0D/GgzF2\n" +
      "zBAxYtb4PNJiUBc63xO1DewBHfB6yrGZoT62TgnOp8gbw/dasZMLclJAiPgKCTkX\n" +
      "Pr0Gv4hze3kgQwsRW8u9NMXvkLpckQ7z0vfqxTto3CPKFCNuItR4pyRBGLJFr0wO\n" +
      "uc/h7YpWPc0px7+o9xnx2hBR81/ZQBxlJiMOZIpImWE5wt75+NRjYUFRfS0fw+DG\n" +
      "EmNSIIOVEHDYyzX3kCO3exOi4BdJ2TAnBnySkFjnly7/QZICYDf3QCLOAX1p7CgL\n" +
      "lAoDhf45gaqGZxLEz708\n" +
      "=dptQ\n" +
      "-----END PGP SIGNATURE-----\n" +
      "\n").getBytes("UTF-8"));
      // `fail` throws an `AssertionError`, which this catch does not handle, so reaching this line
      // fails the test instead of being swallowed.
      fail("Should fail to upload invalid license.");
    } catch (BadRequestException e) {
      // Ignore
    };

    // Now apply a valid old license and check owner and UUID
    getClouderaManagerResource().updateLicense(("-----BEGIN PGP SIGNED MESSAGE-----\n" +
        "Hash: SHA1\n" +
        "\n" +
        "{\n" +
        "  \"version\"        : 1,\n" +
        "  \"name\"           : \"Jordan Example\",\n" +
        "  \"uuid\"           : \"12c8052f-d78f-4a8e-bba4-a55a2d141fcc\",\n" +
        "  \"expirationDate\" : null\n" +
        "}\n" +
        "-----BEGIN PGP SIGNATURE-----\n" +
        "Version: GnuPG v1.4.11 (GNU/Linux)\n" +
        "\n" +
        "iQIcBAEBAgAGBQJOaT7NAAoJEFrC2ATt5goQh8MP/2KipaInxvrdwuCxyTZDcdC9\n" +
        "T6L0srbew/9ybrel3BNl5d0H05+STAe0P7oNTXCYDbTc9nHAIyCPUKPsaKJMph73\n" +
        "mc7pGTI8sT7a4hoA+HeRMY9GZQNrt6zVDC1M79KIIzyXmcSvdNuSFrsaDikQC7WP\n" +
        "1lWhrLCWe8dC4kH5Edpo60dDdTs6G+z/K/8zzkx2ox357DNcisBR+zQpX5pwm+OS\n" +
        "oKLs237PU0ZADEBcHENYtPIzITg0YMXzl8RtJ9SnYHJCe3ZcUCGEddyhK0tS+ksy\n" +
        "SeiWoXwAZvEwfKS88LvAkLBYyaBoP3qH7QYh4vE4pEO8xmGHDJ2eYNsTSJfyATgG\n" +
        "MX5w43ZYThPXQ+q6LsdyGXUqXHTzPIkNTKnMlTm5X+LWaAIdfh1AhcXTagpBpAGl\n" +
        "w/UX28tkjiktBuzkeJKldY1FO3dzFdJMO4rnvmw5QZ6nXbJw7vcQONpLEYG2Py6B\n" +
        "SyL+0P4PNhRPFy1gOlkMztSrr/ejBYZ/Lwphd4+kYyORbid8FJq+LDyZVP5c/rbz\n" +
        "r1xkVMPqXj58OolWIFKBHObHOrEMIfSIhFh+W2/bw0BSWI6HuZaXVOxhVUW0GlX8\n" +
        "qQggJyqlI4FtyXksiG1fCULhAI6fm2/XFr97UgruU6n/77ldbTjngrI3UepQ6gok\n" +
        "IwRNStKiDAF5IGyZknyn\n" +
        "=SG//\n" +
        "-----END PGP SIGNATURE-----\n" +
        "\n").getBytes("UTF-8"));

    // Reads the license back through the API after the valid upload, so owner and UUID can be
    // compared with the server-side record.
    ApiLicense apiLic = getClouderaManagerResource().readLicense();
    // `LicenseData.getLicense()` returns the license the server now holds; the API fields must
    // mirror its name and UUID.
    License lic = LicenseData.getLicense();
    assertEquals(lic.getName(), apiLic.getOwner());
    assertEquals(lic.getUUID().toString(), apiLic.getUuid());

    // When reapplying, this should get audited
    getClouderaManagerResource().updateLicense(("-----BEGIN PGP SIGNED MESSAGE-----\n" +
        "Hash: SHA1\n" +
        "\n" +
        "{\n" +
        "  \"version\"        : 1,\n" +
        "  \"name\"           : \"Jordan Example\",\n" +
        "  \"uuid\"           : \"12c8052f-d78f-4a8e-bba4-a55a2d141fcc\",\n" +
        "  \"expirationDate\" : null\n" +
        "}\n" +
        "-----BEGIN PGP SIGNATURE-----\n" +
        "Version: GnuPG v1.4.11 (GNU/Linux)\n" +
        "\n" +
        "iQIcBAEBAgAGBQJOaT7NAAoJEFrC2ATt5goQh8MP/2KipaInxvrdwuCxyTZDcdC9\n" +
        "T6L0srbew/9ybrel3BNl5d0H05+STAe0P7oNTXCYDbTc9nHAIyCPUKPsaKJMph73\n" +
        "mc7pGTI8sT7a4hoA+HeRMY9GZQNrt6zVDC1M79KIIzyXmcSvdNuSFrsaDikQC7WP\n" +
        "1lWhrLCWe8dC4kH5Edpo60dDdTs6G+z/K/8zzkx2ox357DNcisBR+zQpX5pwm+OS\n" +
        "oKLs237PU0ZADEBcHENYtPIzITg0YMXzl8RtJ9SnYHJCe3ZcUCGEddyhK0tS+ksy\n" +
        "SeiWoXwAZvEwfKS88LvAkLBYyaBoP3qH7QYh4vE4pEO8xmGHDJ2eYNsTSJfyATgG\n" +
        "MX5w43ZYThPXQ+q6LsdyGXUqXHTzPIkNTKnMlTm5X+LWaAIdfh1AhcXTagpBpAGl\n" +
        "w/UX28tkjiktBuzkeJKldY1FO3dzFdJMO4rnvmw5QZ6nXbJw7vcQONpLEYG2Py6B\n" +
        "SyL+0P4PNhRPFy1gOlkMztSrr/ejBYZ/Lwphd4+kYyORbid8FJq+LDyZVP5c/rbz\n" +
        "r1xkVMPqXj58OolWIFKBHObHOrEMIfSIhFh+W2/bw0BSWI6HuZaXVOxhVUW0GlX8\n" +
        "qQggJyqlI4FtyXksiG1fCULhAI6fm2/XFr97UgruU6n/77ldbTjngrI3UepQ6gok\n" +
        "IwRNStKiDAF5IGyZknyn\n" +
        "=SG//\n" +
        "-----END PGP SIGNATURE-----\n" +
        "\n").getBytes("UTF-8"));

    // Audits are read inside a transaction because `findAllAudits` needs an entity manager, which
    // `runInTransaction` supplies to the callback.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
          // Expects an audit entry whose text is "License reapplied " followed by the `ENTERPRISE`
          // license type, which only the second upload of the identical license should produce.
          assertAudit(em.findAllAudits(), "License reapplied " + Enums.LicenseType.ENTERPRISE);
      }
    });
  }

  /**
   * Uploads a version 2 license signed with SHA256 that carries start, expiration and deactivation
   * dates, then reapplies the same text to check the audit entry.
   */
  @Test
  public void testV2LicenseApiWithValidV2License() throws IOException {
    // `Security.addProvider` returns -1 and changes nothing when the provider is already
    // installed, so repeating it in each test causes no error.
    Security.addProvider(new BouncyCastleProvider());
    // The JSON carries start, expiration and deactivation dates; the expiration date lies ahead,
    // so the upload must succeed without an exception.
    getClouderaManagerResource().updateLicense(("-----BEGIN PGP SIGNED MESSAGE-----\n" +
        "Hash: SHA256\n" +
        "\n" +
        "{\n" +
        "  \"version\"        : 2,\n" +
        "  \"name\"           : \"foobar\",\n" +
        "  \"uuid\"           : \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n" +
        "  \"expirationDate\" : [2091,3,2],\n" +
        "  \"deactivationDate\" : [2191,3,2],\n" +
        "  \"startDate\" : [1981,3,2]\n" +
        "}\n" +
        "-----BEGIN PGP SIGNATURE-----\n" +
        "Version: BCPG v1.51\n" +
        "\n" +
        "iQJpBAABCABTBQJcN8lSTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n" +
        "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n" +
        "WsLYBO3mChAyfQ/9EB/5F0Jg1jo6xphjTM2TCSRuX1fXFYdeBrgDdr0aaUhQWTZw\n" +
        "CtPJ4JPU7XYOzeVOo+t053/MS+lkyxva72ICB/KF9/2OJlcpucZ2zy15ImcnXXtc\n" +
        "v/MNS0VMD18HslohHqxBKg1CKe0GaV7oMNELMOS/06cU8fCMZgxCjq8U8Nln0+fc\n" +
        "2q5PpI3ed0xvnhiTY3heEBBEmoXlYpUillJXFGkM9lCiMPM2QkZBQn9+ng+wFyJp\n" +
        "mcsjqbO6bNJHXEsMtKpBn0D6yzqOqrYt3jnu+2up7i5cJ6F+jTon9c43a6u2QywN\n" +
        "nzMmEkbx0pjt5Uwqx0TjejTXwneZuJ8puH5IH213b7fAJxqGGp9M+kgsPLhkZV1U\n" +
        "l3HxPpif25ejXiFOZihoa326vfSVrG4aETEz6u7RBzoZYRFbj8eSC5sHHt0mT/qF\n" +
        "RLryoxoBqD2eIuvTI4q5xM2DDlNeoj+MZSOmODvG8QC5fNnumNTgqncHi0cTlfmV\n" +
        "NR+iTtnyRf+/6XJaJaXPSbPsUdWuKTzMHZKbL1xiKqn8NgaasQc3V9NMdS7Ic9wW\n" +
        "iT8US3l22waksvTa2z9w298D2q0yIW2ePxr0bYCiyBNzHe7gvxkfdgfx8eRIg243\n" +
        "BGejxjmdQ6lLnoPs7dAOwiAL2H9lkj+47PMQz9yT0jCw7dV/gCYIE3Vb8Jc=\n" +
        "=CHHz\n" +
        "-----END PGP SIGNATURE-----\n" +
        "").getBytes("UTF-8"));

        // Verify owner and other features
        ApiLicense apiLic = getClouderaManagerResource().readLicense();
        // Compares all three date fields as well as owner and UUID, so every version 2 field has
        // to make it through to the `ApiLicense` view.
        License lic = LicenseData.getLicense();
        assertEquals(lic.getName(), apiLic.getOwner());
        assertEquals(lic.getUUID().toString(), apiLic.getUuid());
        // The API names the expiration field `getExpiration`, not `getExpirationDate`, so the
        // comparison pairs differently named getters.
        assertEquals(lic.getStartDate(), apiLic.getStartDate());
        assertEquals(lic.getExpirationDate(), apiLic.getExpiration());
        assertEquals(lic.getDeactivationDate(), apiLic.getDeactivationDate());

      // When reapplying, this should get audited
      getClouderaManagerResource().updateLicense(("-----BEGIN PGP SIGNED MESSAGE-----\n" +
          "Hash: SHA256\n" +
          "\n" +
          "{\n" +
          "  \"version\"        : 2,\n" +
          "  \"name\"           : \"foobar\",\n" +
          "  \"uuid\"           : \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n" +
          "  \"expirationDate\" : [2091,3,2],\n" +
          "  \"deactivationDate\" : [2191,3,2],\n" +
          "  \"startDate\" : [1981,3,2]\n" +
          "}\n" +
          "-----BEGIN PGP SIGNATURE-----\n" +
          "Version: BCPG v1.51\n" +
          "\n" +
          "iQJpBAABCABTBQJcN8lSTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n" +
          "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n" +
          "WsLYBO3mChAyfQ/9EB/5F0Jg1jo6xphjTM2TCSRuX1fXFYdeBrgDdr0aaUhQWTZw\n" +
          "CtPJ4JPU7XYOzeVOo+t053/MS+lkyxva72ICB/KF9/2OJlcpucZ2zy15ImcnXXtc\n" +
          "v/MNS0VMD18HslohHqxBKg1CKe0GaV7oMNELMOS/06cU8fCMZgxCjq8U8Nln0+fc\n" +
          "2q5PpI3ed0xvnhiTY3heEBBEmoXlYpUillJXFGkM9lCiMPM2QkZBQn9+ng+wFyJp\n" +
          "mcsjqbO6bNJHXEsMtKpBn0D6yzqOqrYt3jnu+2up7i5cJ6F+jTon9c43a6u2QywN\n" +
          "nzMmEkbx0pjt5Uwqx0TjejTXwneZuJ8puH5IH213b7fAJxqGGp9M+kgsPLhkZV1U\n" +
          "l3HxPpif25ejXiFOZihoa326vfSVrG4aETEz6u7RBzoZYRFbj8eSC5sHHt0mT/qF\n" +
          "RLryoxoBqD2eIuvTI4q5xM2DDlNeoj+MZSOmODvG8QC5fNnumNTgqncHi0cTlfmV\n" +
          "NR+iTtnyRf+/6XJaJaXPSbPsUdWuKTzMHZKbL1xiKqn8NgaasQc3V9NMdS7Ic9wW\n" +
          "iT8US3l22waksvTa2z9w298D2q0yIW2ePxr0bYCiyBNzHe7gvxkfdgfx8eRIg243\n" +
          "BGejxjmdQ6lLnoPs7dAOwiAL2H9lkj+47PMQz9yT0jCw7dV/gCYIE3Vb8Jc=\n" +
          "=CHHz\n" +
          "-----END PGP SIGNATURE-----\n" +
          "").getBytes("UTF-8"));
    // Same audit check as for the version 1 license: reapplying identical version 2 text must also
    // log a reapplied entry of type `ENTERPRISE`.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
          assertAudit(em.findAllAudits(), "License reapplied " + Enums.LicenseType.ENTERPRISE);
      }
    });
  }

  /**
   * An expired version 2 license must be rejected.
   */
  @Test(expected = BadRequestException.class)
  public void testV2LicenseApiWithExpiredV2License() throws IOException {
    // The test passes only if `updateLicense` throws `BadRequestException`; returning normally or
    // throwing any other exception fails it.
    Security.addProvider(new BouncyCastleProvider());
    // The expiration date in this payload has already passed while the deactivation date is still
    // ahead, so the rejection rests on the expiration check rather than deactivation.
    getClouderaManagerResource().updateLicense(("-----BEGIN PGP SIGNED MESSAGE-----\n" +
        "Hash: SHA256\n" +
        "\n" +
        "{\n" +
        "  \"version\"        : 2,\n" +
        "  \"name\"           : \"foobar\",\n" +
        "  \"uuid\"           : \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n" +
        "  \"expirationDate\" : [1991,3,2],\n" +
        "  \"deactivationDate\" : [2991,3,2],\n" +
        "  \"startDate\" : [1981,3,2]\n" +
        "}\n" +
        "-----BEGIN PGP SIGNATURE-----\n" +
        "Version: BCPG v1.51\n" +
        "\n" +
        "iQJpBAABCABTBQJcN8kMTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n" +
        "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n" +
        "WsLYBO3mChDkJw/+NAUHy1b1mTddiJSsXxrHKU0OZMLoEK1nQhOXONMTOLiQi/Ze\n" +
        "4ppiDG4XdrToKvzKOIiN9bxQiPD2zxUXCX1Uty6ENtj4WAjbd5ivFhpWznrXS5Xo\n" +
        "w3GvkoGs/mmV85XEWptKmBjhMf6YlJLDKOhnPCGlQm+/jjXEciNFViQVmMqqZue2\n" +
        "8kB0UTBvdRh5iYpDNxL+I7IzgdH0i6Uzf7WxiCv+tdceRVuMSdgFlNjRoZDP83BS\n" +
        "CAD+9UIkMm8EknkMZWaLszUFTpcS3+10TDTaz14swlMLSOxd6Avu1Uk/bSZpgg3h\n" +
        "dQlXVnzQyysKQ5RPUUC4X0HhxafKgfyTW+0tZDIasfcFg63rLEijU3SVPAVxAeNy\n" +
        "ltUHVTcOrcwhNQBe53IabKYOmCwdgUirh+Z5tkVcJmJnvRr2hL+wcZ6MJ+JRlzbV\n" +
        "QxsIH0fI59zsxV/QUKpeYjNkNKfD7PpT4w4O1McliVX3eL2DRVGo2heJ1+Fbq21d\n" +
        "PM/y2ZmIFL/cn0kafOBU0uG3INZu0MKmdOuHsGGCSeTbzT/N+3ZZvGtD02qorqWQ\n" +
        "zPmh+nrQd+s2A54ldnlKHoKh2Sff+lPiMXY5BzIrUoupXXhh88U7ETlhO4GOoyEE\n" +
        "lojdfUnDiToApvmJg2sHiZFB0CWn34tzMni1xEUXb4OB5KvzQj9CUzkuw9E=\n" +
        "=0wM1\n" +
        "-----END PGP SIGNATURE-----\n" +
        "").getBytes("UTF-8"));
  }

  /*
   * Quick policy, Bandwidth args specified correctly.
   */
  @Test
  public void testClustersPerfInspectorQuickBandwidth() {
    // Source and target name the two clusters built in setup, each holding two hosts.
    ApiClustersPerfInspectorArgs args = new ApiClustersPerfInspectorArgs();
    // Set the source and target cluster fields
    args.setSourceCluster("cluster1");
    args.setTargetCluster("cluster2");
    ApiPerfInspectorBandwidthArgs bwArgs = new ApiPerfInspectorBandwidthArgs();
    // Bandwidth diagnostics are enabled with a 10-second timeout under the `QUICK` policy, a
    // combination that must start a command.
    bwArgs.setBandwidthTimeoutSecs(10);
    bwArgs.setRunBandwidthDiagnostics(true);
    args.setBandwidthArgs(bwArgs);
    args.setPolicyType(PerfInspectorPolicyType.QUICK);
    UserRole role = mock(UserRole.class);
    // Gives the mocked current user the admin role's authorities before the command is issued; the
    // same setup is repeated in each perf-inspector test.
    when(role.getAuthorities()).thenReturn(UserRole.ROLE_ADMIN.getAuthorities());
    currentUserMgr.setUserRole(role);
    ApiCommand cmd = getClouderaManagerResource()
        .clustersPerfInspectorCommand(args);
    // `isActive` being true shows the command was started and still running when the API returned
    // it.
    assertTrue(cmd.isActive());
  }

  /*
   * No ping args specified, Bandwidth args not specified.
   */
  @Test
  public void testClustersPerfInspectorFullNoBandwidth() {
    // Leaves policy type, ping arguments and bandwidth arguments unset, so the resource runs with
    // its own defaults and must still return an active command.
    ApiClustersPerfInspectorArgs args = new ApiClustersPerfInspectorArgs();
    // Set the source and target cluster fields
    args.setSourceCluster("cluster1");
    args.setTargetCluster("cluster2");
    UserRole role = mock(UserRole.class);
    when(role.getAuthorities()).thenReturn(UserRole.ROLE_ADMIN.getAuthorities());
    currentUserMgr.setUserRole(role);
    ApiCommand cmd = getClouderaManagerResource()
        .clustersPerfInspectorCommand(args);
    assertTrue(cmd.isActive());
  }

  /**
   * Full policy with bandwidth diagnostics is expected to fail with a server error.
   */
  @Test(expected = ServerErrorException.class)
  public void testClustersPerfInspectorFullBandwidth() {
    // Same bandwidth settings as the quick test, but with the `FULL` policy, where the call is
    // expected to throw `ServerErrorException`.
    ApiClustersPerfInspectorArgs args = new ApiClustersPerfInspectorArgs();
    // Set the source and target cluster fields
    args.setSourceCluster("cluster1");
    args.setTargetCluster("cluster2");
    ApiPerfInspectorBandwidthArgs bwArgs = new ApiPerfInspectorBandwidthArgs();
    bwArgs.setBandwidthTimeoutSecs(10);
    bwArgs.setRunBandwidthDiagnostics(true);
    args.setBandwidthArgs(bwArgs);
    // Only the policy type differs from the quick bandwidth test, so `FULL` combined with
    // bandwidth diagnostics is the cause of the expected error.
    args.setPolicyType(PerfInspectorPolicyType.FULL);
    UserRole role = mock(UserRole.class);
    when(role.getAuthorities()).thenReturn(UserRole.ROLE_ADMIN.getAuthorities());
    currentUserMgr.setUserRole(role);
    ApiCommand cmd = getClouderaManagerResource()
        .clustersPerfInspectorCommand(args);
    assertFalse(cmd.isActive());
  }

  /*
   * Incorrect ping args specified.
   */
  @Test
  public void testClustersPerfInspectorIncorrectPingArgs() {
    // The user is set before the arguments are built, so any rejection comes from argument
    // validation rather than missing authorities.
    UserRole role = mock(UserRole.class);
    when(role.getAuthorities()).thenReturn(UserRole.ROLE_ADMIN.getAuthorities());
    currentUserMgr.setUserRole(role);
    ApiClustersPerfInspectorArgs args = new ApiClustersPerfInspectorArgs();
    // Set the source and target cluster fields
    args.setSourceCluster("cluster1");
    args.setTargetCluster("cluster2");
    ApiPerfInspectorPingArgs pingArgs = new ApiPerfInspectorPingArgs();
    // Sets all three ping values out of range at once: count -1, timeout one above
    // `MAX_PING_TIMEOUT_SECS`, and packet size one above `MAX_PING_PACKET_SIZE_BYTES`.
    pingArgs.setPingCount(-1);
    pingArgs
        .setPingTimeoutSecs(ApiPerfInspectorPingArgs.MAX_PING_TIMEOUT_SECS + 1);
    pingArgs.setPingPacketSizeBytes(
        ApiPerfInspectorPingArgs.MAX_PING_PACKET_SIZE_BYTES + 1);
    args.setPingArgs(pingArgs);
    try {
      getClouderaManagerResource().clustersPerfInspectorCommand(args);
      fail("Test with invalid ping args passed");
    } catch (BadRequestException bre) {
      // All three messages are joined in one string in the order timeout, count, packet size, each
      // ending with a space; the exact text must match, so that order is part of what is checked.
      assertEquals("Ping timeout must be between 1 and 3600 seconds, "
          + "inclusive. " + "Ping count must be positive integer. "
          + "Ping packet size must be between 1 and 65507 bytes, inclusive. ",
          ApiTestUtils.getClientErrorExceptionMessage(bre));
    }

    // Brings each value into range on its own: 56 bytes, 60 pings and a 10-second timeout. The
    // rate is then 60 / 10 = 6 packets per second, which exceeds the limit of 5, so only the rate
    // rule fails.
    pingArgs.setPingPacketSizeBytes(56);
    pingArgs.setPingCount(60);
    pingArgs.setPingTimeoutSecs(10);
    try {
      getClouderaManagerResource().clustersPerfInspectorCommand(args);
      fail("Test with invalid ping count and timeout setting passed");
    } catch (BadRequestException bre) {
      // Only the rate message is expected here, which shows the per-field range errors from the
      // first call are no longer reported.
      assertEquals("Can't send more than 5 packets per second. "
          + "Reduce ping count and/or increase timeout. ",
          ApiTestUtils.getClientErrorExceptionMessage(bre));
    }
  }

}
