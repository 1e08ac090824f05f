package com.wellerix.api.v32.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiLicense;
import com.wellerix.api.v32.ClouderaManagerResourceV32;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.license.AugmentedLicense;
import com.wellerix.cmf.license.License;

import java.io.IOException;
import java.security.Security;
import java.util.Date;

import javax.ws.rs.BadRequestException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * getRootProxy, licenseLoader and cleanDatabase all come from ApiBaseTest. Installs and reads go
 * through the proxied API, while expectations are read directly from the static LicenseData, so
 * each assertion compares what the API did with what the license store now holds.
 */
public class ClouderaManagerResourceLicenseTest extends ApiBaseTest {
  /**
   * Walks the root proxy down to the v32 resource on every call instead of caching it in a field,
   * so each test step builds its request path the same way from the shared base-class proxy.
   */
  private ClouderaManagerResourceV32 getClouderaManagerResource() {
    return getRootProxy().getRootV32().getClouderaManagerResource();
  }

  /**
   * Runs before every test method, so no test can see a license left loaded by an earlier one.
   */
  @Before
  public void setUp() {
    // LicenseData is used only through static methods, so its provider outlives each test
    // instance; clearing it first drops whatever provider an earlier test or setup left
    // registered.
    LicenseData.clearLicenseDataProvider();
    // Registers the base class's licenseLoader under the key "licenseBaseTest", so later getState
    // and getLicense calls in the tests read from this loader.
    LicenseData.setLicenseDataProvider(licenseLoader, "licenseBaseTest");
    // Starts each test with nothing loaded; the single-install tests and
    // testRejectAugmentedLicense assert UNLICENSED or a specific start date that only holds if no
    // earlier license remains.
    licenseLoader.unloadLicense();
  }

  /**
   * Runs after every test, including ones that fail partway, so a half-finished multi-install
   * sequence does not leak into the next test.
   */
  @After
  public void cleanup() {
    // Pairs with setUp: setUp resets the in-memory LicenseData provider before a test, and this
    // base-class call clears the database after it.
    cleanDatabase();
  }

  /**
   * Single ahead-of-time install: the license's startDate is after its own creation and in the
   * future, and the test expects the install to be accepted but not to make the system licensed.
   */
  @Test
  public void testInstallLicenseAheadOfTime() {
    // Registers the BouncyCastle JCE provider before any signed bytes reach updateLicense. Every
    // test that installs repeats this call; the JDK's Security.addProvider returns -1 and leaves
    // the list unchanged when a provider of the same name is already installed, so the calls do
    // not stack up.
    Security.addProvider(new BouncyCastleProvider());
    // This license has a start date in the far future.
    String newAheadOfTimeLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2091,3,2],\n"
        + "  \"deactivationDate\" : [2191,3,2],\n"
        + "  \"startDate\" : [2051,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWfdSTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChDXvxAAqn3u4FVNBH1RC2mrKLyBoy3rmlII39pN5Ur/skmOOfGc4cPs\n"
        + "Mj7w2P978ZRX3e+esYSpIwew8dwJtUzLoDzn889ltnTzpL3skFo8I4DbE3eLoNmb\n"
        + "9iklAPX/Vuuvx6L4pEKHvdyNDydTFSYTqJPfqU5xIBlPGnma6xBGh7QSpu9o9htm\n"
        + "jlSBdflYX2ki1TEwoVh8J17ba7KyLQl4ojIVRBXBbyXuRcmIN26VyStorYCfpRAI\n"
        + "zHV2IOAr7hmQW1gPY5k3zouMKkawtHJn30oOaSSXSQsfr5eM27NhGzvRT2AgonCa\n"
        + "g/pGKdamtQwH/u7tVIxz0hW674j26Uk0mMWf+AEKUbgsBVuAP036q4I/jmqgosXF\n"
        + "PsZ4tiKJvT+wLsKIm4HwLXddpIXYjHGbehwbCWR420b4S50FlibaBJwqI8+YeZNW\n"
        + "bEILUxk4IDg6ah/ca3khun/QhBFA34LspHyQXWfkBndCEmlfdLs+j8C1x166Vwwc\n"
        + "G/+ppj2jdR1UbUsKD3CihDfBePZlbPk9y30gQUb9QKCXakVLbet8G6gso6x6ZVVK\n"
        + "7GmXxmpEou1na36nooijB4+m1OQVD1RHlzBtmMZXp+pKkkBunccFqvpc51ctfngh\n"
        + "Oma1F40MShpgh8m43oJzDXbKMjy+si/28xxmxexlz03+iMGa+gyhS8xOARM=\n"
        + "=X5Fc\n"
        + "-----END PGP SIGNATURE-----\n";
    // updateLicense takes raw bytes, so the armored text is encoded with Utf8Utils. No try block
    // surrounds it, so any exception here fails the test: an install whose window has not started
    // yet must be accepted.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newAheadOfTimeLicense));

    // Reads back through the API right after the install, so the ApiLicense reflects the license
    // just installed even though it is not in effect.
    ApiLicense apiLic = getClouderaManagerResource().readLicense();
    // verifyLicense compares against LicenseData.getLicense(), so this passing also shows the
    // future license is now the one LicenseData returns, not just something the API echoes.
    verifyLicense(apiLic);
    // Should still be unlicensed, and the license should have the future start date.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // The JSON array [2051,1,1] is expected to surface as midnight of 2051-01-01 in the JVM
    // default zone, which is what parse followed by withTimeAtStartOfDay produces; comparing
    // without truncation could fail on a time-of-day difference.
    assertEquals(DateTime.parse("2051-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());
  }

  /**
   * Renewal case: an effective license ending 2050-1-1 is followed by one starting on exactly
   * 2050-1-1. The test expects the two to be joined into one window rather than the second
   * replacing the first.
   */
  @Test
  public void testLicenseSpecialRenewal() {
    // Same provider registration as in the other tests; needed before the first signed license is
    // submitted.
    Security.addProvider(new BouncyCastleProvider());
    // This is an existing effective license.
    String effectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2050,1,1],\n"
        + "  \"deactivationDate\" : [2050,1,1],\n"
        + "  \"startDate\" : [2018,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhLyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChASuQ//Qj8mccNEL4mZT8NSJ0o10kziN0I+D3A4o+DloJarDLBnDVtX\n"
        + "nVzrsJ6hnXRjoHh3c/teqlZDdj8fOvVwCShG0CzsrOFSr4w7kztswwu1ZGDzlQNf\n"
        + "jxncVWq6YoloP96QDpNzMNA8pdM6xTZ5H88JAX5WCsFnEpVvQyQGhCKR2mRZi6AZ\n"
        + "73QVz9penee2DwwpSaXGEGRQ93PZ2a5YC7Xu1anUL/6MUPWO/UNiw6fofQ1w1fEs\n"
        + "GH4Cb1oRAmSMXuf+FTYQbvscs0J6DlMdHJFH3shBBihv1XcAUWjmaP+T6wyLEkc0\n"
        + "jnvhu48NaEu5EXtwsqFA63tUKRIxg4lXiJglKJ4OnRfD3DSuUzu/2WGLpfXP8TOe\n"
        + "GS3p1hu+iTaEMQLUjcSHPcNZDj9l1j016yzOtyvh9cVqyrbpBmORyiZpXkSzKWUq\n"
        + "TOR/eVF+xWCGZ58JxETTdyd9v0/ZFoVackwhX3zoqYByc75KUkCNB3P8xv06HDBz\n"
        + "x5Lj98ix9gDcKUNlRp8yY3DZT4GODLGERCJZFDsLSolUZL1+O18n5pKnU5Ivi5Ur\n"
        + "2Lx93K1DKwLJTaJ0/3xK8n34BHFxYHCfKAeaDUaSKO4G9SQyWzlgQigTF0dUhH39\n"
        + "YdSSCNFLOzw0RGmUobeSTK3pbEn8N3/ewrKT65xGy+FJdwP3zfi0YGUNsRc=\n"
        + "=T87N\n"
        + "-----END PGP SIGNATURE-----\n";
    // First install: window 2018-1-1 to 2050-1-1, which the test treats as in effect, so it
    // becomes the base that the renewal below must extend.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(effectiveLicense));

    // Confirms the base license is in effect before the renewal, so a LICENSED result after the
    // renewal cannot come from the renewal alone.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Captures the API view of the base license; verifyLicense then checks it field by field
    // against LicenseData.
    ApiLicense apiLic = getClouderaManagerResource().readLicense();
    // Passing here pins down the starting expiration of 2050-1-1 in both views before the renewal
    // changes it.
    verifyLicense(apiLic);

    // This is a renewal license. It starts when the previous license expires.
    String renewalLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2050,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhXgTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChC1og/+LcMQIMXz6I3E6mu/MibhKxI1DyaMayAMcBm0BBvYBhXPQAL9\n"
        + "rxHpp26THnzEQjnniiwN3Zu6BGftaYZeb4HL2+0Vpnmx0BZxgKpkNgcp8/zwzyqS\n"
        + "ef8i23KQEowjakJbS2L1rrqRnnat/BWwNVsgQQO8js59JkkKTVcrnnK4D3MTHn14\n"
        + "tmb6Jt++Me+gCX1GL6h5Zk891ycDoDzM+xyeA93XlR6T0ctKFI9EdxzZlTx3UH3e\n"
        + "/CvIgQZQ4LE+u7hYc6l9WU9r50kjSrtVeX91R2ucDA7Fe6KcOG670lBv0QXSewH0\n"
        + "DXE+kd5oX/MGukg9/wpoyNkTXJGSWiN4P24dupHOwM3pBxsQVPhr63xRoOXCPZHj\n"
        + "QrWDG+z+eEAaNHQM5UIIAY542P/e2PJF25kcS/RbNiHI2H32TJM3992taCFgJOVJ\n"
        + "Fryv0J0pBJyKVr8HQSp2PyWCXx6dThm+qZXbpBKvJu23HSsI1V2bbSDaJI4SwQLf\n"
        + "1ECtBKDccrOHMNechrYKlM9aZSGnze19hmhUgrvh1msDVNOMjhvWgwvQI4CuELTd\n"
        + "e1YLz+xJHouxNxvfZz5RS/K37y80XPHT68j1G7Tc7S92tVFXw2qaScI2JcvlJxZI\n"
        + "J7JQi81WxVTB37eDHMVes6CU3uJ3hgNgoRzASJMSPlhpb4Z/5k5TltyXDG0=\n"
        + "=vQVr\n"
        + "-----END PGP SIGNATURE-----\n";
    // Second install: window 2050-1-1 to 2060-1-1, whose start equals the current expiration
    // exactly; this adjacency is the case the test is about.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(renewalLicense));

    // The renewal should extend the existing license.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Worked example of the join: base 2018-1-1..2050-1-1 plus renewal 2050-1-1..2060-1-1 gives
    // 2018-1-1..2060-1-1, so the start stays at the base license's date instead of taking the
    // renewal's 2050-1-1.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getStartDate());
    // The expiration moves out to the renewal's 2060-1-1, showing the renewal's end date was
    // carried into the joined license.
    assertEquals(DateTime.parse("2060-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getExpirationDate());
    // Checks the API reports the joined 2018-1-1..2060-1-1 window too, not the raw renewal's
    // dates.
    verifyLicense(getClouderaManagerResource().readLicense());
  }

  /**
   * Chains two renewals: base 2018→2050, renewal 2050→2060, then another 2060→2080, each starting
   * on the previous expiration. The test expects the start to stay 2018-1-1 while the expiration
   * grows at each step.
   */
  @Test
  public void testMultipleAheadOfTimeRenewals() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // This is an existing effective license.
    String effectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2050,1,1],\n"
        + "  \"deactivationDate\" : [2050,1,1],\n"
        + "  \"startDate\" : [2018,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhLyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChASuQ//Qj8mccNEL4mZT8NSJ0o10kziN0I+D3A4o+DloJarDLBnDVtX\n"
        + "nVzrsJ6hnXRjoHh3c/teqlZDdj8fOvVwCShG0CzsrOFSr4w7kztswwu1ZGDzlQNf\n"
        + "jxncVWq6YoloP96QDpNzMNA8pdM6xTZ5H88JAX5WCsFnEpVvQyQGhCKR2mRZi6AZ\n"
        + "73QVz9penee2DwwpSaXGEGRQ93PZ2a5YC7Xu1anUL/6MUPWO/UNiw6fofQ1w1fEs\n"
        + "GH4Cb1oRAmSMXuf+FTYQbvscs0J6DlMdHJFH3shBBihv1XcAUWjmaP+T6wyLEkc0\n"
        + "jnvhu48NaEu5EXtwsqFA63tUKRIxg4lXiJglKJ4OnRfD3DSuUzu/2WGLpfXP8TOe\n"
        + "GS3p1hu+iTaEMQLUjcSHPcNZDj9l1j016yzOtyvh9cVqyrbpBmORyiZpXkSzKWUq\n"
        + "TOR/eVF+xWCGZ58JxETTdyd9v0/ZFoVackwhX3zoqYByc75KUkCNB3P8xv06HDBz\n"
        + "x5Lj98ix9gDcKUNlRp8yY3DZT4GODLGERCJZFDsLSolUZL1+O18n5pKnU5Ivi5Ur\n"
        + "2Lx93K1DKwLJTaJ0/3xK8n34BHFxYHCfKAeaDUaSKO4G9SQyWzlgQigTF0dUhH39\n"
        + "YdSSCNFLOzw0RGmUobeSTK3pbEn8N3/ewrKT65xGy+FJdwP3zfi0YGUNsRc=\n"
        + "=T87N\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the 2018-1-1..2050-1-1 base that both renewals must build on.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(effectiveLicense));

    // The base must be in effect before renewals are applied.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Reads the API view of the base license for cross-checking.
    ApiLicense apiLic = getClouderaManagerResource().readLicense();
    // Confirms both views agree on the base license before any join.
    verifyLicense(apiLic);

    // This is a renewal license. It starts when the previous license expires.
    String renewalLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2050,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhXgTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChC1og/+LcMQIMXz6I3E6mu/MibhKxI1DyaMayAMcBm0BBvYBhXPQAL9\n"
        + "rxHpp26THnzEQjnniiwN3Zu6BGftaYZeb4HL2+0Vpnmx0BZxgKpkNgcp8/zwzyqS\n"
        + "ef8i23KQEowjakJbS2L1rrqRnnat/BWwNVsgQQO8js59JkkKTVcrnnK4D3MTHn14\n"
        + "tmb6Jt++Me+gCX1GL6h5Zk891ycDoDzM+xyeA93XlR6T0ctKFI9EdxzZlTx3UH3e\n"
        + "/CvIgQZQ4LE+u7hYc6l9WU9r50kjSrtVeX91R2ucDA7Fe6KcOG670lBv0QXSewH0\n"
        + "DXE+kd5oX/MGukg9/wpoyNkTXJGSWiN4P24dupHOwM3pBxsQVPhr63xRoOXCPZHj\n"
        + "QrWDG+z+eEAaNHQM5UIIAY542P/e2PJF25kcS/RbNiHI2H32TJM3992taCFgJOVJ\n"
        + "Fryv0J0pBJyKVr8HQSp2PyWCXx6dThm+qZXbpBKvJu23HSsI1V2bbSDaJI4SwQLf\n"
        + "1ECtBKDccrOHMNechrYKlM9aZSGnze19hmhUgrvh1msDVNOMjhvWgwvQI4CuELTd\n"
        + "e1YLz+xJHouxNxvfZz5RS/K37y80XPHT68j1G7Tc7S92tVFXw2qaScI2JcvlJxZI\n"
        + "J7JQi81WxVTB37eDHMVes6CU3uJ3hgNgoRzASJMSPlhpb4Z/5k5TltyXDG0=\n"
        + "=vQVr\n"
        + "-----END PGP SIGNATURE-----\n";
    // First renewal, 2050-1-1..2060-1-1, adjoining the base expiration.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(renewalLicense));

    // The renewal should extend the existing license.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // After one join the start is still the base's 2018-1-1.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getStartDate());
    // And the expiration is the first renewal's 2060-1-1; this is the value the second renewal
    // must adjoin.
    assertEquals(DateTime.parse("2060-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getExpirationDate());
    // Verifies the API view of the once-joined license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // This is another renewal license. It starts when the previous one expires.
    String secondRenewalLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2080,1,1],\n"
        + "  \"deactivationDate\" : [2080,1,1],\n"
        + "  \"startDate\" : [2060,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcb0A8TBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChBmew/8D1DMnfo6witCsGtiyTupw94VBxzCfzTDFSxTf43y/ekcR+3n\n"
        + "btvhy4TcfwNJryuNg0f6gTe5UfL3D/AuUMcww6rTGtDwHkyySWeoGcXsallnuXWi\n"
        + "Jy807ImlMAeNn4qvsUzyA8mzUKlVkZZARxWXwTN5AmuqLXyXcvO7ugh2Xwgj43Ws\n"
        + "mZaIg3GefnKJgDIQSaC9ym47svPxTPacqM3weytnc3Vr1Nr1TJy9wfZEbPH8k5Vn\n"
        + "gJNsZ5gKAy4UAQEQBIyPFNlUzzc8IKc0UOQ1n6JAaF9FRikvP8dQER1qg5DmVM/U\n"
        + "HCklPL66E4247ZGMkhhk8EHGd1UJy7pqfMJyVDRf86BHXE3Z6D0se0uQ9ChTbNWM\n"
        + "rKzeA2zZzJBE8LslCAhR70d0LQJN3i6gbHZG98OKDzZuGE7Qz3/ptddpvtk3pKde\n"
        + "DiFvdJxFh5367q/hqxx1fgcenUk4r2PGjrK45JR4hgBthqnvRYSNVlpgVNcbPOf5\n"
        + "Gdh/Bxoq9IQ8OhlUu3HPMGmWE4DgIh6jqX1tfgaZAcWMVzHbRtLsuQuRBOtdlUsN\n"
        + "uT/1E19sYx7CI9NBMCI3WyqbfwgubZAFzAC0fOrWDdxPJPo1/Mqbx85q4NSYaSX4\n"
        + "bVHEgrhj2ZZjdS4Y03gbwoiXtYyC1JKQseg63Ud/JdACPnSy9JubiwiJl2I=\n"
        + "=OkHC\n"
        + "-----END PGP SIGNATURE-----\n";
    // Second renewal, 2060-1-1..2080-1-1, whose start equals the already-joined expiration of
    // 2060-1-1, not the base's 2050-1-1; a join here shows renewals are matched against the
    // current joined window.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(secondRenewalLicense));

    // The renewal should extend the existing license.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Worked example: 2018..2050 joined with 2050..2060 gives 2018..2060, then joined with
    // 2060..2080 gives 2018..2080, so the start never moves.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getStartDate());
    // Expiration after both joins is the second renewal's 2080-1-1.
    assertEquals(DateTime.parse("2080-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getExpirationDate());
    // The API view must show the twice-joined window too.
    verifyLicense(getClouderaManagerResource().readLicense());
  }

  /**
   * Two future licenses with overlapping windows: existing 2050-1-1..2060-1-1, then
   * 2055-1-1..2070-1-1. The test expects the second to replace the first outright, not to join
   * with it.
   */
  @Test
  public void testInstallLicenseAheadOfTimeReplacingEarlierOverlappingAheadOfTimeLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // This license has a start date in the far future.
    String existingAheadOfTimeLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2050,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhXgTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChC1og/+LcMQIMXz6I3E6mu/MibhKxI1DyaMayAMcBm0BBvYBhXPQAL9\n"
        + "rxHpp26THnzEQjnniiwN3Zu6BGftaYZeb4HL2+0Vpnmx0BZxgKpkNgcp8/zwzyqS\n"
        + "ef8i23KQEowjakJbS2L1rrqRnnat/BWwNVsgQQO8js59JkkKTVcrnnK4D3MTHn14\n"
        + "tmb6Jt++Me+gCX1GL6h5Zk891ycDoDzM+xyeA93XlR6T0ctKFI9EdxzZlTx3UH3e\n"
        + "/CvIgQZQ4LE+u7hYc6l9WU9r50kjSrtVeX91R2ucDA7Fe6KcOG670lBv0QXSewH0\n"
        + "DXE+kd5oX/MGukg9/wpoyNkTXJGSWiN4P24dupHOwM3pBxsQVPhr63xRoOXCPZHj\n"
        + "QrWDG+z+eEAaNHQM5UIIAY542P/e2PJF25kcS/RbNiHI2H32TJM3992taCFgJOVJ\n"
        + "Fryv0J0pBJyKVr8HQSp2PyWCXx6dThm+qZXbpBKvJu23HSsI1V2bbSDaJI4SwQLf\n"
        + "1ECtBKDccrOHMNechrYKlM9aZSGnze19hmhUgrvh1msDVNOMjhvWgwvQI4CuELTd\n"
        + "e1YLz+xJHouxNxvfZz5RS/K37y80XPHT68j1G7Tc7S92tVFXw2qaScI2JcvlJxZI\n"
        + "J7JQi81WxVTB37eDHMVes6CU3uJ3hgNgoRzASJMSPlhpb4Z/5k5TltyXDG0=\n"
        + "=vQVr\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the first future license; neither of the two windows here includes the run date the
    // test assumes, so both installs leave the state UNLICENSED.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(existingAheadOfTimeLicense));

    // Confirms the stored future license matches what the API returns before the second install.
    verifyLicense(getClouderaManagerResource().readLicense());

    // Should still be unlicensed, and the license should have the future start date.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // The stored start is 2050-1-1 at this point; the later assertions show it is gone after the
    // second install.
    assertEquals(DateTime.parse("2050-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());

    // This license has an overlapping window with the one above.
    String newAheadOfTimeLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2070,1,1],\n"
        + "  \"deactivationDate\" : [2070,1,1],\n"
        + "  \"startDate\" : [2055,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "\n"
        + "iQJpBAABCABTBQJcWi2xTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChBp1Q/9HOxJd2koJGEChrw6ewT1qdpD/YUP849/eqMePQ+OhRApmhZA\n"
        + "RGmafuCTMGjzgYqqqbbpCOkqY0y45XGi39j/EEN7lZLz6fiLZq0jigrnLw9cqbPs\n"
        + "T4T5Zjw41OCTvIbiDlsBtYem2HwnPt2JIUiZaIXYIDNYfWGp+2r0FKpxDK6Rzerw\n"
        + "uaYSLRSSvzMZXwpCd/sKSQ+qh5x5j3JJELpcklbwB+tpk7JIU2yyXoEXzxqtCYtq\n"
        + "fNk27GJRc+SuBgyvUin32bE1hA29ZcwnOWklKhUIi/ZPt0qqStyi9vwmlkSMeVye\n"
        + "yyTuTtb0i6hKiFo6yHxAAgGpAukG+fn82UexM3iU6rLdUV1yhpoS79ktZ2iZnvdr\n"
        + "IQQOr4JKV+ipV4Xyet1EXIew3A/M8J5r5nhOgJuNpPHXo3LpoHpL5d0XdxsuVSeB\n"
        + "XWx5i/qKH4NYyX1FQObq74tXH+Q0MYTWoQqGavGIY49FYHi0LNf4O9LuYP6BPofr\n"
        + "Ua1JmaRsrFgLdI4mro3LpIaGNQG96IA1klZJ1HNhYFgJumfd7R5p9y8j+rdu9l3Y\n"
        + "Amx4iLrxHc4m1JBxA1WivLvSE1V03NBBHvrqgDbgH1O5Mh4B9zvuuoQZgCgtDgwu\n"
        + "Bf2W2srUz1O0fVOiV1kcmJclweawCVT2CJQtjEEOlaKPFOwXGEN9qpxrcxg=\n"
        + "=rnhc\n"
        + "-----END PGP SIGNATURE-----\n";
    // Second future license, starting 2055-1-1, inside the first's 2050..2060 window rather than
    // on its expiration, so it does not have the shape of the renewals in
    // testLicenseSpecialRenewal.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newAheadOfTimeLicense));

    // The API now has to describe the second license only.
    verifyLicense(getClouderaManagerResource().readLicense());
    // Replacing one future license with another still leaves nothing in effect.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // Start 2055-1-1 comes from the new license alone; a join would have kept 2050-1-1.
    assertEquals(DateTime.parse("2055-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());
    // Expiration 2070-1-1 is also the new license's, so the result is exactly the second window
    // with nothing of the first kept.
    assertEquals(DateTime.parse("2070-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getExpirationDate());
  }

  /**
   * Mirror of the previous test: the existing future license is the later one, 2055-1-1..2070-1-1,
   * and the overlapping 2050-1-1..2060-1-1 license is installed after it. The newer install wins
   * even though its window starts earlier.
   */
  @Test
  public void testInstallLicenseAheadOfTimeReplacingLaterOverlappingAheadOfTimeLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // This license has a start date in the far future.
    String existingAheadOfTimeLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2070,1,1],\n"
        + "  \"deactivationDate\" : [2070,1,1],\n"
        + "  \"startDate\" : [2055,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "\n"
        + "iQJpBAABCABTBQJcWi2xTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChBp1Q/9HOxJd2koJGEChrw6ewT1qdpD/YUP849/eqMePQ+OhRApmhZA\n"
        + "RGmafuCTMGjzgYqqqbbpCOkqY0y45XGi39j/EEN7lZLz6fiLZq0jigrnLw9cqbPs\n"
        + "T4T5Zjw41OCTvIbiDlsBtYem2HwnPt2JIUiZaIXYIDNYfWGp+2r0FKpxDK6Rzerw\n"
        + "uaYSLRSSvzMZXwpCd/sKSQ+qh5x5j3JJELpcklbwB+tpk7JIU2yyXoEXzxqtCYtq\n"
        + "fNk27GJRc+SuBgyvUin32bE1hA29ZcwnOWklKhUIi/ZPt0qqStyi9vwmlkSMeVye\n"
        + "yyTuTtb0i6hKiFo6yHxAAgGpAukG+fn82UexM3iU6rLdUV1yhpoS79ktZ2iZnvdr\n"
        + "IQQOr4JKV+ipV4Xyet1EXIew3A/M8J5r5nhOgJuNpPHXo3LpoHpL5d0XdxsuVSeB\n"
        + "XWx5i/qKH4NYyX1FQObq74tXH+Q0MYTWoQqGavGIY49FYHi0LNf4O9LuYP6BPofr\n"
        + "Ua1JmaRsrFgLdI4mro3LpIaGNQG96IA1klZJ1HNhYFgJumfd7R5p9y8j+rdu9l3Y\n"
        + "Amx4iLrxHc4m1JBxA1WivLvSE1V03NBBHvrqgDbgH1O5Mh4B9zvuuoQZgCgtDgwu\n"
        + "Bf2W2srUz1O0fVOiV1kcmJclweawCVT2CJQtjEEOlaKPFOwXGEN9qpxrcxg=\n"
        + "=rnhc\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the later-starting future license first.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(existingAheadOfTimeLicense));

    // Checks the API and LicenseData agree on the 2055 license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // Should still be unlicensed, and the license should have the future start date.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // The existing start is 2055-1-1, which the next install must displace.
    assertEquals(DateTime.parse("2055-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());

    // This license has an overlapping window with the one above.
    String newAheadOfTimeLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2050,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhXgTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChC1og/+LcMQIMXz6I3E6mu/MibhKxI1DyaMayAMcBm0BBvYBhXPQAL9\n"
        + "rxHpp26THnzEQjnniiwN3Zu6BGftaYZeb4HL2+0Vpnmx0BZxgKpkNgcp8/zwzyqS\n"
        + "ef8i23KQEowjakJbS2L1rrqRnnat/BWwNVsgQQO8js59JkkKTVcrnnK4D3MTHn14\n"
        + "tmb6Jt++Me+gCX1GL6h5Zk891ycDoDzM+xyeA93XlR6T0ctKFI9EdxzZlTx3UH3e\n"
        + "/CvIgQZQ4LE+u7hYc6l9WU9r50kjSrtVeX91R2ucDA7Fe6KcOG670lBv0QXSewH0\n"
        + "DXE+kd5oX/MGukg9/wpoyNkTXJGSWiN4P24dupHOwM3pBxsQVPhr63xRoOXCPZHj\n"
        + "QrWDG+z+eEAaNHQM5UIIAY542P/e2PJF25kcS/RbNiHI2H32TJM3992taCFgJOVJ\n"
        + "Fryv0J0pBJyKVr8HQSp2PyWCXx6dThm+qZXbpBKvJu23HSsI1V2bbSDaJI4SwQLf\n"
        + "1ECtBKDccrOHMNechrYKlM9aZSGnze19hmhUgrvh1msDVNOMjhvWgwvQI4CuELTd\n"
        + "e1YLz+xJHouxNxvfZz5RS/K37y80XPHT68j1G7Tc7S92tVFXw2qaScI2JcvlJxZI\n"
        + "J7JQi81WxVTB37eDHMVes6CU3uJ3hgNgoRzASJMSPlhpb4Z/5k5TltyXDG0=\n"
        + "=vQVr\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the earlier-starting license second; its window ends 2060-1-1, inside the existing
    // 2055..2070 window.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newAheadOfTimeLicense));

    // The API view must now match the 2050..2060 license.
    verifyLicense(getClouderaManagerResource().readLicense());
    // Still nothing in effect after swapping one future license for another.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // Start 2050-1-1 comes from the newest install; install order, not window order, decides which
    // license is kept.
    assertEquals(DateTime.parse("2050-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());
  }

  /**
   * Two future licenses that do not touch: existing 2050-1-1..2060-1-1, then 2060-2-1..2080-1-1, a
   * one-month gap. The test expects replacement, not a join across the gap.
   */
  @Test
  public void testInstallLicenseAheadOfTimeReplacingEarlierNonoverlappingAheadOfTimeLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // This license has a start date in the far future.
    String existingLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2050,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhXgTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChC1og/+LcMQIMXz6I3E6mu/MibhKxI1DyaMayAMcBm0BBvYBhXPQAL9\n"
        + "rxHpp26THnzEQjnniiwN3Zu6BGftaYZeb4HL2+0Vpnmx0BZxgKpkNgcp8/zwzyqS\n"
        + "ef8i23KQEowjakJbS2L1rrqRnnat/BWwNVsgQQO8js59JkkKTVcrnnK4D3MTHn14\n"
        + "tmb6Jt++Me+gCX1GL6h5Zk891ycDoDzM+xyeA93XlR6T0ctKFI9EdxzZlTx3UH3e\n"
        + "/CvIgQZQ4LE+u7hYc6l9WU9r50kjSrtVeX91R2ucDA7Fe6KcOG670lBv0QXSewH0\n"
        + "DXE+kd5oX/MGukg9/wpoyNkTXJGSWiN4P24dupHOwM3pBxsQVPhr63xRoOXCPZHj\n"
        + "QrWDG+z+eEAaNHQM5UIIAY542P/e2PJF25kcS/RbNiHI2H32TJM3992taCFgJOVJ\n"
        + "Fryv0J0pBJyKVr8HQSp2PyWCXx6dThm+qZXbpBKvJu23HSsI1V2bbSDaJI4SwQLf\n"
        + "1ECtBKDccrOHMNechrYKlM9aZSGnze19hmhUgrvh1msDVNOMjhvWgwvQI4CuELTd\n"
        + "e1YLz+xJHouxNxvfZz5RS/K37y80XPHT68j1G7Tc7S92tVFXw2qaScI2JcvlJxZI\n"
        + "J7JQi81WxVTB37eDHMVes6CU3uJ3hgNgoRzASJMSPlhpb4Z/5k5TltyXDG0=\n"
        + "=vQVr\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the earlier future window first.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(existingLicense));

    // Cross-checks the API view of the first future license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // Should still be unlicensed, and the license should have the future start date.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // Start 2050-1-1 before the replacement.
    assertEquals(DateTime.parse("2050-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());

    // This license has a window that does not overlap with the one above.
    String newLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2080,1,1],\n"
        + "  \"deactivationDate\" : [2080,1,1],\n"
        + "  \"startDate\" : [2060,2,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWiHETBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChAylhAAhF/UJJTOjyyQ+mJqsVjM+N7rFIzK6D48EohBJSusfXJM+u2O\n"
        + "kEJhYMRmapMb6ULZ+QkPlx4ARI5gNi0qVMWRfTz/j145dLz77YAZHZDUWtkSw1WB\n"
        + "yioW2Wx1zJ6vVDlAj4foMNtaniHDRo5koWX0uN4RDVEdVAdkq8h5R7i+LMplhlGQ\n"
        + "tY4si1DnvesXhHDRtc72K4yr8FLoEArURrH5npEkD+DUEuXD6c2vm6WasRqqWrgz\n"
        + "yNmnJqMo843sR97ytCRuuNWA4Rm7WWCQFYBLB1PzJWsbQgtjnn+7F+E6ERQoA0Up\n"
        + "zIC2nk93tNz+XeJvEimu/6TvguqsTwtVtz4ux77Ln9g9Mmus9KxhXYtDn9lQfsqh\n"
        + "prKjk/d50cka22q8UtRKkLIV2B1yELomfW68mPZZJkfFIXn0islSzSg0n9gXeamP\n"
        + "OqT/A1Ofch5f26ZcTN1cCuJrEWnpbQ7L7AUoOdkeRBZsb6A7k1a40Wo/DKU8P1j6\n"
        + "0yfYgc0WxixwbhWYmuMXyFlpBJ82YaH1NpOgdo3jkuWIGNIxzGQG25KJY++AYATA\n"
        + "r/ZdkcPgy1cPR/i1f8DG0/Qwr1YHhC7WcaDTlvqODFucZ6j6k29GJQ7cJ0Qj2diZ\n"
        + "L4rAbOVcz6JPu/jVEyCKpF7AfMSFxKlUB5xD2zzpQFplykcmDiwDY5laHyc=\n"
        + "=chhk\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs a license that starts 2060-2-1, one month after the existing 2060-1-1 expiration;
    // contrast testLicenseSpecialRenewal, where the start equals the expiration exactly.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newLicense));

    // The API must now reflect only the later future license.
    verifyLicense(getClouderaManagerResource().readLicense());
    // Neither window includes the run date, so the state stays UNLICENSED.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // Start 2060-2-1 is the new license's; a join would have kept 2050-1-1.
    assertEquals(DateTime.parse("2060-2-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());
  }

  /**
   * Reverse order of the previous test: existing 2060-2-1..2080-1-1, then 2050-1-1..2060-1-1,
   * which ends a month before the existing one starts. The newer install replaces the existing one
   * even though it comes first on the calendar.
   */
  @Test
  public void testInstallLicenseAheadOfTimeReplacingLaterNonoverlappingAheadOfTimeLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // This license has a start date in the far future.
    String existingLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2080,1,1],\n"
        + "  \"deactivationDate\" : [2080,1,1],\n"
        + "  \"startDate\" : [2060,2,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWiHETBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChAylhAAhF/UJJTOjyyQ+mJqsVjM+N7rFIzK6D48EohBJSusfXJM+u2O\n"
        + "kEJhYMRmapMb6ULZ+QkPlx4ARI5gNi0qVMWRfTz/j145dLz77YAZHZDUWtkSw1WB\n"
        + "yioW2Wx1zJ6vVDlAj4foMNtaniHDRo5koWX0uN4RDVEdVAdkq8h5R7i+LMplhlGQ\n"
        + "tY4si1DnvesXhHDRtc72K4yr8FLoEArURrH5npEkD+DUEuXD6c2vm6WasRqqWrgz\n"
        + "yNmnJqMo843sR97ytCRuuNWA4Rm7WWCQFYBLB1PzJWsbQgtjnn+7F+E6ERQoA0Up\n"
        + "zIC2nk93tNz+XeJvEimu/6TvguqsTwtVtz4ux77Ln9g9Mmus9KxhXYtDn9lQfsqh\n"
        + "prKjk/d50cka22q8UtRKkLIV2B1yELomfW68mPZZJkfFIXn0islSzSg0n9gXeamP\n"
        + "OqT/A1Ofch5f26ZcTN1cCuJrEWnpbQ7L7AUoOdkeRBZsb6A7k1a40Wo/DKU8P1j6\n"
        + "0yfYgc0WxixwbhWYmuMXyFlpBJ82YaH1NpOgdo3jkuWIGNIxzGQG25KJY++AYATA\n"
        + "r/ZdkcPgy1cPR/i1f8DG0/Qwr1YHhC7WcaDTlvqODFucZ6j6k29GJQ7cJ0Qj2diZ\n"
        + "L4rAbOVcz6JPu/jVEyCKpF7AfMSFxKlUB5xD2zzpQFplykcmDiwDY5laHyc=\n"
        + "=chhk\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the later future window first.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(existingLicense));

    // Cross-checks the API view of the 2060-2-1 license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // Should still be unlicensed, and the license should have the future start date.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // Start 2060-2-1 before the replacement.
    assertEquals(DateTime.parse("2060-2-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());

    // This license has a window that does not overlap with the one above.
    String newLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2050,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhXgTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChC1og/+LcMQIMXz6I3E6mu/MibhKxI1DyaMayAMcBm0BBvYBhXPQAL9\n"
        + "rxHpp26THnzEQjnniiwN3Zu6BGftaYZeb4HL2+0Vpnmx0BZxgKpkNgcp8/zwzyqS\n"
        + "ef8i23KQEowjakJbS2L1rrqRnnat/BWwNVsgQQO8js59JkkKTVcrnnK4D3MTHn14\n"
        + "tmb6Jt++Me+gCX1GL6h5Zk891ycDoDzM+xyeA93XlR6T0ctKFI9EdxzZlTx3UH3e\n"
        + "/CvIgQZQ4LE+u7hYc6l9WU9r50kjSrtVeX91R2ucDA7Fe6KcOG670lBv0QXSewH0\n"
        + "DXE+kd5oX/MGukg9/wpoyNkTXJGSWiN4P24dupHOwM3pBxsQVPhr63xRoOXCPZHj\n"
        + "QrWDG+z+eEAaNHQM5UIIAY542P/e2PJF25kcS/RbNiHI2H32TJM3992taCFgJOVJ\n"
        + "Fryv0J0pBJyKVr8HQSp2PyWCXx6dThm+qZXbpBKvJu23HSsI1V2bbSDaJI4SwQLf\n"
        + "1ECtBKDccrOHMNechrYKlM9aZSGnze19hmhUgrvh1msDVNOMjhvWgwvQI4CuELTd\n"
        + "e1YLz+xJHouxNxvfZz5RS/K37y80XPHT68j1G7Tc7S92tVFXw2qaScI2JcvlJxZI\n"
        + "J7JQi81WxVTB37eDHMVes6CU3uJ3hgNgoRzASJMSPlhpb4Z/5k5TltyXDG0=\n"
        + "=vQVr\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the earlier window second; its expiration 2060-1-1 falls before the existing start,
    // so the two never overlap.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newLicense));

    // The API now has to describe the 2050..2060 license.
    verifyLicense(getClouderaManagerResource().readLicense());
    // Still nothing in effect.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // Start 2050-1-1 is the new license's.
    assertEquals(DateTime.parse("2050-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());
    // Expiration 2060-1-1 is also the new license's, so the existing 2080-1-1 end was not kept
    // either.
    assertEquals(DateTime.parse("2060-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getExpirationDate());
  }

  /**
   * An effective license 2018-1-1..2050-1-1 followed by a future license 2050-2-1..2060-1-1 with a
   * one-month gap. The test expects the in-effect license to be dropped and the state to fall to
   * UNLICENSED, unlike the adjoining renewal, which kept LICENSED.
   */
  @Test
  public void testInstallLicenseAheadOfTimeReplacingNonoverlappingEffectiveLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // We'll  start out with an effective license.
    // This is an existing effective license.
    String existingEffectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2050,1,1],\n"
        + "  \"deactivationDate\" : [2050,1,1],\n"
        + "  \"startDate\" : [2018,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhLyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChASuQ//Qj8mccNEL4mZT8NSJ0o10kziN0I+D3A4o+DloJarDLBnDVtX\n"
        + "nVzrsJ6hnXRjoHh3c/teqlZDdj8fOvVwCShG0CzsrOFSr4w7kztswwu1ZGDzlQNf\n"
        + "jxncVWq6YoloP96QDpNzMNA8pdM6xTZ5H88JAX5WCsFnEpVvQyQGhCKR2mRZi6AZ\n"
        + "73QVz9penee2DwwpSaXGEGRQ93PZ2a5YC7Xu1anUL/6MUPWO/UNiw6fofQ1w1fEs\n"
        + "GH4Cb1oRAmSMXuf+FTYQbvscs0J6DlMdHJFH3shBBihv1XcAUWjmaP+T6wyLEkc0\n"
        + "jnvhu48NaEu5EXtwsqFA63tUKRIxg4lXiJglKJ4OnRfD3DSuUzu/2WGLpfXP8TOe\n"
        + "GS3p1hu+iTaEMQLUjcSHPcNZDj9l1j016yzOtyvh9cVqyrbpBmORyiZpXkSzKWUq\n"
        + "TOR/eVF+xWCGZ58JxETTdyd9v0/ZFoVackwhX3zoqYByc75KUkCNB3P8xv06HDBz\n"
        + "x5Lj98ix9gDcKUNlRp8yY3DZT4GODLGERCJZFDsLSolUZL1+O18n5pKnU5Ivi5Ur\n"
        + "2Lx93K1DKwLJTaJ0/3xK8n34BHFxYHCfKAeaDUaSKO4G9SQyWzlgQigTF0dUhH39\n"
        + "YdSSCNFLOzw0RGmUobeSTK3pbEn8N3/ewrKT65xGy+FJdwP3zfi0YGUNsRc=\n"
        + "=T87N\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the effective base license.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(existingEffectiveLicense));

    // Cross-checks the API view of the effective license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // The base must be in effect so the drop to UNLICENSED below is caused by the second install.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Start 2018-1-1 before the replacement.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());

    // This license has a window that does not overlap with the one above.
    String newLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2050,2,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWiZyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChBRtg//VolQS7RSwHaP3piMzGteVtBNxQ34dBqghG7PmCgZr2zDpwFr\n"
        + "Agflk0J9MP6c26fZykGCq4ZOxINS42eLqT4K8PAJD8COxbKU8zKk+pvOJcqcxxHo\n"
        + "GRNSk/s5nWBg5iACJ4G3hqKq9ExnYmjSSa+Fl/pUxV0W8vp4uR9UZ+Hzdb5RYAtS\n"
        + "WJduUrZAm+DbN1Eg2T6oCpHM4UxMw07Hxjkug+0erkaf31rnF8TaOQjI4gHqFb5O\n"
        + "Rq9YQlPGpzMm4mBDsU2ehRLkhFFGbb+see7d/5cRia0EioVaGeU0jA3rtiV1WC/X\n"
        + "L7sn4IIpUx8AP8OUM1DoBM6DJi/sVrH9FUaDRk+GY6folbFqjgZTNzxf96Waxfh0\n"
        + "rbuIyALz9FvQmIj/oWiZOIHM17mYdwuRttA4A/AAvMhnzv7dJiG5wNA5ZEaCMk/T\n"
        + "nxLLvYxLHg01tsxOc3h6iTnlQOtCvRppYw6juDNwfB583jZ9UrC5wxf4t9s0oG/5\n"
        + "LTLZDf9MBVpxXOwOerkjWOlOD+ERo/UscAF7vysZ61bT0J6gJqT5APdF+Z0ZOn3h\n"
        + "7NkJIGBYSafzQ9/JvT1hCQtdOfvccMXGxkOiutkCyLCTmg0xJ4kqG7Mx1zYnIydn\n"
        + "mYA4X+epursfrVJkgw+exxUxoR89PjAR8rCxv4Y75aoV45y+yDmpn8t2K28=\n"
        + "=j40S\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the future license starting 2050-2-1; had it started on 2050-1-1 it would match the
    // renewal shape that the other tests expect to be joined.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newLicense));

    // The API must now report the future license, confirming the effective one is no longer
    // current.
    verifyLicense(getClouderaManagerResource().readLicense());
    // The newly installed license replaces the effective one.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // Start 2050-2-1 belongs to the future license alone.
    assertEquals(DateTime.parse("2050-2-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());
  }

  /**
   * Builds a joined license 2018→2050→2060→2080 from three adjoining installs, then installs a
   * 2060-1-1..2080-1-1 license again. The same bytes that extended the chain now replace it,
   * leaving the state UNLICENSED.
   */
  @Test
  public void testInstallLicenseAheadOfTimeReplacingAugmentedLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // This is an existing effective license.
    String effectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2050,1,1],\n"
        + "  \"deactivationDate\" : [2050,1,1],\n"
        + "  \"startDate\" : [2018,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhLyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChASuQ//Qj8mccNEL4mZT8NSJ0o10kziN0I+D3A4o+DloJarDLBnDVtX\n"
        + "nVzrsJ6hnXRjoHh3c/teqlZDdj8fOvVwCShG0CzsrOFSr4w7kztswwu1ZGDzlQNf\n"
        + "jxncVWq6YoloP96QDpNzMNA8pdM6xTZ5H88JAX5WCsFnEpVvQyQGhCKR2mRZi6AZ\n"
        + "73QVz9penee2DwwpSaXGEGRQ93PZ2a5YC7Xu1anUL/6MUPWO/UNiw6fofQ1w1fEs\n"
        + "GH4Cb1oRAmSMXuf+FTYQbvscs0J6DlMdHJFH3shBBihv1XcAUWjmaP+T6wyLEkc0\n"
        + "jnvhu48NaEu5EXtwsqFA63tUKRIxg4lXiJglKJ4OnRfD3DSuUzu/2WGLpfXP8TOe\n"
        + "GS3p1hu+iTaEMQLUjcSHPcNZDj9l1j016yzOtyvh9cVqyrbpBmORyiZpXkSzKWUq\n"
        + "TOR/eVF+xWCGZ58JxETTdyd9v0/ZFoVackwhX3zoqYByc75KUkCNB3P8xv06HDBz\n"
        + "x5Lj98ix9gDcKUNlRp8yY3DZT4GODLGERCJZFDsLSolUZL1+O18n5pKnU5Ivi5Ur\n"
        + "2Lx93K1DKwLJTaJ0/3xK8n34BHFxYHCfKAeaDUaSKO4G9SQyWzlgQigTF0dUhH39\n"
        + "YdSSCNFLOzw0RGmUobeSTK3pbEn8N3/ewrKT65xGy+FJdwP3zfi0YGUNsRc=\n"
        + "=T87N\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the 2018..2050 base of the chain.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(effectiveLicense));

    // The base must be in effect before building on it.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Reads the API view of the base license.
    ApiLicense apiLic = getClouderaManagerResource().readLicense();
    // Cross-checks the base before any join.
    verifyLicense(apiLic);

    // This is a renewal license. It starts when the previous license expires.
    String renewalLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2050,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhXgTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChC1og/+LcMQIMXz6I3E6mu/MibhKxI1DyaMayAMcBm0BBvYBhXPQAL9\n"
        + "rxHpp26THnzEQjnniiwN3Zu6BGftaYZeb4HL2+0Vpnmx0BZxgKpkNgcp8/zwzyqS\n"
        + "ef8i23KQEowjakJbS2L1rrqRnnat/BWwNVsgQQO8js59JkkKTVcrnnK4D3MTHn14\n"
        + "tmb6Jt++Me+gCX1GL6h5Zk891ycDoDzM+xyeA93XlR6T0ctKFI9EdxzZlTx3UH3e\n"
        + "/CvIgQZQ4LE+u7hYc6l9WU9r50kjSrtVeX91R2ucDA7Fe6KcOG670lBv0QXSewH0\n"
        + "DXE+kd5oX/MGukg9/wpoyNkTXJGSWiN4P24dupHOwM3pBxsQVPhr63xRoOXCPZHj\n"
        + "QrWDG+z+eEAaNHQM5UIIAY542P/e2PJF25kcS/RbNiHI2H32TJM3992taCFgJOVJ\n"
        + "Fryv0J0pBJyKVr8HQSp2PyWCXx6dThm+qZXbpBKvJu23HSsI1V2bbSDaJI4SwQLf\n"
        + "1ECtBKDccrOHMNechrYKlM9aZSGnze19hmhUgrvh1msDVNOMjhvWgwvQI4CuELTd\n"
        + "e1YLz+xJHouxNxvfZz5RS/K37y80XPHT68j1G7Tc7S92tVFXw2qaScI2JcvlJxZI\n"
        + "J7JQi81WxVTB37eDHMVes6CU3uJ3hgNgoRzASJMSPlhpb4Z/5k5TltyXDG0=\n"
        + "=vQVr\n"
        + "-----END PGP SIGNATURE-----\n";
    // First renewal, adjoining the base expiration of 2050-1-1.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(renewalLicense));

    // The renewal should extend the existing license.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // After one join the start is still 2018-1-1.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getStartDate());
    // Expiration is now 2060-1-1.
    assertEquals(DateTime.parse("2060-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getExpirationDate());
    // Cross-checks the once-joined license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // This is another renewal license. It starts when the previous one expires.
    String secondRenewalLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2080,1,1],\n"
        + "  \"deactivationDate\" : [2080,1,1],\n"
        + "  \"startDate\" : [2060,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcb0A8TBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChBmew/8D1DMnfo6witCsGtiyTupw94VBxzCfzTDFSxTf43y/ekcR+3n\n"
        + "btvhy4TcfwNJryuNg0f6gTe5UfL3D/AuUMcww6rTGtDwHkyySWeoGcXsallnuXWi\n"
        + "Jy807ImlMAeNn4qvsUzyA8mzUKlVkZZARxWXwTN5AmuqLXyXcvO7ugh2Xwgj43Ws\n"
        + "mZaIg3GefnKJgDIQSaC9ym47svPxTPacqM3weytnc3Vr1Nr1TJy9wfZEbPH8k5Vn\n"
        + "gJNsZ5gKAy4UAQEQBIyPFNlUzzc8IKc0UOQ1n6JAaF9FRikvP8dQER1qg5DmVM/U\n"
        + "HCklPL66E4247ZGMkhhk8EHGd1UJy7pqfMJyVDRf86BHXE3Z6D0se0uQ9ChTbNWM\n"
        + "rKzeA2zZzJBE8LslCAhR70d0LQJN3i6gbHZG98OKDzZuGE7Qz3/ptddpvtk3pKde\n"
        + "DiFvdJxFh5367q/hqxx1fgcenUk4r2PGjrK45JR4hgBthqnvRYSNVlpgVNcbPOf5\n"
        + "Gdh/Bxoq9IQ8OhlUu3HPMGmWE4DgIh6jqX1tfgaZAcWMVzHbRtLsuQuRBOtdlUsN\n"
        + "uT/1E19sYx7CI9NBMCI3WyqbfwgubZAFzAC0fOrWDdxPJPo1/Mqbx85q4NSYaSX4\n"
        + "bVHEgrhj2ZZjdS4Y03gbwoiXtYyC1JKQseg63Ud/JdACPnSy9JubiwiJl2I=\n"
        + "=OkHC\n"
        + "-----END PGP SIGNATURE-----\n";
    // Second renewal 2060-1-1..2080-1-1, adjoining the joined expiration of 2060-1-1.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(secondRenewalLicense));

    // The renewal should extend the existing license.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // After two joins the start is still 2018-1-1.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getStartDate());
    // Expiration is now 2080-1-1; the next license starts on 2060-1-1, which no longer matches
    // this expiration.
    assertEquals(DateTime.parse("2080-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getExpirationDate());
    // Cross-checks the twice-joined license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // This license has a start date in the far future.
    String aheadOfTimeLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2080,1,1],\n"
        + "  \"deactivationDate\" : [2080,1,1],\n"
        + "  \"startDate\" : [2060,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcb0A8TBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChBmew/8D1DMnfo6witCsGtiyTupw94VBxzCfzTDFSxTf43y/ekcR+3n\n"
        + "btvhy4TcfwNJryuNg0f6gTe5UfL3D/AuUMcww6rTGtDwHkyySWeoGcXsallnuXWi\n"
        + "Jy807ImlMAeNn4qvsUzyA8mzUKlVkZZARxWXwTN5AmuqLXyXcvO7ugh2Xwgj43Ws\n"
        + "mZaIg3GefnKJgDIQSaC9ym47svPxTPacqM3weytnc3Vr1Nr1TJy9wfZEbPH8k5Vn\n"
        + "gJNsZ5gKAy4UAQEQBIyPFNlUzzc8IKc0UOQ1n6JAaF9FRikvP8dQER1qg5DmVM/U\n"
        + "HCklPL66E4247ZGMkhhk8EHGd1UJy7pqfMJyVDRf86BHXE3Z6D0se0uQ9ChTbNWM\n"
        + "rKzeA2zZzJBE8LslCAhR70d0LQJN3i6gbHZG98OKDzZuGE7Qz3/ptddpvtk3pKde\n"
        + "DiFvdJxFh5367q/hqxx1fgcenUk4r2PGjrK45JR4hgBthqnvRYSNVlpgVNcbPOf5\n"
        + "Gdh/Bxoq9IQ8OhlUu3HPMGmWE4DgIh6jqX1tfgaZAcWMVzHbRtLsuQuRBOtdlUsN\n"
        + "uT/1E19sYx7CI9NBMCI3WyqbfwgubZAFzAC0fOrWDdxPJPo1/Mqbx85q4NSYaSX4\n"
        + "bVHEgrhj2ZZjdS4Y03gbwoiXtYyC1JKQseg63Ud/JdACPnSy9JubiwiJl2I=\n"
        + "=OkHC\n"
        + "-----END PGP SIGNATURE-----\n";
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(aheadOfTimeLicense));
    // Should now be unlicensed, and the license should have the future start date.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // Start 2060-1-1 shows the joined 2018 start was discarded, not kept.
    assertEquals(DateTime.parse("2060-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getStartDate());
    // Expiration 2080-1-1 equals both the old joined end and the new license's end, so only the
    // start and state show the replacement.
    assertEquals(DateTime.parse("2080-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getExpirationDate());
    // The API must also describe the stand-alone 2060..2080 license.
    verifyLicense(getClouderaManagerResource().readLicense());
  }

  /**
   * A license with a null expirationDate replaced by a future license 2060-2-1..2080-1-1. The test
   * expects the non-expiring license to be dropped like any other and the state to become
   * UNLICENSED.
   */
  @Test
  public void testInstallLicenseAheadOfTimeReplacingNonExpiringLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // Version 1 format: the JSON has expirationDate null and no startDate or deactivationDate, and
    // the signed message uses a SHA1 hash header rather than the SHA256 used elsewhere in this
    // file.
    String existingNonexpiringLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n" +
      "Hash: SHA1\n" +
      "\n" +
      "{\n" +
      "    \"expirationDate\": null, \n" +
      "    \"name\": \"Test Customer\", \n" +
      "    \"uuid\": \"b2b8e2e6-0b0a-11e1-b63e-b8ac6f8061c1\", \n" +
      "    \"version\": 1\n" +
      "}\n" +
      "-----BEGIN PGP SIGNATURE-----\n" +
      "Version: GnuPG v1.4.5 (GNU/Linux)\n" +
      "\n" +
      "iQIVAwUBTrrXNSXwRXLmH8tlAQKVZhAApjsx8LiKU7loWXsuXwf0MlYhnc+QWivw\n" +
      "akxqUm2+zqDmoIMRm7NVEhrLDogI9QpdqJi95CSKoyOIWAI3Kt3EV3wMsYuHnOux\n" +
      "iGBPKiIr5jzMk0F2prG2Ls7YetK9hiedfdZ32ejV63asZiNMfCKCdtw79Hn23jHy\n" +
      "zDZJz/Jq0Hu6YKNg9JNbEdyOxXvvCxR+S6abhlimXw/+uIv8kVUsLxGDe+Ir6vvN\n" +
      "y7HRbq+TdIUjntqnquxD07bftL6yqBVLw0upFzQp7CMUGb6CM5A8DyFeTVzd92cS\n" +
      "y9UqhfbVgDy3E2Dt0M1LMFaR7W6Bjxzns+OWuNjQ5GbnTdymtHfBSvmlxJut18FD\n" +
      "+Lva3yP32qIyU5/ZjLGFgvUt7NmObPUE9dofMRYRs2wlAltQKXGl4wkS6okGy7SO\n" +
      "1hkh0ejV8rIL2HX1lYRoxrv9hMm3xnq9OtVaKQ5DxAf8QLVHyCd7YDE0nWQxu+t5\n" +
      "NiNtx8V6hXzpFiwImAvtbft/KLXR1xlOKXAuOr/gMXOT42MJQ5w7Wi99nIEtmipN\n" +
      "oM974j18VYujxdjR/5eEXcOAO6AjZMyz4PHTHKEOzv+p9bSxqeqBy6v4EEBTwCNi\n" +
      "SECVZUTaQfwuIONwYw6Wl3J6r97iQSwtd/H/uOSOXAkd8sze5BZja5HXSsxIkzsD\n" +
      "ZCIKxdPeYZY=\n" +
      "=hCe8\n" +
      "-----END PGP SIGNATURE-----";
    // The install must accept the older format without any surrounding try block.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(existingNonexpiringLicense));

    // verifyLicense calls convertToUTCDate on getStartDate without a null check, so this passes
    // only if the loaded license reports a start date even though its JSON has none; the null
    // expiration takes verifyLicense's branch that requires both API expiration and deactivation
    // to be null.
    verifyLicense(getClouderaManagerResource().readLicense());

    // Should be licensed.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());

    // This license replaces it.
    String newLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
      + "Hash: SHA256\n"
      + "\n"
      + "{\n"
      + "  \"version\" : 2,\n"
      + "  \"name\" : \"foobar\",\n"
      + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
      + "  \"expirationDate\" : [2080,1,1],\n"
      + "  \"deactivationDate\" : [2080,1,1],\n"
      + "  \"startDate\" : [2060,2,1]\n"
      + "}\n"
      + "-----BEGIN PGP SIGNATURE-----\n"
      + "Version: BCPG v1.51\n"
      + "\n"
      + "iQJpBAABCABTBQJcWiHETBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
      + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
      + "WsLYBO3mChAylhAAhF/UJJTOjyyQ+mJqsVjM+N7rFIzK6D48EohBJSusfXJM+u2O\n"
      + "kEJhYMRmapMb6ULZ+QkPlx4ARI5gNi0qVMWRfTz/j145dLz77YAZHZDUWtkSw1WB\n"
      + "yioW2Wx1zJ6vVDlAj4foMNtaniHDRo5koWX0uN4RDVEdVAdkq8h5R7i+LMplhlGQ\n"
      + "tY4si1DnvesXhHDRtc72K4yr8FLoEArURrH5npEkD+DUEuXD6c2vm6WasRqqWrgz\n"
      + "yNmnJqMo843sR97ytCRuuNWA4Rm7WWCQFYBLB1PzJWsbQgtjnn+7F+E6ERQoA0Up\n"
      + "zIC2nk93tNz+XeJvEimu/6TvguqsTwtVtz4ux77Ln9g9Mmus9KxhXYtDn9lQfsqh\n"
      + "prKjk/d50cka22q8UtRKkLIV2B1yELomfW68mPZZJkfFIXn0islSzSg0n9gXeamP\n"
      + "OqT/A1Ofch5f26ZcTN1cCuJrEWnpbQ7L7AUoOdkeRBZsb6A7k1a40Wo/DKU8P1j6\n"
      + "0yfYgc0WxixwbhWYmuMXyFlpBJ82YaH1NpOgdo3jkuWIGNIxzGQG25KJY++AYATA\n"
      + "r/ZdkcPgy1cPR/i1f8DG0/Qwr1YHhC7WcaDTlvqODFucZ6j6k29GJQ7cJ0Qj2diZ\n"
      + "L4rAbOVcz6JPu/jVEyCKpF7AfMSFxKlUB5xD2zzpQFplykcmDiwDY5laHyc=\n"
      + "=chhk\n"
      + "-----END PGP SIGNATURE-----\n";
    // Installs the version 2 future license over the non-expiring one.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newLicense));

    // The API must now report the future license, so its expiration branch in verifyLicense
    // compares real dates.
    verifyLicense(getClouderaManagerResource().readLicense());
    // A non-expiring license gives no protection against replacement: the state drops from
    // LICENSED to UNLICENSED.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // Start 2060-2-1 belongs to the new license.
    assertEquals(DateTime.parse("2060-2-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());
  }

  /**
   * Single install of a license whose window (start 1981-3-2, expiration 2091-3-2, deactivation
   * 2191-3-2) is treated as in effect, with nothing installed before it.
   */
  @Test
  public void testInstallEffectiveLicense() {
    // Provider registration needed before the signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // Install an effective license.
    String effectiveNewLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\"        : 2,\n"
        + "  \"name\"           : \"foobar\",\n"
        + "  \"uuid\"           : \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2091,3,2],\n"
        + "  \"deactivationDate\" : [2191,3,2],\n"
        + "  \"startDate\" : [1981,3,2]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcN8lSTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChAyfQ/9EB/5F0Jg1jo6xphjTM2TCSRuX1fXFYdeBrgDdr0aaUhQWTZw\n"
        + "CtPJ4JPU7XYOzeVOo+t053/MS+lkyxva72ICB/KF9/2OJlcpucZ2zy15ImcnXXtc\n"
        + "v/MNS0VMD18HslohHqxBKg1CKe0GaV7oMNELMOS/06cU8fCMZgxCjq8U8Nln0+fc\n"
        + "2q5PpI3ed0xvnhiTY3heEBBEmoXlYpUillJXFGkM9lCiMPM2QkZBQn9+ng+wFyJp\n"
        + "mcsjqbO6bNJHXEsMtKpBn0D6yzqOqrYt3jnu+2up7i5cJ6F+jTon9c43a6u2QywN\n"
        + "nzMmEkbx0pjt5Uwqx0TjejTXwneZuJ8puH5IH213b7fAJxqGGp9M+kgsPLhkZV1U\n"
        + "l3HxPpif25ejXiFOZihoa326vfSVrG4aETEz6u7RBzoZYRFbj8eSC5sHHt0mT/qF\n"
        + "RLryoxoBqD2eIuvTI4q5xM2DDlNeoj+MZSOmODvG8QC5fNnumNTgqncHi0cTlfmV\n"
        + "NR+iTtnyRf+/6XJaJaXPSbPsUdWuKTzMHZKbL1xiKqn8NgaasQc3V9NMdS7Ic9wW\n"
        + "iT8US3l22waksvTa2z9w298D2q0yIW2ePxr0bYCiyBNzHe7gvxkfdgfx8eRIg243\n"
        + "BGejxjmdQ6lLnoPs7dAOwiAL2H9lkj+47PMQz9yT0jCw7dV/gCYIE3Vb8Jc=\n"
        + "=CHHz\n"
        + "-----END PGP SIGNATURE-----\n";
    // An in-effect license with no predecessor must install without error.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(effectiveNewLicense));

    // Cross-checks all fields, including a deactivation date later than the expiration.
    verifyLicense(getClouderaManagerResource().readLicense());

    // The new license is an effective license.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Start 1981-3-2 comes back as midnight in the default zone; this is the earliest start used
    // in an accepted install.
    assertEquals(DateTime.parse("1981-3-2").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());
  }

  /**
   * A future license 2050-2-1..2060-1-1 followed by an effective license 2018-1-1..2055-1-1 whose
   * window overlaps it. The test expects the in-effect license to take over and the state to
   * become LICENSED.
   */
  @Test
  public void testInstallEffectiveLicenseReplacingOverlappingAheadOfTimeLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // This license has a start date in the future.
    String existingAheadOfTimeLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2050,2,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWiZyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChBRtg//VolQS7RSwHaP3piMzGteVtBNxQ34dBqghG7PmCgZr2zDpwFr\n"
        + "Agflk0J9MP6c26fZykGCq4ZOxINS42eLqT4K8PAJD8COxbKU8zKk+pvOJcqcxxHo\n"
        + "GRNSk/s5nWBg5iACJ4G3hqKq9ExnYmjSSa+Fl/pUxV0W8vp4uR9UZ+Hzdb5RYAtS\n"
        + "WJduUrZAm+DbN1Eg2T6oCpHM4UxMw07Hxjkug+0erkaf31rnF8TaOQjI4gHqFb5O\n"
        + "Rq9YQlPGpzMm4mBDsU2ehRLkhFFGbb+see7d/5cRia0EioVaGeU0jA3rtiV1WC/X\n"
        + "L7sn4IIpUx8AP8OUM1DoBM6DJi/sVrH9FUaDRk+GY6folbFqjgZTNzxf96Waxfh0\n"
        + "rbuIyALz9FvQmIj/oWiZOIHM17mYdwuRttA4A/AAvMhnzv7dJiG5wNA5ZEaCMk/T\n"
        + "nxLLvYxLHg01tsxOc3h6iTnlQOtCvRppYw6juDNwfB583jZ9UrC5wxf4t9s0oG/5\n"
        + "LTLZDf9MBVpxXOwOerkjWOlOD+ERo/UscAF7vysZ61bT0J6gJqT5APdF+Z0ZOn3h\n"
        + "7NkJIGBYSafzQ9/JvT1hCQtdOfvccMXGxkOiutkCyLCTmg0xJ4kqG7Mx1zYnIydn\n"
        + "mYA4X+epursfrVJkgw+exxUxoR89PjAR8rCxv4Y75aoV45y+yDmpn8t2K28=\n"
        + "=j40S\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the future license first.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(existingAheadOfTimeLicense));

    // Cross-checks the API view of the future license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // Should still be unlicensed, and the license should have the future start date.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // Start 2050-2-1 before the replacement.
    assertEquals(DateTime.parse("2050-2-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());

    // Install an effective license which overlaps the aheadOfTime license installed above.
    String newEffectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2055,1,1],\n"
        + "  \"deactivationDate\" : [2055,1,1],\n"
        + "  \"startDate\" : [2018,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWmouTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChCkUw//fxS7tYAeBpTWXlxH1xhicgP3dYMK7O1UiNIFsWo+h3l9YKS8\n"
        + "zLO5/cjNKXAG7H2drFtdansoEaCauaDJLE3brpW4Fz4dtqoci/vaDymoj+LJpTUC\n"
        + "+GlIahyhudUkTsW68eB2z5WKTK1lIGrI1fAqpWUuq9voeFdQ0f5yEkUxa37AA3SB\n"
        + "B2S/8MQ3ym6FSltLPssT4dqRXxas/z12JOZWyGh8RVnL7luNZGQgVUSolX91SYRn\n"
        + "whip/gbzfZkuXpZt/9Jm1NjvhiYHyX1UtXqNZ1xyewH8x5UGknguKw6jd9wjJBmC\n"
        + "Xs+Pjx1ms7zGAN88yD++Nbw8aofQOXg6qmu+FA8t3nNuI79f54QOd2bqLTwi2h41\n"
        + "f56aGfR+E/7Aopr5YbfSY/esEZ31OjVwDFPeLyXjxFcvYGpgCe7mYQCHhynjCzNs\n"
        + "cGdqZ6FrTMS1BM1WCZ2Ii4Cle3ACuvcR/9R0DSpR0xzUA1cL4Py4xmLwJpjn3i5q\n"
        + "3eZD78n0QjO31fVCjFAbuK1k2g0WzvdcC9hvtxd4OrdEKV54lyhFKptDDUFxaMwz\n"
        + "Wouk/Zq8JmfgdNvTY3SnU8m/GHmd5W/c4BqHT52KxF1p5Kyvc0kh33MvR+ZiRXxc\n"
        + "MQ4woDRoGgtbdBVwt95XByRPY1iRlNvKPIGBWTIv0vx+2Jm9YrAAj50FdeU=\n"
        + "=g4x2\n"
        + "-----END PGP SIGNATURE-----\n";
    // The new window ends 2055-1-1, inside the future license's 2050-2-1..2060-1-1, so the two
    // overlap.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newEffectiveLicense));

    // Only the state is checked for the outcome; the start date after this install is not
    // asserted.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());

    // The API view must match whatever LicenseData now holds.
    verifyLicense(getClouderaManagerResource().readLicense());
  }

  /**
   * Two in-effect licenses with overlapping windows: existing 2018-1-1..2050-1-1, then
   * 2019-1-1..2060-1-1. The test expects the newer one to replace the older rather than join with
   * it.
   */
  @Test
  public void testInstallEffectiveLicenseReplacingEarlierOverlappingEffectiveLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // First install an effective license.
    String existingEffectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2050,1,1],\n"
        + "  \"deactivationDate\" : [2050,1,1],\n"
        + "  \"startDate\" : [2018,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhLyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChASuQ//Qj8mccNEL4mZT8NSJ0o10kziN0I+D3A4o+DloJarDLBnDVtX\n"
        + "nVzrsJ6hnXRjoHh3c/teqlZDdj8fOvVwCShG0CzsrOFSr4w7kztswwu1ZGDzlQNf\n"
        + "jxncVWq6YoloP96QDpNzMNA8pdM6xTZ5H88JAX5WCsFnEpVvQyQGhCKR2mRZi6AZ\n"
        + "73QVz9penee2DwwpSaXGEGRQ93PZ2a5YC7Xu1anUL/6MUPWO/UNiw6fofQ1w1fEs\n"
        + "GH4Cb1oRAmSMXuf+FTYQbvscs0J6DlMdHJFH3shBBihv1XcAUWjmaP+T6wyLEkc0\n"
        + "jnvhu48NaEu5EXtwsqFA63tUKRIxg4lXiJglKJ4OnRfD3DSuUzu/2WGLpfXP8TOe\n"
        + "GS3p1hu+iTaEMQLUjcSHPcNZDj9l1j016yzOtyvh9cVqyrbpBmORyiZpXkSzKWUq\n"
        + "TOR/eVF+xWCGZ58JxETTdyd9v0/ZFoVackwhX3zoqYByc75KUkCNB3P8xv06HDBz\n"
        + "x5Lj98ix9gDcKUNlRp8yY3DZT4GODLGERCJZFDsLSolUZL1+O18n5pKnU5Ivi5Ur\n"
        + "2Lx93K1DKwLJTaJ0/3xK8n34BHFxYHCfKAeaDUaSKO4G9SQyWzlgQigTF0dUhH39\n"
        + "YdSSCNFLOzw0RGmUobeSTK3pbEn8N3/ewrKT65xGy+FJdwP3zfi0YGUNsRc=\n"
        + "=T87N\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the existing effective license.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(existingEffectiveLicense));

    // Cross-checks the API view of the first license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // The first license is in effect before the second arrives.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Start 2018-1-1 before the replacement.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());

    // Install an effective license which overlaps the one installed above.
    String newEffectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2019,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "\n"
        + "iQJpBAABCABTBQJcWihyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChD9xRAAhJhkoxALWsLsK05T2TliOD0Zg6epOCp9uh0XGeFOmr31Qp/U\n"
        + "2S2+fG6HWr3Qomr+q0Ex6lhr1tjONYXppbkEKS0wPidCyctYpPR+hgzRb02zLjE/\n"
        + "ILtEBZ/JnBQXP2Yp4q1l4+FIIJVS2zURHf+hfuNi2bsMkBcHl8cf31OOUaa/dw/H\n"
        + "nHQPcuT7N95JOPNPFb7xxGxFkxakEy3EA/s82/4Bbl4RQqYiXojWDJHR9DgObh8v\n"
        + "pu0Hgrx6W8qYd0ZR0uAU8KhytVFN4t5oXgZVhU/Z6CwzBVmvZBnoM/NpWljIQfW6\n"
        + "W1f2mY18JM92f2spHC7t3gz5sXNUuYIC4MXkph1w7NpKaj1I37GDgHG4TOoWJyAL\n"
        + "HW4w/ZlSxjcVbaoXDyBAYXBQbbyH6bv0G/espvFYIc3uOVflwfoM/2Lxwc3xHnxY\n"
        + "XHBVtUz1GyGxXOwz2ksd/VvtQQir2BmcxAuLH9gqG1EDThx58fEaPA3BTHRmQ7uA\n"
        + "wXQWF+lMMkWbKES+46BxN3cMYKOgCRbvtk0yKjD0U8GKzipMs1Clkr8Zl5bcWwAp\n"
        + "Q9srlO+06OEpU4bUdNWAj7bg+VOSWU1wTetEsg9Hcb2y17g6fg6Akhayzxb6cQ53\n"
        + "3yTqZIPuBM3q1ibBJQkcF1s6zPJ0sYR7pm4qM/BFJbpToKhfGR1UmP6J+H0=\n"
        + "=7+uP\n"
        + "-----END PGP SIGNATURE-----\n";
    // The new license starts 2019-1-1, inside the existing window rather than on its 2050-1-1
    // expiration.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newEffectiveLicense));

    // The API must now describe the 2019 license.
    verifyLicense(getClouderaManagerResource().readLicense());
    // The new effective license should have replaced the old one.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Start 2019-1-1 shows replacement; a join would have kept 2018-1-1.
    assertEquals(DateTime.parse("2019-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());
  }

  /**
   * Mirror of the previous test: 2019-1-1..2060-1-1 first, then 2018-1-1..2050-1-1. The newer
   * install wins even though it ends earlier, shortening the licensed window from 2060 to 2050.
   */
  @Test
  public void testInstallEffectiveLicenseReplacingLaterOverlappingEffectiveLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // First install an effective license.
    String existingEffectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2019,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "\n"
        + "iQJpBAABCABTBQJcWihyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChD9xRAAhJhkoxALWsLsK05T2TliOD0Zg6epOCp9uh0XGeFOmr31Qp/U\n"
        + "2S2+fG6HWr3Qomr+q0Ex6lhr1tjONYXppbkEKS0wPidCyctYpPR+hgzRb02zLjE/\n"
        + "ILtEBZ/JnBQXP2Yp4q1l4+FIIJVS2zURHf+hfuNi2bsMkBcHl8cf31OOUaa/dw/H\n"
        + "nHQPcuT7N95JOPNPFb7xxGxFkxakEy3EA/s82/4Bbl4RQqYiXojWDJHR9DgObh8v\n"
        + "pu0Hgrx6W8qYd0ZR0uAU8KhytVFN4t5oXgZVhU/Z6CwzBVmvZBnoM/NpWljIQfW6\n"
        + "W1f2mY18JM92f2spHC7t3gz5sXNUuYIC4MXkph1w7NpKaj1I37GDgHG4TOoWJyAL\n"
        + "HW4w/ZlSxjcVbaoXDyBAYXBQbbyH6bv0G/espvFYIc3uOVflwfoM/2Lxwc3xHnxY\n"
        + "XHBVtUz1GyGxXOwz2ksd/VvtQQir2BmcxAuLH9gqG1EDThx58fEaPA3BTHRmQ7uA\n"
        + "wXQWF+lMMkWbKES+46BxN3cMYKOgCRbvtk0yKjD0U8GKzipMs1Clkr8Zl5bcWwAp\n"
        + "Q9srlO+06OEpU4bUdNWAj7bg+VOSWU1wTetEsg9Hcb2y17g6fg6Akhayzxb6cQ53\n"
        + "3yTqZIPuBM3q1ibBJQkcF1s6zPJ0sYR7pm4qM/BFJbpToKhfGR1UmP6J+H0=\n"
        + "=7+uP\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the later-starting effective license first.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(existingEffectiveLicense));

    // Cross-checks the API view of the 2019 license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // The first license is in effect.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Start 2019-1-1 before the replacement.
    assertEquals(DateTime.parse("2019-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());

    // Install an effective license which overlaps the one installed above.
    String newEffectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2050,1,1],\n"
        + "  \"deactivationDate\" : [2050,1,1],\n"
        + "  \"startDate\" : [2018,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhLyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChASuQ//Qj8mccNEL4mZT8NSJ0o10kziN0I+D3A4o+DloJarDLBnDVtX\n"
        + "nVzrsJ6hnXRjoHh3c/teqlZDdj8fOvVwCShG0CzsrOFSr4w7kztswwu1ZGDzlQNf\n"
        + "jxncVWq6YoloP96QDpNzMNA8pdM6xTZ5H88JAX5WCsFnEpVvQyQGhCKR2mRZi6AZ\n"
        + "73QVz9penee2DwwpSaXGEGRQ93PZ2a5YC7Xu1anUL/6MUPWO/UNiw6fofQ1w1fEs\n"
        + "GH4Cb1oRAmSMXuf+FTYQbvscs0J6DlMdHJFH3shBBihv1XcAUWjmaP+T6wyLEkc0\n"
        + "jnvhu48NaEu5EXtwsqFA63tUKRIxg4lXiJglKJ4OnRfD3DSuUzu/2WGLpfXP8TOe\n"
        + "GS3p1hu+iTaEMQLUjcSHPcNZDj9l1j016yzOtyvh9cVqyrbpBmORyiZpXkSzKWUq\n"
        + "TOR/eVF+xWCGZ58JxETTdyd9v0/ZFoVackwhX3zoqYByc75KUkCNB3P8xv06HDBz\n"
        + "x5Lj98ix9gDcKUNlRp8yY3DZT4GODLGERCJZFDsLSolUZL1+O18n5pKnU5Ivi5Ur\n"
        + "2Lx93K1DKwLJTaJ0/3xK8n34BHFxYHCfKAeaDUaSKO4G9SQyWzlgQigTF0dUhH39\n"
        + "YdSSCNFLOzw0RGmUobeSTK3pbEn8N3/ewrKT65xGy+FJdwP3zfi0YGUNsRc=\n"
        + "=T87N\n"
        + "-----END PGP SIGNATURE-----\n";
    // The second license ends 2050-1-1, before the existing 2060-1-1 expiration.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newEffectiveLicense));

    // The API must now describe the 2018 license.
    verifyLicense(getClouderaManagerResource().readLicense());
    // The new effective license should have replaced the old one.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Start 2018-1-1 is the newest install's; the expiration is not asserted here.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());
  }

  /**
   * A future license 2050-2-1..2060-1-1 followed by an effective license 2018-1-1..2050-1-1 that
   * ends one month before the future one starts. The test expects the effective license to take
   * over.
   */
  @Test
  public void testInstallEffectiveLicenseReplacingLaterNonoverlappingAheadOfTimeLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // This license has a start date in the future.
    String existingAheadOfTimeLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2050,2,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWiZyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChBRtg//VolQS7RSwHaP3piMzGteVtBNxQ34dBqghG7PmCgZr2zDpwFr\n"
        + "Agflk0J9MP6c26fZykGCq4ZOxINS42eLqT4K8PAJD8COxbKU8zKk+pvOJcqcxxHo\n"
        + "GRNSk/s5nWBg5iACJ4G3hqKq9ExnYmjSSa+Fl/pUxV0W8vp4uR9UZ+Hzdb5RYAtS\n"
        + "WJduUrZAm+DbN1Eg2T6oCpHM4UxMw07Hxjkug+0erkaf31rnF8TaOQjI4gHqFb5O\n"
        + "Rq9YQlPGpzMm4mBDsU2ehRLkhFFGbb+see7d/5cRia0EioVaGeU0jA3rtiV1WC/X\n"
        + "L7sn4IIpUx8AP8OUM1DoBM6DJi/sVrH9FUaDRk+GY6folbFqjgZTNzxf96Waxfh0\n"
        + "rbuIyALz9FvQmIj/oWiZOIHM17mYdwuRttA4A/AAvMhnzv7dJiG5wNA5ZEaCMk/T\n"
        + "nxLLvYxLHg01tsxOc3h6iTnlQOtCvRppYw6juDNwfB583jZ9UrC5wxf4t9s0oG/5\n"
        + "LTLZDf9MBVpxXOwOerkjWOlOD+ERo/UscAF7vysZ61bT0J6gJqT5APdF+Z0ZOn3h\n"
        + "7NkJIGBYSafzQ9/JvT1hCQtdOfvccMXGxkOiutkCyLCTmg0xJ4kqG7Mx1zYnIydn\n"
        + "mYA4X+epursfrVJkgw+exxUxoR89PjAR8rCxv4Y75aoV45y+yDmpn8t2K28=\n"
        + "=j40S\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the future license first.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(existingAheadOfTimeLicense));

    // Cross-checks the API view of the future license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // Should still be unlicensed, and the license should have the future start date.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // Start 2050-2-1 before the effective license arrives.
    assertEquals(DateTime.parse("2050-2-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());

    // Install an effective license which does not overlap the aheadOfTime license installed above.
    String newEffectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2050,1,1],\n"
        + "  \"deactivationDate\" : [2050,1,1],\n"
        + "  \"startDate\" : [2018,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhLyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChASuQ//Qj8mccNEL4mZT8NSJ0o10kziN0I+D3A4o+DloJarDLBnDVtX\n"
        + "nVzrsJ6hnXRjoHh3c/teqlZDdj8fOvVwCShG0CzsrOFSr4w7kztswwu1ZGDzlQNf\n"
        + "jxncVWq6YoloP96QDpNzMNA8pdM6xTZ5H88JAX5WCsFnEpVvQyQGhCKR2mRZi6AZ\n"
        + "73QVz9penee2DwwpSaXGEGRQ93PZ2a5YC7Xu1anUL/6MUPWO/UNiw6fofQ1w1fEs\n"
        + "GH4Cb1oRAmSMXuf+FTYQbvscs0J6DlMdHJFH3shBBihv1XcAUWjmaP+T6wyLEkc0\n"
        + "jnvhu48NaEu5EXtwsqFA63tUKRIxg4lXiJglKJ4OnRfD3DSuUzu/2WGLpfXP8TOe\n"
        + "GS3p1hu+iTaEMQLUjcSHPcNZDj9l1j016yzOtyvh9cVqyrbpBmORyiZpXkSzKWUq\n"
        + "TOR/eVF+xWCGZ58JxETTdyd9v0/ZFoVackwhX3zoqYByc75KUkCNB3P8xv06HDBz\n"
        + "x5Lj98ix9gDcKUNlRp8yY3DZT4GODLGERCJZFDsLSolUZL1+O18n5pKnU5Ivi5Ur\n"
        + "2Lx93K1DKwLJTaJ0/3xK8n34BHFxYHCfKAeaDUaSKO4G9SQyWzlgQigTF0dUhH39\n"
        + "YdSSCNFLOzw0RGmUobeSTK3pbEn8N3/ewrKT65xGy+FJdwP3zfi0YGUNsRc=\n"
        + "=T87N\n"
        + "-----END PGP SIGNATURE-----\n";
    // The effective license's expiration 2050-1-1 falls before the existing start of 2050-2-1, so
    // the windows do not overlap.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newEffectiveLicense));
    // The new effective license should be active now.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // The API must now describe the effective license.
    verifyLicense(getClouderaManagerResource().readLicense());
    // Start 2018-1-1 is asserted; the expiration is not, so the test holds whether or not the
    // later future window is kept in any form.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());
  }

  /**
   * Builds the joined 2018→2080 license from three adjoining installs, then installs
   * 2019-1-1..2060-1-1, which overlaps it. The test expects a full replacement: every date,
   * including deactivation, comes from the last install.
   */
  @Test
  public void testInstallEffectiveLicenseReplacingAugmentedLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // This is an existing effective license.
    String effectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2050,1,1],\n"
        + "  \"deactivationDate\" : [2050,1,1],\n"
        + "  \"startDate\" : [2018,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhLyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChASuQ//Qj8mccNEL4mZT8NSJ0o10kziN0I+D3A4o+DloJarDLBnDVtX\n"
        + "nVzrsJ6hnXRjoHh3c/teqlZDdj8fOvVwCShG0CzsrOFSr4w7kztswwu1ZGDzlQNf\n"
        + "jxncVWq6YoloP96QDpNzMNA8pdM6xTZ5H88JAX5WCsFnEpVvQyQGhCKR2mRZi6AZ\n"
        + "73QVz9penee2DwwpSaXGEGRQ93PZ2a5YC7Xu1anUL/6MUPWO/UNiw6fofQ1w1fEs\n"
        + "GH4Cb1oRAmSMXuf+FTYQbvscs0J6DlMdHJFH3shBBihv1XcAUWjmaP+T6wyLEkc0\n"
        + "jnvhu48NaEu5EXtwsqFA63tUKRIxg4lXiJglKJ4OnRfD3DSuUzu/2WGLpfXP8TOe\n"
        + "GS3p1hu+iTaEMQLUjcSHPcNZDj9l1j016yzOtyvh9cVqyrbpBmORyiZpXkSzKWUq\n"
        + "TOR/eVF+xWCGZ58JxETTdyd9v0/ZFoVackwhX3zoqYByc75KUkCNB3P8xv06HDBz\n"
        + "x5Lj98ix9gDcKUNlRp8yY3DZT4GODLGERCJZFDsLSolUZL1+O18n5pKnU5Ivi5Ur\n"
        + "2Lx93K1DKwLJTaJ0/3xK8n34BHFxYHCfKAeaDUaSKO4G9SQyWzlgQigTF0dUhH39\n"
        + "YdSSCNFLOzw0RGmUobeSTK3pbEn8N3/ewrKT65xGy+FJdwP3zfi0YGUNsRc=\n"
        + "=T87N\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the 2018..2050 base of the chain.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(effectiveLicense));

    // The base must be in effect before building on it.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Reads the API view of the base license.
    ApiLicense apiLic = getClouderaManagerResource().readLicense();
    // Cross-checks the base before any join.
    verifyLicense(apiLic);

    // This is a renewal license. It starts when the previous license expires.
    String renewalLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2050,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhXgTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChC1og/+LcMQIMXz6I3E6mu/MibhKxI1DyaMayAMcBm0BBvYBhXPQAL9\n"
        + "rxHpp26THnzEQjnniiwN3Zu6BGftaYZeb4HL2+0Vpnmx0BZxgKpkNgcp8/zwzyqS\n"
        + "ef8i23KQEowjakJbS2L1rrqRnnat/BWwNVsgQQO8js59JkkKTVcrnnK4D3MTHn14\n"
        + "tmb6Jt++Me+gCX1GL6h5Zk891ycDoDzM+xyeA93XlR6T0ctKFI9EdxzZlTx3UH3e\n"
        + "/CvIgQZQ4LE+u7hYc6l9WU9r50kjSrtVeX91R2ucDA7Fe6KcOG670lBv0QXSewH0\n"
        + "DXE+kd5oX/MGukg9/wpoyNkTXJGSWiN4P24dupHOwM3pBxsQVPhr63xRoOXCPZHj\n"
        + "QrWDG+z+eEAaNHQM5UIIAY542P/e2PJF25kcS/RbNiHI2H32TJM3992taCFgJOVJ\n"
        + "Fryv0J0pBJyKVr8HQSp2PyWCXx6dThm+qZXbpBKvJu23HSsI1V2bbSDaJI4SwQLf\n"
        + "1ECtBKDccrOHMNechrYKlM9aZSGnze19hmhUgrvh1msDVNOMjhvWgwvQI4CuELTd\n"
        + "e1YLz+xJHouxNxvfZz5RS/K37y80XPHT68j1G7Tc7S92tVFXw2qaScI2JcvlJxZI\n"
        + "J7JQi81WxVTB37eDHMVes6CU3uJ3hgNgoRzASJMSPlhpb4Z/5k5TltyXDG0=\n"
        + "=vQVr\n"
        + "-----END PGP SIGNATURE-----\n";
    // First renewal, adjoining at 2050-1-1.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(renewalLicense));

    // The renewal should extend the existing license.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Start still 2018-1-1 after one join.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getStartDate());
    // Expiration now 2060-1-1.
    assertEquals(DateTime.parse("2060-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getExpirationDate());
    // Cross-checks the once-joined license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // This is another renewal license. It starts when the previous one expires.
    String secondRenewalLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2080,1,1],\n"
        + "  \"deactivationDate\" : [2080,1,1],\n"
        + "  \"startDate\" : [2060,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcb0A8TBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChBmew/8D1DMnfo6witCsGtiyTupw94VBxzCfzTDFSxTf43y/ekcR+3n\n"
        + "btvhy4TcfwNJryuNg0f6gTe5UfL3D/AuUMcww6rTGtDwHkyySWeoGcXsallnuXWi\n"
        + "Jy807ImlMAeNn4qvsUzyA8mzUKlVkZZARxWXwTN5AmuqLXyXcvO7ugh2Xwgj43Ws\n"
        + "mZaIg3GefnKJgDIQSaC9ym47svPxTPacqM3weytnc3Vr1Nr1TJy9wfZEbPH8k5Vn\n"
        + "gJNsZ5gKAy4UAQEQBIyPFNlUzzc8IKc0UOQ1n6JAaF9FRikvP8dQER1qg5DmVM/U\n"
        + "HCklPL66E4247ZGMkhhk8EHGd1UJy7pqfMJyVDRf86BHXE3Z6D0se0uQ9ChTbNWM\n"
        + "rKzeA2zZzJBE8LslCAhR70d0LQJN3i6gbHZG98OKDzZuGE7Qz3/ptddpvtk3pKde\n"
        + "DiFvdJxFh5367q/hqxx1fgcenUk4r2PGjrK45JR4hgBthqnvRYSNVlpgVNcbPOf5\n"
        + "Gdh/Bxoq9IQ8OhlUu3HPMGmWE4DgIh6jqX1tfgaZAcWMVzHbRtLsuQuRBOtdlUsN\n"
        + "uT/1E19sYx7CI9NBMCI3WyqbfwgubZAFzAC0fOrWDdxPJPo1/Mqbx85q4NSYaSX4\n"
        + "bVHEgrhj2ZZjdS4Y03gbwoiXtYyC1JKQseg63Ud/JdACPnSy9JubiwiJl2I=\n"
        + "=OkHC\n"
        + "-----END PGP SIGNATURE-----\n";
    // Second renewal, adjoining at 2060-1-1.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(secondRenewalLicense));

    // The renewal should extend the existing license.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Start still 2018-1-1 after two joins.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getStartDate());
    // Expiration now 2080-1-1; the next install starts 2019-1-1, inside this window.
    assertEquals(DateTime.parse("2080-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getExpirationDate());
    // Cross-checks the twice-joined license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // Install yet another license, with an overlapping window from the one above.
    String newEffectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2019,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "\n"
        + "iQJpBAABCABTBQJcWihyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChD9xRAAhJhkoxALWsLsK05T2TliOD0Zg6epOCp9uh0XGeFOmr31Qp/U\n"
        + "2S2+fG6HWr3Qomr+q0Ex6lhr1tjONYXppbkEKS0wPidCyctYpPR+hgzRb02zLjE/\n"
        + "ILtEBZ/JnBQXP2Yp4q1l4+FIIJVS2zURHf+hfuNi2bsMkBcHl8cf31OOUaa/dw/H\n"
        + "nHQPcuT7N95JOPNPFb7xxGxFkxakEy3EA/s82/4Bbl4RQqYiXojWDJHR9DgObh8v\n"
        + "pu0Hgrx6W8qYd0ZR0uAU8KhytVFN4t5oXgZVhU/Z6CwzBVmvZBnoM/NpWljIQfW6\n"
        + "W1f2mY18JM92f2spHC7t3gz5sXNUuYIC4MXkph1w7NpKaj1I37GDgHG4TOoWJyAL\n"
        + "HW4w/ZlSxjcVbaoXDyBAYXBQbbyH6bv0G/espvFYIc3uOVflwfoM/2Lxwc3xHnxY\n"
        + "XHBVtUz1GyGxXOwz2ksd/VvtQQir2BmcxAuLH9gqG1EDThx58fEaPA3BTHRmQ7uA\n"
        + "wXQWF+lMMkWbKES+46BxN3cMYKOgCRbvtk0yKjD0U8GKzipMs1Clkr8Zl5bcWwAp\n"
        + "Q9srlO+06OEpU4bUdNWAj7bg+VOSWU1wTetEsg9Hcb2y17g6fg6Akhayzxb6cQ53\n"
        + "3yTqZIPuBM3q1ibBJQkcF1s6zPJ0sYR7pm4qM/BFJbpToKhfGR1UmP6J+H0=\n"
        + "=7+uP\n"
        + "-----END PGP SIGNATURE-----\n";
    // The new license starts 2019-1-1 and ends 2060-1-1, so it neither adjoins the 2080-1-1
    // expiration nor lies outside the joined window.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newEffectiveLicense));

    // The API must now describe the 2019..2060 license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // Still in effect, since the new window covers the assumed run date as well.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());

    // Start 2019-1-1: the joined 2018 start is not kept.
    assertEquals(DateTime.parse("2019-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());

    // Expiration falls back from the joined 2080-1-1 to 2060-1-1, so the extension gained through
    // the renewals is dropped.
    assertEquals(DateTime.parse("2060-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getExpirationDate());
    // Deactivation is checked too, because a replacement that kept the joined license's later
    // deactivation date would pass the two assertions above.
    assertEquals(DateTime.parse("2060-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getDeactivationDate());
  }

  /**
   * A license whose expirationDate 1991-3-2 is in the past, installed with nothing loaded. The
   * test expects it to be rejected even though its deactivationDate 2991-3-2 is far in the future,
   * so the expiration date alone decides here.
   */
  @Test
  public void testInstallExpiredLicense() {
    // Provider registration needed before the signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // This license has expired
    String expiredLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\"        : 2,\n"
        + "  \"name\"           : \"foobar\",\n"
        + "  \"uuid\"           : \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [1991,3,2],\n"
        + "  \"deactivationDate\" : [2991,3,2],\n"
        + "  \"startDate\" : [1981,3,2]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcN8kMTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChDkJw/+NAUHy1b1mTddiJSsXxrHKU0OZMLoEK1nQhOXONMTOLiQi/Ze\n"
        + "4ppiDG4XdrToKvzKOIiN9bxQiPD2zxUXCX1Uty6ENtj4WAjbd5ivFhpWznrXS5Xo\n"
        + "w3GvkoGs/mmV85XEWptKmBjhMf6YlJLDKOhnPCGlQm+/jjXEciNFViQVmMqqZue2\n"
        + "8kB0UTBvdRh5iYpDNxL+I7IzgdH0i6Uzf7WxiCv+tdceRVuMSdgFlNjRoZDP83BS\n"
        + "CAD+9UIkMm8EknkMZWaLszUFTpcS3+10TDTaz14swlMLSOxd6Avu1Uk/bSZpgg3h\n"
        + "dQlXVnzQyysKQ5RPUUC4X0HhxafKgfyTW+0tZDIasfcFg63rLEijU3SVPAVxAeNy\n"
        + "ltUHVTcOrcwhNQBe53IabKYOmCwdgUirh+Z5tkVcJmJnvRr2hL+wcZ6MJ+JRlzbV\n"
        + "QxsIH0fI59zsxV/QUKpeYjNkNKfD7PpT4w4O1McliVX3eL2DRVGo2heJ1+Fbq21d\n"
        + "PM/y2ZmIFL/cn0kafOBU0uG3INZu0MKmdOuHsGGCSeTbzT/N+3ZZvGtD02qorqWQ\n"
        + "zPmh+nrQd+s2A54ldnlKHoKh2Sff+lPiMXY5BzIrUoupXXhh88U7ETlhO4GOoyEE\n"
        + "lojdfUnDiToApvmJg2sHiZFB0CWn34tzMni1xEUXb4OB5KvzQj9CUzkuw9E=\n"
        + "=0wM1\n"
        + "-----END PGP SIGNATURE-----\n";
    // Only a BadRequestException is caught; any other exception escapes and fails the test.
    try {
      // This call must throw before returning.
      getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(expiredLicense));
      // Reached only if the install returned normally; fail throws an AssertionError, which the
      // catch below does not match, so the test fails.
      fail("Should have failed to install an expired license");
    } catch (BadRequestException e) {
      // Expected exception
    }
    // The rejected install leaves nothing loaded, which relies on setUp having unloaded any
    // earlier license.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
  }

  /**
   * An expired license submitted while an effective license 2018-1-1..2050-1-1 is installed. The
   * test expects the rejection to leave the effective license untouched.
   */
  @Test
  public void testInstallExpiredLicenseWithEffectiveLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // This is an existing effective license.
    String existingEffectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2050,1,1],\n"
        + "  \"deactivationDate\" : [2050,1,1],\n"
        + "  \"startDate\" : [2018,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhLyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChASuQ//Qj8mccNEL4mZT8NSJ0o10kziN0I+D3A4o+DloJarDLBnDVtX\n"
        + "nVzrsJ6hnXRjoHh3c/teqlZDdj8fOvVwCShG0CzsrOFSr4w7kztswwu1ZGDzlQNf\n"
        + "jxncVWq6YoloP96QDpNzMNA8pdM6xTZ5H88JAX5WCsFnEpVvQyQGhCKR2mRZi6AZ\n"
        + "73QVz9penee2DwwpSaXGEGRQ93PZ2a5YC7Xu1anUL/6MUPWO/UNiw6fofQ1w1fEs\n"
        + "GH4Cb1oRAmSMXuf+FTYQbvscs0J6DlMdHJFH3shBBihv1XcAUWjmaP+T6wyLEkc0\n"
        + "jnvhu48NaEu5EXtwsqFA63tUKRIxg4lXiJglKJ4OnRfD3DSuUzu/2WGLpfXP8TOe\n"
        + "GS3p1hu+iTaEMQLUjcSHPcNZDj9l1j016yzOtyvh9cVqyrbpBmORyiZpXkSzKWUq\n"
        + "TOR/eVF+xWCGZ58JxETTdyd9v0/ZFoVackwhX3zoqYByc75KUkCNB3P8xv06HDBz\n"
        + "x5Lj98ix9gDcKUNlRp8yY3DZT4GODLGERCJZFDsLSolUZL1+O18n5pKnU5Ivi5Ur\n"
        + "2Lx93K1DKwLJTaJ0/3xK8n34BHFxYHCfKAeaDUaSKO4G9SQyWzlgQigTF0dUhH39\n"
        + "YdSSCNFLOzw0RGmUobeSTK3pbEn8N3/ewrKT65xGy+FJdwP3zfi0YGUNsRc=\n"
        + "=T87N\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the effective license that must survive the failed install.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(existingEffectiveLicense));

    // In effect before the expired license is tried.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Cross-checks the API view of the effective license.
    verifyLicense(getClouderaManagerResource().readLicense());
    // Start 2018-1-1 is the value checked again after the rejection.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());

    // Same expired license as in testInstallExpiredLicense; its 1981..1991 window ends decades
    // before the installed 2018 start.
    String newNonoverlappingExpiredLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\"        : 2,\n"
        + "  \"name\"           : \"foobar\",\n"
        + "  \"uuid\"           : \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [1991,3,2],\n"
        + "  \"deactivationDate\" : [2991,3,2],\n"
        + "  \"startDate\" : [1981,3,2]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcN8kMTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChDkJw/+NAUHy1b1mTddiJSsXxrHKU0OZMLoEK1nQhOXONMTOLiQi/Ze\n"
        + "4ppiDG4XdrToKvzKOIiN9bxQiPD2zxUXCX1Uty6ENtj4WAjbd5ivFhpWznrXS5Xo\n"
        + "w3GvkoGs/mmV85XEWptKmBjhMf6YlJLDKOhnPCGlQm+/jjXEciNFViQVmMqqZue2\n"
        + "8kB0UTBvdRh5iYpDNxL+I7IzgdH0i6Uzf7WxiCv+tdceRVuMSdgFlNjRoZDP83BS\n"
        + "CAD+9UIkMm8EknkMZWaLszUFTpcS3+10TDTaz14swlMLSOxd6Avu1Uk/bSZpgg3h\n"
        + "dQlXVnzQyysKQ5RPUUC4X0HhxafKgfyTW+0tZDIasfcFg63rLEijU3SVPAVxAeNy\n"
        + "ltUHVTcOrcwhNQBe53IabKYOmCwdgUirh+Z5tkVcJmJnvRr2hL+wcZ6MJ+JRlzbV\n"
        + "QxsIH0fI59zsxV/QUKpeYjNkNKfD7PpT4w4O1McliVX3eL2DRVGo2heJ1+Fbq21d\n"
        + "PM/y2ZmIFL/cn0kafOBU0uG3INZu0MKmdOuHsGGCSeTbzT/N+3ZZvGtD02qorqWQ\n"
        + "zPmh+nrQd+s2A54ldnlKHoKh2Sff+lPiMXY5BzIrUoupXXhh88U7ETlhO4GOoyEE\n"
        + "lojdfUnDiToApvmJg2sHiZFB0CWn34tzMni1xEUXb4OB5KvzQj9CUzkuw9E=\n"
        + "=0wM1\n"
        + "-----END PGP SIGNATURE-----\n"
        + "";
    // Only a BadRequestException counts as the expected outcome.
    try {
      // Must throw because the license has expired.
      getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newNonoverlappingExpiredLicense));
      // Reached only if the install returned normally, which fails the test.
      fail("Should have failed to install an expired license");
    } catch (BadRequestException e) {
      // Expected exception
    }
    // A rejected install must not drop the state from LICENSED.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // The start date is unchanged, so the existing license is still the loaded one, not merely a
    // licensed state from some other source.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());
  }

  /**
   * An expired license submitted while a future license 2050-2-1..2060-1-1 is installed. The test
   * expects rejection with the future license kept.
   */
  @Test
  public void testInstallExpiredLicenseWithAheadOfTimeLicense() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // First install an ahead of time license.
    String existingAheadOfTimeLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2050,2,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWiZyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChBRtg//VolQS7RSwHaP3piMzGteVtBNxQ34dBqghG7PmCgZr2zDpwFr\n"
        + "Agflk0J9MP6c26fZykGCq4ZOxINS42eLqT4K8PAJD8COxbKU8zKk+pvOJcqcxxHo\n"
        + "GRNSk/s5nWBg5iACJ4G3hqKq9ExnYmjSSa+Fl/pUxV0W8vp4uR9UZ+Hzdb5RYAtS\n"
        + "WJduUrZAm+DbN1Eg2T6oCpHM4UxMw07Hxjkug+0erkaf31rnF8TaOQjI4gHqFb5O\n"
        + "Rq9YQlPGpzMm4mBDsU2ehRLkhFFGbb+see7d/5cRia0EioVaGeU0jA3rtiV1WC/X\n"
        + "L7sn4IIpUx8AP8OUM1DoBM6DJi/sVrH9FUaDRk+GY6folbFqjgZTNzxf96Waxfh0\n"
        + "rbuIyALz9FvQmIj/oWiZOIHM17mYdwuRttA4A/AAvMhnzv7dJiG5wNA5ZEaCMk/T\n"
        + "nxLLvYxLHg01tsxOc3h6iTnlQOtCvRppYw6juDNwfB583jZ9UrC5wxf4t9s0oG/5\n"
        + "LTLZDf9MBVpxXOwOerkjWOlOD+ERo/UscAF7vysZ61bT0J6gJqT5APdF+Z0ZOn3h\n"
        + "7NkJIGBYSafzQ9/JvT1hCQtdOfvccMXGxkOiutkCyLCTmg0xJ4kqG7Mx1zYnIydn\n"
        + "mYA4X+epursfrVJkgw+exxUxoR89PjAR8rCxv4Y75aoV45y+yDmpn8t2K28=\n"
        + "=j40S\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the future license that must survive the failed install.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(existingAheadOfTimeLicense));

    // Cross-checks the API view of the future license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // Should still be unlicensed, and the license should have the future start date.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // Start 2050-2-1 is the value checked again after the rejection.
    assertEquals(DateTime.parse("2050-2-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());

    // Now try to install an expired license.
    String newNonoverlappingExpiredLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\"        : 2,\n"
        + "  \"name\"           : \"foobar\",\n"
        + "  \"uuid\"           : \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [1991,3,2],\n"
        + "  \"deactivationDate\" : [2991,3,2],\n"
        + "  \"startDate\" : [1981,3,2]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcN8kMTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChDkJw/+NAUHy1b1mTddiJSsXxrHKU0OZMLoEK1nQhOXONMTOLiQi/Ze\n"
        + "4ppiDG4XdrToKvzKOIiN9bxQiPD2zxUXCX1Uty6ENtj4WAjbd5ivFhpWznrXS5Xo\n"
        + "w3GvkoGs/mmV85XEWptKmBjhMf6YlJLDKOhnPCGlQm+/jjXEciNFViQVmMqqZue2\n"
        + "8kB0UTBvdRh5iYpDNxL+I7IzgdH0i6Uzf7WxiCv+tdceRVuMSdgFlNjRoZDP83BS\n"
        + "CAD+9UIkMm8EknkMZWaLszUFTpcS3+10TDTaz14swlMLSOxd6Avu1Uk/bSZpgg3h\n"
        + "dQlXVnzQyysKQ5RPUUC4X0HhxafKgfyTW+0tZDIasfcFg63rLEijU3SVPAVxAeNy\n"
        + "ltUHVTcOrcwhNQBe53IabKYOmCwdgUirh+Z5tkVcJmJnvRr2hL+wcZ6MJ+JRlzbV\n"
        + "QxsIH0fI59zsxV/QUKpeYjNkNKfD7PpT4w4O1McliVX3eL2DRVGo2heJ1+Fbq21d\n"
        + "PM/y2ZmIFL/cn0kafOBU0uG3INZu0MKmdOuHsGGCSeTbzT/N+3ZZvGtD02qorqWQ\n"
        + "zPmh+nrQd+s2A54ldnlKHoKh2Sff+lPiMXY5BzIrUoupXXhh88U7ETlhO4GOoyEE\n"
        + "lojdfUnDiToApvmJg2sHiZFB0CWn34tzMni1xEUXb4OB5KvzQj9CUzkuw9E=\n"
        + "=0wM1\n"
        + "-----END PGP SIGNATURE-----\n"
        + "";
    // Only a BadRequestException counts as the expected outcome.
    try {
      // Must throw because the license has expired.
      getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newNonoverlappingExpiredLicense));
      // Reached only if the install returned normally, which fails the test.
      fail("Should have failed to install an expired license");
    } catch (BadRequestException e) {
      // Expected exception
    }
    // The state is still UNLICENSED: the future license has not started, and the expired one was
    // not accepted.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
    // Start 2050-2-1 shows the future license was not replaced by the rejected one.
    assertEquals(DateTime.parse("2050-2-1").withTimeAtStartOfDay(),
        LicenseData.getLicense().getStartDate());
  }

  /**
   * Wraps two signed licenses in an AugmentedLicense, serializes it as JSON and submits those
   * bytes as if they were a license. The test expects updateLicense to refuse the wrapper with a
   * BadRequestException and leave nothing loaded.
   */
  @Test
  public void testRejectAugmentedLicense() throws IOException {
    // The older half of the wrapper: the 2018-1-1..2050-1-1 license used as the base in other
    // tests.
    String oldLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2050,1,1],\n"
        + "  \"deactivationDate\" : [2050,1,1],\n"
        + "  \"startDate\" : [2018,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhLyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChASuQ//Qj8mccNEL4mZT8NSJ0o10kziN0I+D3A4o+DloJarDLBnDVtX\n"
        + "nVzrsJ6hnXRjoHh3c/teqlZDdj8fOvVwCShG0CzsrOFSr4w7kztswwu1ZGDzlQNf\n"
        + "jxncVWq6YoloP96QDpNzMNA8pdM6xTZ5H88JAX5WCsFnEpVvQyQGhCKR2mRZi6AZ\n"
        + "73QVz9penee2DwwpSaXGEGRQ93PZ2a5YC7Xu1anUL/6MUPWO/UNiw6fofQ1w1fEs\n"
        + "GH4Cb1oRAmSMXuf+FTYQbvscs0J6DlMdHJFH3shBBihv1XcAUWjmaP+T6wyLEkc0\n"
        + "jnvhu48NaEu5EXtwsqFA63tUKRIxg4lXiJglKJ4OnRfD3DSuUzu/2WGLpfXP8TOe\n"
        + "GS3p1hu+iTaEMQLUjcSHPcNZDj9l1j016yzOtyvh9cVqyrbpBmORyiZpXkSzKWUq\n"
        + "TOR/eVF+xWCGZ58JxETTdyd9v0/ZFoVackwhX3zoqYByc75KUkCNB3P8xv06HDBz\n"
        + "x5Lj98ix9gDcKUNlRp8yY3DZT4GODLGERCJZFDsLSolUZL1+O18n5pKnU5Ivi5Ur\n"
        + "2Lx93K1DKwLJTaJ0/3xK8n34BHFxYHCfKAeaDUaSKO4G9SQyWzlgQigTF0dUhH39\n"
        + "YdSSCNFLOzw0RGmUobeSTK3pbEn8N3/ewrKT65xGy+FJdwP3zfi0YGUNsRc=\n"
        + "=T87N\n"
        + "-----END PGP SIGNATURE-----\n";

    // The newer half: the 2019-1-1..2060-1-1 license, which other tests install directly without
    // error.
    String newLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2019,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "\n"
        + "iQJpBAABCABTBQJcWihyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChD9xRAAhJhkoxALWsLsK05T2TliOD0Zg6epOCp9uh0XGeFOmr31Qp/U\n"
        + "2S2+fG6HWr3Qomr+q0Ex6lhr1tjONYXppbkEKS0wPidCyctYpPR+hgzRb02zLjE/\n"
        + "ILtEBZ/JnBQXP2Yp4q1l4+FIIJVS2zURHf+hfuNi2bsMkBcHl8cf31OOUaa/dw/H\n"
        + "nHQPcuT7N95JOPNPFb7xxGxFkxakEy3EA/s82/4Bbl4RQqYiXojWDJHR9DgObh8v\n"
        + "pu0Hgrx6W8qYd0ZR0uAU8KhytVFN4t5oXgZVhU/Z6CwzBVmvZBnoM/NpWljIQfW6\n"
        + "W1f2mY18JM92f2spHC7t3gz5sXNUuYIC4MXkph1w7NpKaj1I37GDgHG4TOoWJyAL\n"
        + "HW4w/ZlSxjcVbaoXDyBAYXBQbbyH6bv0G/espvFYIc3uOVflwfoM/2Lxwc3xHnxY\n"
        + "XHBVtUz1GyGxXOwz2ksd/VvtQQir2BmcxAuLH9gqG1EDThx58fEaPA3BTHRmQ7uA\n"
        + "wXQWF+lMMkWbKES+46BxN3cMYKOgCRbvtk0yKjD0U8GKzipMs1Clkr8Zl5bcWwAp\n"
        + "Q9srlO+06OEpU4bUdNWAj7bg+VOSWU1wTetEsg9Hcb2y17g6fg6Akhayzxb6cQ53\n"
        + "3yTqZIPuBM3q1ibBJQkcF1s6zPJ0sYR7pm4qM/BFJbpToKhfGR1UmP6J+H0=\n"
        + "=7+uP\n"
        + "-----END PGP SIGNATURE-----\n";

    // The wrapper's fields are filled from raw bytes, the same form updateLicense takes for a
    // single license.
    AugmentedLicense augmentedLicense = new AugmentedLicense();
    // Sets the newer license's bytes on the wrapper.
    augmentedLicense.setNewLicense(Utf8Utils.getBytes(newLicense));
    // Sets the older license's bytes on the wrapper.
    augmentedLicense.setOldLicense(Utf8Utils.getBytes(oldLicense));
    // Jackson 1.x ObjectMapper writes byte[] properties as base64 strings, so the submitted bytes
    // form a JSON object rather than a PGP signed message; writeValueAsBytes may throw an
    // IOException subtype, hence the method's throws clause.
    byte[] licenseData = (new ObjectMapper()).writeValueAsBytes(augmentedLicense);

    // Only a BadRequestException counts as the expected outcome.
    try {
      // The wrapper is submitted through the same endpoint as plain licenses and must be refused.
      getClouderaManagerResource().updateLicense(licenseData);
      // Reached only if the wrapper was accepted, which fails the test.
      fail("Should have failed to install an augmented license");
    } catch (BadRequestException e) {
      // Expected exception
    }
    // The refusal must leave the state as setUp left it, with nothing loaded.
    assertEquals(LicenseData.State.UNLICENSED, LicenseData.getState());
  }

  /**
   * Builds a joined license 2018-1-1..2060-1-1 from a base and an adjoining renewal, then installs
   * 2019-1-1..2060-1-1, which shares the same expiration. The test expects the new license to
   * replace the joined one, so the start moves from 2018-1-1 to 2019-1-1.
   */
  @Test
  public void testLoadAugmentedLicenseFromDB() {
    // Provider registration needed before the first signed install below.
    Security.addProvider(new BouncyCastleProvider());
    // First we'll start up with an effective license.
    // This is an existing effective license.
    String effectiveLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2050,1,1],\n"
        + "  \"deactivationDate\" : [2050,1,1],\n"
        + "  \"startDate\" : [2018,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhLyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChASuQ//Qj8mccNEL4mZT8NSJ0o10kziN0I+D3A4o+DloJarDLBnDVtX\n"
        + "nVzrsJ6hnXRjoHh3c/teqlZDdj8fOvVwCShG0CzsrOFSr4w7kztswwu1ZGDzlQNf\n"
        + "jxncVWq6YoloP96QDpNzMNA8pdM6xTZ5H88JAX5WCsFnEpVvQyQGhCKR2mRZi6AZ\n"
        + "73QVz9penee2DwwpSaXGEGRQ93PZ2a5YC7Xu1anUL/6MUPWO/UNiw6fofQ1w1fEs\n"
        + "GH4Cb1oRAmSMXuf+FTYQbvscs0J6DlMdHJFH3shBBihv1XcAUWjmaP+T6wyLEkc0\n"
        + "jnvhu48NaEu5EXtwsqFA63tUKRIxg4lXiJglKJ4OnRfD3DSuUzu/2WGLpfXP8TOe\n"
        + "GS3p1hu+iTaEMQLUjcSHPcNZDj9l1j016yzOtyvh9cVqyrbpBmORyiZpXkSzKWUq\n"
        + "TOR/eVF+xWCGZ58JxETTdyd9v0/ZFoVackwhX3zoqYByc75KUkCNB3P8xv06HDBz\n"
        + "x5Lj98ix9gDcKUNlRp8yY3DZT4GODLGERCJZFDsLSolUZL1+O18n5pKnU5Ivi5Ur\n"
        + "2Lx93K1DKwLJTaJ0/3xK8n34BHFxYHCfKAeaDUaSKO4G9SQyWzlgQigTF0dUhH39\n"
        + "YdSSCNFLOzw0RGmUobeSTK3pbEn8N3/ewrKT65xGy+FJdwP3zfi0YGUNsRc=\n"
        + "=T87N\n"
        + "-----END PGP SIGNATURE-----\n";
    // Installs the 2018..2050 base.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(effectiveLicense));

    // The base must be in effect before building on it.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Reads the API view of the base license.
    ApiLicense apiLic = getClouderaManagerResource().readLicense();
    // Cross-checks the base before the join.
    verifyLicense(apiLic);

    // This is a renewal license. It starts when the previous license expires.
    String renewalLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2050,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "iQJpBAABCABTBQJcWhXgTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChC1og/+LcMQIMXz6I3E6mu/MibhKxI1DyaMayAMcBm0BBvYBhXPQAL9\n"
        + "rxHpp26THnzEQjnniiwN3Zu6BGftaYZeb4HL2+0Vpnmx0BZxgKpkNgcp8/zwzyqS\n"
        + "ef8i23KQEowjakJbS2L1rrqRnnat/BWwNVsgQQO8js59JkkKTVcrnnK4D3MTHn14\n"
        + "tmb6Jt++Me+gCX1GL6h5Zk891ycDoDzM+xyeA93XlR6T0ctKFI9EdxzZlTx3UH3e\n"
        + "/CvIgQZQ4LE+u7hYc6l9WU9r50kjSrtVeX91R2ucDA7Fe6KcOG670lBv0QXSewH0\n"
        + "DXE+kd5oX/MGukg9/wpoyNkTXJGSWiN4P24dupHOwM3pBxsQVPhr63xRoOXCPZHj\n"
        + "QrWDG+z+eEAaNHQM5UIIAY542P/e2PJF25kcS/RbNiHI2H32TJM3992taCFgJOVJ\n"
        + "Fryv0J0pBJyKVr8HQSp2PyWCXx6dThm+qZXbpBKvJu23HSsI1V2bbSDaJI4SwQLf\n"
        + "1ECtBKDccrOHMNechrYKlM9aZSGnze19hmhUgrvh1msDVNOMjhvWgwvQI4CuELTd\n"
        + "e1YLz+xJHouxNxvfZz5RS/K37y80XPHT68j1G7Tc7S92tVFXw2qaScI2JcvlJxZI\n"
        + "J7JQi81WxVTB37eDHMVes6CU3uJ3hgNgoRzASJMSPlhpb4Z/5k5TltyXDG0=\n"
        + "=vQVr\n"
        + "-----END PGP SIGNATURE-----\n";
    // Renewal adjoining at 2050-1-1.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(renewalLicense));

    // The renewal should extend the existing license.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // Start still 2018-1-1 after the join.
    assertEquals(DateTime.parse("2018-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getStartDate());
    // Expiration now 2060-1-1, the same as the license installed next.
    assertEquals(DateTime.parse("2060-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getExpirationDate());
    // Cross-checks the joined license.
    verifyLicense(getClouderaManagerResource().readLicense());

    // This is a new effective license that overlaps the extended license above.
    String newLicense = "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA256\n"
        + "\n"
        + "{\n"
        + "  \"version\" : 2,\n"
        + "  \"name\" : \"foobar\",\n"
        + "  \"uuid\": \"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\n"
        + "  \"expirationDate\" : [2060,1,1],\n"
        + "  \"deactivationDate\" : [2060,1,1],\n"
        + "  \"startDate\" : [2019,1,1]\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: BCPG v1.51\n"
        + "\n"
        + "\n"
        + "iQJpBAABCABTBQJcWihyTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg\n"
        + "a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ\n"
        + "WsLYBO3mChD9xRAAhJhkoxALWsLsK05T2TliOD0Zg6epOCp9uh0XGeFOmr31Qp/U\n"
        + "2S2+fG6HWr3Qomr+q0Ex6lhr1tjONYXppbkEKS0wPidCyctYpPR+hgzRb02zLjE/\n"
        + "ILtEBZ/JnBQXP2Yp4q1l4+FIIJVS2zURHf+hfuNi2bsMkBcHl8cf31OOUaa/dw/H\n"
        + "nHQPcuT7N95JOPNPFb7xxGxFkxakEy3EA/s82/4Bbl4RQqYiXojWDJHR9DgObh8v\n"
        + "pu0Hgrx6W8qYd0ZR0uAU8KhytVFN4t5oXgZVhU/Z6CwzBVmvZBnoM/NpWljIQfW6\n"
        + "W1f2mY18JM92f2spHC7t3gz5sXNUuYIC4MXkph1w7NpKaj1I37GDgHG4TOoWJyAL\n"
        + "HW4w/ZlSxjcVbaoXDyBAYXBQbbyH6bv0G/espvFYIc3uOVflwfoM/2Lxwc3xHnxY\n"
        + "XHBVtUz1GyGxXOwz2ksd/VvtQQir2BmcxAuLH9gqG1EDThx58fEaPA3BTHRmQ7uA\n"
        + "wXQWF+lMMkWbKES+46BxN3cMYKOgCRbvtk0yKjD0U8GKzipMs1Clkr8Zl5bcWwAp\n"
        + "Q9srlO+06OEpU4bUdNWAj7bg+VOSWU1wTetEsg9Hcb2y17g6fg6Akhayzxb6cQ53\n"
        + "3yTqZIPuBM3q1ibBJQkcF1s6zPJ0sYR7pm4qM/BFJbpToKhfGR1UmP6J+H0=\n"
        + "=7+uP\n"
        + "-----END PGP SIGNATURE-----\n";
    // Starts 2019-1-1, inside the joined window, and ends on the same 2060-1-1.
    getClouderaManagerResource().updateLicense(Utf8Utils.getBytes(newLicense));

    // Still in effect after the replacement.
    assertEquals(LicenseData.State.LICENSED, LicenseData.getState());
    // The start moves to 2019-1-1, the only field showing the replacement, since the expiration is
    // the same before and after.
    assertEquals(DateTime.parse("2019-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getStartDate());
    // Expiration stays 2060-1-1, as both the joined license and the new one end there.
    assertEquals(DateTime.parse("2060-1-1").withTimeAtStartOfDay(), LicenseData.getLicense().getExpirationDate());
    // The API must describe the 2019 license, not the joined one.
    verifyLicense(getClouderaManagerResource().readLicense());
  }

  /**
   * Maps a Joda date to the java.util.Date the API is expected to report: withZoneRetainFields
   * keeps the calendar fields (year, month, day, time) but reads them as UTC, so the instant
   * shifts by the default zone's offset. For example, midnight 2018-01-01 in a zone at UTC+2
   * becomes 2018-01-01T00:00Z, an instant two hours later than the original.
   */
  private static Date convertToUTCDate(DateTime dateTime) {
    // Without this step, the expected instant would be local midnight, and a comparison with an
    // API date at UTC midnight would differ by the zone offset on any machine not running in UTC.
    DateTime utc = dateTime.withZoneRetainFields(DateTimeZone.UTC);
    // getMillis gives the UTC-based epoch milliseconds that java.util.Date wraps.
    return new Date(utc.getMillis());
  }

  /**
   * Checks that the API view matches LicenseData field by field: name against owner, UUID string
   * against uuid, and each date through convertToUTCDate. It reads LicenseData.getLicense()
   * itself, so callers must have installed a license first or the first dereference fails.
   */
  private static void verifyLicense(ApiLicense apiLic) {
    // Reads the license from the static store, not from the API, so the two sides of each
    // assertion come from different paths.
    License lic = LicenseData.getLicense();
    // The license's name is reported by the API under owner.
    assertEquals(lic.getName(), apiLic.getOwner());
    // The API carries the UUID as a string, so the license's UUID is compared through its toString
    // form.
    assertEquals(lic.getUUID().toString(), apiLic.getUuid());
    // Compared without a null check, so every license passed through here must report a start
    // date.
    assertEquals(convertToUTCDate(lic.getStartDate()), apiLic.getStartDate());
    // A null expiration marks a non-expiring license, such as the version 1 license in
    // testInstallLicenseAheadOfTimeReplacingNonExpiringLicense.
    if (lic.getExpirationDate() == null) {
      // With no expiration, the API must report none either.
      assertNull(apiLic.getExpiration());
      // And no deactivation date, even though the license's own deactivation date is not read in
      // this branch.
      assertNull(apiLic.getDeactivationDate());
    } else {
      // The expiration is compared as a UTC-midnight Date, as the start is.
      assertEquals(convertToUTCDate(lic.getExpirationDate()), apiLic.getExpiration());
      // The deactivation date is compared the same way; it can differ from the expiration, as in
      // testInstallEffectiveLicense where it is 2191-3-2 against an expiration of 2091-3-2.
      assertEquals(convertToUTCDate(lic.getDeactivationDate()), apiLic.getDeactivationDate());
    }
  }
}
