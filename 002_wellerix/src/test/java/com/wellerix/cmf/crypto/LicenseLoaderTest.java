/*
 * Exercises the license loader against a set of clearsigned license texts and mocked License
 * objects, checking the LicenseData.State each input produces. Most tests pass the bytes of one
 * constant to loadLicense(InputStream) and then read getState(). Others drive loadLicense(License,
 * boolean) with Mockito stubs and move the Joda clock to probe the expiry boundaries. before()
 * builds a fresh loader for each test and resets the Joda clock, because that clock is global
 * static state which the date tests fix. The database test writes a license key and then deletes
 * it through a real entity manager factory, and the trial test uses a spy to skip the database
 * read.
 */
package com.wellerix.cmf.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CommandLineOptionsConfiguration;
import com.wellerix.server.cmf.TrialManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.persistence.EntityManagerFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class LicenseLoaderTest extends BaseTest {
  /**
   * Reference license: a signed version 1 body with a null expiration date. testValidLicense
   * expects it to load as LICENSED, and testDbLicense stores it in the database. A text block
   * whose closing delimiter sits on its own line already ends with a newline, so the appended "\n"
   * leaves two trailing newlines. supportLicense and several others end right at the END marker,
   * so both endings are exercised.
   */
  public static final String validData =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA1
          
          {
            "version"        : 1,
            "name"           : "Alex Example",
            "uuid"           : "12c8052f-d78f-4a8e-bba4-a55a2d141fcc",
            "expirationDate" : null
          }
          -----BEGIN PGP SIGNATURE-----
          Version: GnuPG v1.4.11 (GNU/Linux)
          
          iQIcBAEBAgAGBQJOaT7NAAoJEFrC2ATt5goQh8MP/2KipaInxvrdwuCxyTZDcdC9
          T6L0srbew/9ybrel3BNl5d0H05+STAe0P7oNTXCYDbTc9nHAIyCPUKPsaKJMph73
          mc7pGTI8sT7a4hoA+HeRMY9GZQNrt6zVDC1M79KIIzyXmcSvdNuSFrsaDikQC7WP
          1lWhrLCWe8dC4kH5Edpo60dDdTs6G+z/K/8zzkx2ox357DNcisBR+zQpX5pwm+OS
          oKLs237PU0ZADEBcHENYtPIzITg0YMXzl8RtJ9SnYHJCe3ZcUCGEddyhK0tS+ksy
          SeiWoXwAZvEwfKS88LvAkLBYyaBoP3qH7QYh4vE4pEO8xmGHDJ2eYNsTSJfyATgG
          MX5w43ZYThPXQ+q6LsdyGXUqXHTzPIkNTKnMlTm5X+LWaAIdfh1AhcXTagpBpAGl
          w/UX28tkjiktBuzkeJKldY1FO3dzFdJMO4rnvmw5QZ6nXbJw7vcQONpLEYG2Py6B
          SyL+0P4PNhRPFy1gOlkMztSrr/ejBYZ/Lwphd4+kYyORbid8FJq+LDyZVP5c/rbz
          r1xkVMPqXj58OolWIFKBHObHOrEMIfSIhFh+W2/bw0BSWI6HuZaXVOxhVUW0GlX8
          qQggJyqlI4FtyXksiG1fCULhAI6fm2/XFr97UgruU6n/77ldbTjngrI3UepQ6gok
          IwRNStKiDAF5IGyZknyn
          =SG//
          -----END PGP SIGNATURE-----
          """ + "\n";

  /**
   * Same JSON body as validData but with a different signature block. The signature therefore does
   * not match the signed text, and the loader is expected to report INVALID_SIGNATURE.
   */
  public static final String badSignature =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA1
          
          {
            "version"        : 1,
            "name"           : "Alex Example",
            "uuid"           : "12c8052f-d78f-4a8e-bba4-a55a2d141fcc",
            "expirationDate" : null
          }
          -----BEGIN PGP SIGNATURE-----
          Version: GnuPG v1.4.11 (GNU/Linux)

          iQIcBAEBAgAGBQJOapzLAAoJEFrC2ATt5goQgBEQAKKc2eRlBk2WqRXi06jJ48Lm
          2IpREXtJs/Rc5duQpByZ0Vn423TAX5TO4CMh0hGhebtr3/41nu9LGi1IRBGLCbeI
          AuFkmJAEsigyGPjXxU4iS8d00s54ct2XNbcHF6OZqoKfDFjTDh1pXBjMVqRmYrQG
          YHNVhOI0tPca3TXLpb1uU2zUo1MUp1K8sQ/pU8SpqzpZvVIhjCxSeGOb+dXiZ/HZ
          yI2wb1dSv5xVvgcB44xJEkVsual9zJ2qKXjUK+sgqbPOE4qgojNojMOWwAHUNkmh
          OifzoP4NXh/SwgYFJvGvpZrx9uReoCg28rGeDOSN9gyO+Hxd1o9/eQuzZR/qqnOh
          1M7cr1ooHuFi0231RiafPyFGpZLIA2guY7XexTdxbhewiw78pAuQEbxT0D/GgzF2
          zBAxYtb4PNJiUBc63xO1DewBHfB6yrGZoT62TgnOp8gbw/dasZMLclJAiPgKCTkX
          Pr0Gv4hze3kgQwsRW8u9NMXvkLpckQ7z0vfqxTto3CPKFCNuItR4pyRBGLJFr0wO
          uc/h7YpWPc0px7+o9xnx2hBR81/ZQBxlJiMOZIpImWE5wt75+NRjYUFRfS0fw+DG
          EmNSIIOVEHDYyzX3kCO3exOi4BdJ2TAnBnySkFjnly7/QZICYDf3QCLOAX1p7CgL
          lAoDhf45gaqGZxLEz708
          =dptQ
          -----END PGP SIGNATURE-----
          """ + "\n";

  /**
   * Signed body with version 0. testInvalidVersionLicense expects INVALID_VERSION rather than a
   * signature failure, so version 0 is below what the loader accepts.
   */
  private static final String wrongVersion =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA1
          
          {
            "version"        : 0,
            "name"           : "Alex Example",
            "uuid"           : "12c8052f-d78f-4a8e-bba4-a55a2d141fcc",
            "expirationDate" : null
          }
          -----BEGIN PGP SIGNATURE-----
          Version: GnuPG v1.4.11 (GNU/Linux)

          iQIcBAEBAgAGBQJObkOGAAoJEFrC2ATt5goQEZUP/2m9UyZql8LySE6rW6aRGiOE
          8k24yrwYF5OEceA4myQ2Ce5qlCZxyMjEPV2XKG4/x0O6PTJkkgLuqt5aRMt8dX+2
          hb22rJh6bOOFDxJKEbVMprdjZKo16uyZM9xgMUHc5+49RJC9KwW5YwXqbcU0gr7Z
          M2+yXRbcF1CkGvioBhhbYJgD60r5YjV+FVFpL17F5EyqW8M7vb3o2n0Rxd1S/s99
          gBy80/rKD59mt4AqWGwzdNeN2javOlfou3fOvpf50bBaeOpakw10dznYaelr1UWL
          TTz5/Lbmky7Qgp1pxrZ7mR30/ylR23mLNOUHmNDGQR+RQ4yy8PCRlGWnAJxJtijg
          MlR0s+hx9HVGH0FBEKOpRP4qjJ7nPjArsyIzuA40e4/3BeUEAqCpQRF6heklnXCB
          4iEFTV74Y3mlDMj1XC+hO/S1mWpqFi+zj02xJM5O2VoSTpiwaVyOheRt9CAHeu3L
          k9fSy08dPCD4Q5doXs4VG0Ry5IMVWNrXrh4yOUaynNfwnCLh8zIqjhfC8lr4ecTx
          wsD+svuaZJLxPOlR+cOpbrnCIj/ul1sZEIG+Jni8tGSnitkEp9lyf7XZevA05RZL
          m+kibWY5TYUW6YyzYGYUe+BEQqnmVwDnGadzW287aJoWAPCE7bux1jgA3fH/3KX4
          sbi8JTye2Lgou29TEYUY
          =G/6b
          -----END PGP SIGNATURE-----
          """ + "\n";

  /**
   * Version 2 body that carries an extra newField. testValidNewVersionLicense expects LICENSED, so
   * a higher version and an unrecognised key are both accepted.
   */
  private static final String newVersion =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA1
          
          {
            "version"        : 2,
            "name"           : "Alex Example",
            "uuid"           : "12c8052f-d78f-4a8e-bba4-a55a2d141fcc",
            "expirationDate" : null,
            "newField"       : "foobarlicious!"
          }
          -----BEGIN PGP SIGNATURE-----
          Version: GnuPG v1.4.11 (GNU/Linux)
          
          iQIcBAEBAgAGBQJObkPOAAoJEFrC2ATt5goQFFoP/1Y2XNxU5ODcyyrl/8ODz/1W
          2jbprQMqz8ouAm41hXNoB7lR+h+M9d/gOm6ortvdUfEH5aKwVW9C0PV9dByqmJM3
          NuF7yiiAW7T1uiqWNpNccN4il5IVAu7FbX/4uuw59TYRvsGY2VyIN1D9W7Le8CFg
          iViEQhEIxDRMn9w0vnFkmeqgTiGcKk7KYQex62v3P72kfsBDaQ/ybVCmfM8zOxKE
          XnwWe/rNOaLc83O0ZIHfiifMybse79LIhqQ38faEg1w1xzeqQG6iTEdo9eEA240I
          8qSt96Cia7wP2EtR4Tqtfo4tHLUa3Eqy4ywT7VnLq5K3Ede5n/oD0s6byM9DPISN
          dw1qEXjCeOvL4Ld29U75XmljRwbqn3rwuRLIwGTE53fTekhV/1h1laB0FKt5sC9+
          TEZy4NbhTX+Je/mfpKN2oT67lFn4VlIzXgxO5dMgKloZRePI8WosgypJOkfyirzt
          hH/tT/LDvgoLC+//bvcnzpxFtczbqknZOkD4Uv1cesQWzE9UoUTFCbW/PYplSVil
          SSuSJCivQmvc5VNn9reQor9XE+VYMGXGJ1bt0uuCEMPEoEvJWb6mtfBUgQlAlQkA
          //tM+2oypFVwPpHnIEPowI0bsY9SLZQn2kcZOUVmq/+J/LQgjPolhx723gxZmuwf
          KLiK3daOHynJ5vm9fDdk
          =TSVK
          -----END PGP SIGNATURE-----
          """ + "\n";

  /**
   * Body with only version and foo, plus a trailing comma before the closing brace, which is not
   * valid JSON. Its signature block is the same as badSignature's. testBadJsonLicense expects
   * ERROR_LICENSE, which is distinct from the ERROR_DATA that empty input produces.
   */
  private static final String badJson =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA1
          
          {
            "version" : 1,
            "foo"     : "bar",
          }
          -----BEGIN PGP SIGNATURE-----
          Version: GnuPG v1.4.11 (GNU/Linux)

          iQIcBAEBAgAGBQJOapzLAAoJEFrC2ATt5goQgBEQAKKc2eRlBk2WqRXi06jJ48Lm
          2IpREXtJs/Rc5duQpByZ0Vn423TAX5TO4CMh0hGhebtr3/41nu9LGi1IRBGLCbeI
          AuFkmJAEsigyGPjXxU4iS8d00s54ct2XNbcHF6OZqoKfDFjTDh1pXBjMVqRmYrQG
          YHNVhOI0tPca3TXLpb1uU2zUo1MUp1K8sQ/pU8SpqzpZvVIhjCxSeGOb+dXiZ/HZ
          yI2wb1dSv5xVvgcB44xJEkVsual9zJ2qKXjUK+sgqbPOE4qgojNojMOWwAHUNkmh
          OifzoP4NXh/SwgYFJvGvpZrx9uReoCg28rGeDOSN9gyO+Hxd1o9/eQuzZR/qqnOh
          1M7cr1ooHuFi0231RiafPyFGpZLIA2guY7XexTdxbhewiw78pAuQEbxT0D/GgzF2
          zBAxYtb4PNJiUBc63xO1DewBHfB6yrGZoT62TgnOp8gbw/dasZMLclJAiPgKCTkX
          Pr0Gv4hze3kgQwsRW8u9NMXvkLpckQ7z0vfqxTto3CPKFCNuItR4pyRBGLJFr0wO
          uc/h7YpWPc0px7+o9xnx2hBR81/ZQBxlJiMOZIpImWE5wt75+NRjYUFRfS0fw+DG
          EmNSIIOVEHDYyzX3kCO3exOi4BdJ2TAnBnySkFjnly7/QZICYDf3QCLOAX1p7CgL
          lAoDhf45gaqGZxLEz708
          =dptQ
          -----END PGP SIGNATURE-----
          """ + "\n";

  /**
   * A text block strips trailing spaces from every line, so the \s escapes keep a space after each
   * comma; without them the text would differ from the bytes that were signed. The keys appear in
   * a different order from validData and there is no trailing newline. testSupportLicense and
   * testRemoveLicense expect it to load as LICENSED.
   */
  private static final String supportLicense =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA1
          
          {
              "expirationDate": null,\s
              "name": "Test Customer",\s
              "uuid": "b2b8e2e6-0b0a-11e1-b63e-b8ac6f8061c1",\s
              "version": 1
          }
          -----BEGIN PGP SIGNATURE-----
          Version: GnuPG v1.4.5 (GNU/Linux)
          
          iQIVAwUBTrrXNSXwRXLmH8tlAQKVZhAApjsx8LiKU7loWXsuXwf0MlYhnc+QWivw
          akxqUm2+zqDmoIMRm7NVEhrLDogI9QpdqJi95CSKoyOIWAI3Kt3EV3wMsYuHnOux
          iGBPKiIr5jzMk0F2prG2Ls7YetK9hiedfdZ32ejV63asZiNMfCKCdtw79Hn23jHy
          zDZJz/Jq0Hu6YKNg9JNbEdyOxXvvCxR+S6abhlimXw/+uIv8kVUsLxGDe+Ir6vvN
          y7HRbq+TdIUjntqnquxD07bftL6yqBVLw0upFzQp7CMUGb6CM5A8DyFeTVzd92cS
          y9UqhfbVgDy3E2Dt0M1LMFaR7W6Bjxzns+OWuNjQ5GbnTdymtHfBSvmlxJut18FD
          +Lva3yP32qIyU5/ZjLGFgvUt7NmObPUE9dofMRYRs2wlAltQKXGl4wkS6okGy7SO
          1hkh0ejV8rIL2HX1lYRoxrv9hMm3xnq9OtVaKQ5DxAf8QLVHyCd7YDE0nWQxu+t5
          NiNtx8V6hXzpFiwImAvtbft/KLXR1xlOKXAuOr/gMXOT42MJQ5w7Wi99nIEtmipN
          oM974j18VYujxdjR/5eEXcOAO6AjZMyz4PHTHKEOzv+p9bSxqeqBy6v4EEBTwCNi
          SECVZUTaQfwuIONwYw6Wl3J6r97iQSwtd/H/uOSOXAkd8sze5BZja5HXSsxIkzsD
          ZCIKxdPeYZY=
          =hCe8
          -----END PGP SIGNATURE-----""";

  /**
   * Support-style license with a much shorter signature block than supportLicense.
   * testOldSupportLicense expects it to load as LICENSED as well.
   */
  private static final String oldSupportLicense =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA1
          
          {
              "expirationDate": null,\s
              "name": "Test User",\s
              "uuid": "d2037b0e-fe6f-11e0-9dab-b8ac6f8061c1",\s
              "version": 1
          }
          -----BEGIN PGP SIGNATURE-----
          Version: GnuPG v1.4.5 (GNU/Linux)
          
          iQCVAwUBTqWxaPLZ8LCLzgVJAQLMLAP+IjfftSBJDyDoltURBtxjOmLeGZr4rmCk
          LvBnz/nw3ryX2dAl8ZYClSJZLF99sfd6CZ6t+/fGJJAZGFvyBUqvyTD9egy4G7aS
          2OFyFvWWmapC0Z9oLTm2fhJjoiOsFczxR5aPK1RBU25BFLwVXmiDg5rLK5Pe1OcE
          kKtt2d3F1V4=
          =quRu
          -----END PGP SIGNATURE-----""";

  /**
   * Version 1 body with two extra keys, one of them null. testUnknownFields expects LICENSED, so
   * unrecognised keys must not make parsing fail.
   */
  private static final String unknownFields =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA1
          
          {
            "version"        : 1,
            "name"           : "Unknown Fields",
            "uuid"           : "538c1380-0fb8-42f0-b8ee-0f2b458764d9",
            "expirationDate" : null,
            "unknownField1"  : "some value",
            "unknownField2"  : null
          }
          -----BEGIN PGP SIGNATURE-----
          Version: GnuPG v1.4.11 (GNU/Linux)
          
          iQIcBAEBAgAGBQJPoszmAAoJEFrC2ATt5goQsl4P/0Dqz+WFasUqi0QC1Z68TM3z
          TiYRCKUAr51v0OCZR9/pj/A4AxVmPmRvArTMDZlkfpSw9EsEnlIQWZbujwXY/stR
          WqiWE+VZ45howM7OSihgoMOOUzUPnIaPAJpEOKOxvJj+yMD0MWOo3aQjHXItVnF4
          5/OkQwBZQ+aUD98XuxdCcxuqdaShZdJBthsruACufxmm/P67iUT81hTUd8pO8Rru
          pVrwCWoMKHvUFVrwtQTkRknFGeX9BA4/p950QpTH7QNTSPtTNMzC5f+XkyeeiHwZ
          cCLPaxCnyV9oq96gX5qLU6rfYeEYSykf3+OwJlaDs0nQEbenlLFWzyi4ZMiOAiJU
          cIRgJkmQ3G7RKnfPk710ZYHzKz0iYyXyMfHd6LBU4Pdpqg6eG+r8uROSN+5o20Qo
          +efzza7qxFD6KBvaMt7zMRvHZoC3mJQW4+peBz15ibbgdZMqNK9zttOL9L8PR2jF
          NRYeFirT0LPkJ3Yya6x97q48hPzGtZKwz+Atcktf2KUgKEQvsaT/ojpEWbjngUR2
          XQD4Z+r2AxQwMY174oxGNMVX6RzY/9VH0feQ558ZdzGJf07SaUpM4LIChr/DOoor
          RowZXZ0+hY/a4BSYLvLJ3adDl03+dLsidNLCZClpoD8K8GkBpw0biyrKe7QxJ2mX
          DiV7/psWtsZ4grO0dlTY
          =T0DC
          -----END PGP SIGNATURE-----""";

  /**
   * Lists two features. testFeatures expects getFeatures() to hold exactly two entries and
   * hasFeature(LDAP) to be false. testReadLicense uses this license as the one the loader holds.
   */
  private static final String featuredLicense =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA1
          
          {
            "version"        : 1,
            "name"           : "Feature Test",
            "uuid"           : "65fc8b6c-5190-4501-a322-2f50cf7f64f3",
            "expirationDate" : null,
            "features"       : [ "GOVERNOR", "CMON" ]
          }
          -----BEGIN PGP SIGNATURE-----
          Version: GnuPG v1.4.11 (GNU/Linux)

          iQIcBAEBAgAGBQJPoCb/AAoJEFrC2ATt5goQINMP/iFjxKYEyw6HlUbo7mQbMUtS
          tMvG3EpaXM8BE7Mbjwdmyf5lGyL2Y2IS/mAQvknXb4qe1IaLCgMi5LbT/RLzGUp9
          hn7/7YUbbXQ1huZsU21YlRXltEbnmKTY0mrxFJ0Xct/dhtHhOgmN/xowbD7RgYBf
          qS54XZ8XNQt4NI0SVHy0USGapgWwW58AB+8pUk2D8JtL7ijFCA/CMIZBwpHz/otP
          SXi43iUrbyVxsQsaV/HT2dudfaNsvJwRqlBwKvAr41ak5pmtsJgYmY3HLl2TMCWL
          4I9jnCmmIQPkmqDSBiOVEB4uA3zayye9gpOaYdLOJws5JIIuUh6wbGDRH2z8V98L
          0kB1Nd7tI4bA/MwlX7XgWVFnDdJc4NunN63MEh25RpTH4e2zhLcWn0KBWkXQCeru
          ey+EMyN5ct56pUOk/9XT0pwCRL83DSiJ6WxKtBcq4h1Xqu4pMyVrL2fx714HFEuY
          jIoKtE2gc45OALngW1mIQ6P8yYGs6M9/WhQO8pALWlSG7M+Du6xCe1lv7/2i22ok
          WOekX9410w4PW1k/RYmt0lLACoWBqF/c/vxvsXOkTcPMW7uSp/rlOpidNI+wjIbU
          LD7I3x8CKU3hOtd6fie60KOkF0UL/rHYXDkIqe7JcpAklINqexqvRjpP4BRmgi1g
          UhlE7hBqpD9gQX+crgUL
          =LNEZ
          -----END PGP SIGNATURE-----""";

  /**
   * Its signature block is identical to featuredLicense's, but the features array gains a third
   * entry, so the signed text has changed. testInvalidFeatures expects INVALID_SIGNATURE: the
   * added name causes rejection rather than being silently dropped.
   */
  private static final String invalidFeaturedLicense =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA1
          
          {
            "version"        : 1,
            "name"           : "Feature Test",
            "uuid"           : "65fc8b6c-5190-4501-a322-2f50cf7f64f3",
            "expirationDate" : null,
            "features"       : [ "GOVERNOR", "CMON", "INVALID" ]
          }
          -----BEGIN PGP SIGNATURE-----
          Version: GnuPG v1.4.11 (GNU/Linux)

          iQIcBAEBAgAGBQJPoCb/AAoJEFrC2ATt5goQINMP/iFjxKYEyw6HlUbo7mQbMUtS
          tMvG3EpaXM8BE7Mbjwdmyf5lGyL2Y2IS/mAQvknXb4qe1IaLCgMi5LbT/RLzGUp9
          hn7/7YUbbXQ1huZsU21YlRXltEbnmKTY0mrxFJ0Xct/dhtHhOgmN/xowbD7RgYBf
          qS54XZ8XNQt4NI0SVHy0USGapgWwW58AB+8pUk2D8JtL7ijFCA/CMIZBwpHz/otP
          SXi43iUrbyVxsQsaV/HT2dudfaNsvJwRqlBwKvAr41ak5pmtsJgYmY3HLl2TMCWL
          4I9jnCmmIQPkmqDSBiOVEB4uA3zayye9gpOaYdLOJws5JIIuUh6wbGDRH2z8V98L
          0kB1Nd7tI4bA/MwlX7XgWVFnDdJc4NunN63MEh25RpTH4e2zhLcWn0KBWkXQCeru
          ey+EMyN5ct56pUOk/9XT0pwCRL83DSiJ6WxKtBcq4h1Xqu4pMyVrL2fx714HFEuY
          jIoKtE2gc45OALngW1mIQ6P8yYGs6M9/WhQO8pALWlSG7M+Du6xCe1lv7/2i22ok
          WOekX9410w4PW1k/RYmt0lLACoWBqF/c/vxvsXOkTcPMW7uSp/rlOpidNI+wjIbU
          LD7I3x8CKU3hOtd6fie60KOkF0UL/rHYXDkIqe7JcpAklINqexqvRjpP4BRmgi1g
          UhlE7hBqpD9gQX+crgUL
          =LNEZ
          -----END PGP SIGNATURE-----""";

  /**
   * The \s\s escapes keep two trailing spaces after the features array in the signed text.
   * testCDH3U4XFeatures expects exactly one feature, CDH3U4X, with NAVIGATOR and LDAP absent.
   */
  private static final String cdh3u4xLicense =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA1
          
          {
            "version"        : 1,
            "name"           : "Alex Example",
            "uuid"           : "12c8052f-d78f-4a8e-bba4-a55a2d141fcc",
            "expirationDate" : null,
            "features"       : [ "CDH3U4X" ]\s\s
          }
          -----BEGIN PGP SIGNATURE-----
          Version: GnuPG v1.4.11 (GNU/Linux)
          
          iQIcBAEBAgAGBQJQ6xJlAAoJEFrC2ATt5goQmrcP/27xjWuT9x9RfCrxY2MphfaR
          2X+xDRFMHN3H9ET90nCHhMlLEqugvPSTMwwqUS9FRUt/f9bp+CeQBiezfwW7wR2N
          cmZw9T8E/BMLLqD78RPbDa6sS+DZNgwRqleSSoTV8gqJy1bpV/F1b4adOVjiFgLQ
          eXCs0jHUbWpjFFIWQZ82BGM6wur7JIUiYxUuyZANvkGMWOKK0mK/qvVNlsegFrY7
          gVEWTtG6xuOxhKM8xlpqx+MGfFV883T+s3ks9WbJJ/kgL5nEdo+ieQqXdHF0jfik
          vnhJ8KV/iuqDFDnqYalxYGCBaKsY3y5OyrmDLOSDIS5h9fAmA/ARNKWlTnmKdp8a
          357rfJ6fv0Sabba+cyObWazFEBnAJeDCdkIoirgCv3ldc4O4kNVhfPME0L4Hblum
          bJWL1nPhF+8O0YbN5gf4wy11njJO47RQ7lWiawnM8yPDSQRUASkHFhKdKFcq/GTI
          AgDB1NKqKc873I76YUDQAhGyMCrJDNLZWj6yFaZ0bCdaGLX2lRMXq3p75DjlpGHF
          qt+wPT2JOt8t4ygG9f1O5nkS2HuhyxH3jld4huTdGvzL36VJmUrvP9pCLLrcYAun
          JLvxS7QY4nG2Rcq32f5/bn9winCG5A47FiohmKsmBtU1tnNTA2XhzZVe7cDnhzT4
          +uR2ddpiC+JdXT+vVmQQ
          =sPvv
          -----END PGP SIGNATURE-----
          """;

  /**
   * expirationDate is 0 rather than null or a date array. Both testDisabledLicense and
   * LicenseLoaderHelper.checkValidity are expected to report DISABLED for it, not EXPIRED. Unlike
   * the other texts, a blank line separates the closing brace from the signature header.
   */
  private static final String disabledLicense =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA1
          
          {
            "version"        : 1,
            "name"           : "Alex Example",
            "uuid"           : "12c8052f-d78f-4a8e-bba4-a55a2d141fcc",
            "expirationDate" : 0
          }
          
          -----BEGIN PGP SIGNATURE-----
          Version: GnuPG v1.4.11 (GNU/Linux)

          iQIcBAEBAgAGBQJPzoTbAAoJEFrC2ATt5goQ38wP/0Pvux2eTRSrDFDSfgA64w+V
          B4TgMjBGyXdbVRoDWtg+V/n441Wi264LwsdY/DFk4LdaKYr+LxDt71QMg2nnsj+x
          Z2yM6s8CiL5MOR6LxhWizowSSxrYgFc+w8vUy64XKGxZxptANp2DU+nzzoTxg4dK
          BJoGFa71vBjAM+9iRji4s3Cbwn5mc9OeDHCTpFaKZ1L0lbBedg3d9kwqm9//JCXP
          E2HXL5CpWz9zr8yy+dBDwVInWfJrl7/cWIl+eUSX0F2rTj33Pt3kxmLYlp8mmV4/
          NyPlzMzYdeM0TI7C6+wTbHdnDTPL3UuHcvN3r/jdbzIHXZ+rdDD6+h1PmRhly4ey
          1Mfobp8lGY0QVn3/cRz7/9zdQfmsA3VXmWbnlrCcMQhSmvrGA7o/aHugAHuYGoXD
          tTrEqe6E0sRHbRCU8Sgyc74cRV/qFT2tWMnpNUQ2Cy+r+mRr7ge2ldxRpKc7/8H+
          aLA7L2D+67NSzm58n25wFugGxxjxBNZ1xc5Tg+DfY018czsFROfqMsCPolLW1wx6
          TnAPLjXYlOC0DpleBmCtnjTtVFlSmgJN7lNdd/nnRt3E2zB6ohwwpyOPO1t/Jtsg
          p/TyAjMrvJ8nJLq5w9iBJkFbORjXYkiKBp7x2xLN+JVBH+cvg/8mmi6pxiFnyg1U
          rmdvjW6eYbp/haUp5VjQ
          =7fEd
          -----END PGP SIGNATURE-----""";

  /**
   * Version 2 license signed with SHA256. It gives expiration, deactivation and start as [year,
   * month, day] arrays, ordered start < expiration < deactivation. testV2License expects LICENSED
   * under the real clock, so both end dates must still lie after the current time.
   */
  public static final String validV2License =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA256
          
          {
            "version"        : 2,
            "name"           : "foobar",
            "uuid"           : "12c8052f-d78f-4a8e-bba4-a55a2d141fc8",
            "expirationDate" : [2091,3,2],
            "deactivationDate" : [2191,3,2],
            "startDate" : [1981,3,2]
          }
          -----BEGIN PGP SIGNATURE-----
          Version: BCPG v1.51
          
          iQJpBAABCABTBQJcN8lSTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg
          a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ
          WsLYBO3mChAyfQ/9EB/5F0Jg1jo6xphjTM2TCSRuX1fXFYdeBrgDdr0aaUhQWTZw
          CtPJ4JPU7XYOzeVOo+t053/MS+lkyxva72ICB/KF9/2OJlcpucZ2zy15ImcnXXtc
          v/MNS0VMD18HslohHqxBKg1CKe0GaV7oMNELMOS/06cU8fCMZgxCjq8U8Nln0+fc
          2q5PpI3ed0xvnhiTY3heEBBEmoXlYpUillJXFGkM9lCiMPM2QkZBQn9+ng+wFyJp
          mcsjqbO6bNJHXEsMtKpBn0D6yzqOqrYt3jnu+2up7i5cJ6F+jTon9c43a6u2QywN
          nzMmEkbx0pjt5Uwqx0TjejTXwneZuJ8puH5IH213b7fAJxqGGp9M+kgsPLhkZV1U
          l3HxPpif25ejXiFOZihoa326vfSVrG4aETEz6u7RBzoZYRFbj8eSC5sHHt0mT/qF
          RLryoxoBqD2eIuvTI4q5xM2DDlNeoj+MZSOmODvG8QC5fNnumNTgqncHi0cTlfmV
          NR+iTtnyRf+/6XJaJaXPSbPsUdWuKTzMHZKbL1xiKqn8NgaasQc3V9NMdS7Ic9wW
          iT8US3l22waksvTa2z9w298D2q0yIW2ePxr0bYCiyBNzHe7gvxkfdgfx8eRIg243
          BGejxjmdQ6lLnoPs7dAOwiAL2H9lkj+47PMQz9yT0jCw7dV/gCYIE3Vb8Jc=
          =CHHz
          -----END PGP SIGNATURE-----
          """;

  /**
   * Same fields as validV2License, except that the expiration date has passed while the
   * deactivation date has not. testExpiredV2License expects EXPIRED, so passing the expiration
   * date alone is enough to reach that state.
   */
  public static final String expiredV2License =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA256
          
          {
            "version"        : 2,
            "name"           : "foobar",
            "uuid"           : "12c8052f-d78f-4a8e-bba4-a55a2d141fc8",
            "expirationDate" : [1991,3,2],
            "deactivationDate" : [2991,3,2],
            "startDate" : [1981,3,2]
          }
          -----BEGIN PGP SIGNATURE-----
          Version: BCPG v1.51

          iQJpBAABCABTBQJcN8kMTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg
          a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ
          WsLYBO3mChDkJw/+NAUHy1b1mTddiJSsXxrHKU0OZMLoEK1nQhOXONMTOLiQi/Ze
          4ppiDG4XdrToKvzKOIiN9bxQiPD2zxUXCX1Uty6ENtj4WAjbd5ivFhpWznrXS5Xo
          w3GvkoGs/mmV85XEWptKmBjhMf6YlJLDKOhnPCGlQm+/jjXEciNFViQVmMqqZue2
          8kB0UTBvdRh5iYpDNxL+I7IzgdH0i6Uzf7WxiCv+tdceRVuMSdgFlNjRoZDP83BS
          CAD+9UIkMm8EknkMZWaLszUFTpcS3+10TDTaz14swlMLSOxd6Avu1Uk/bSZpgg3h
          dQlXVnzQyysKQ5RPUUC4X0HhxafKgfyTW+0tZDIasfcFg63rLEijU3SVPAVxAeNy
          ltUHVTcOrcwhNQBe53IabKYOmCwdgUirh+Z5tkVcJmJnvRr2hL+wcZ6MJ+JRlzbV
          QxsIH0fI59zsxV/QUKpeYjNkNKfD7PpT4w4O1McliVX3eL2DRVGo2heJ1+Fbq21d
          PM/y2ZmIFL/cn0kafOBU0uG3INZu0MKmdOuHsGGCSeTbzT/N+3ZZvGtD02qorqWQ
          zPmh+nrQd+s2A54ldnlKHoKh2Sff+lPiMXY5BzIrUoupXXhh88U7ETlhO4GOoyEE
          lojdfUnDiToApvmJg2sHiZFB0CWn34tzMni1xEUXb4OB5KvzQj9CUzkuw9E=
          =0wM1
          -----END PGP SIGNATURE-----
          """;

  /**
   * Both the expiration and deactivation dates have passed. testHardExpiredV2License still expects
   * EXPIRED, so these tests assert no separate state for passing the deactivation date.
   */
  private static final String hardExpiredV2License =
      """
          -----BEGIN PGP SIGNED MESSAGE-----
          Hash: SHA256
          
          {
            "version"        : 2,
            "name"           : "foobar",
            "uuid"           : "12c8052f-d78f-4a8e-bba4-a55a2d141fc8",
            "expirationDate" : [1991,3,2],
            "deactivationDate" : [2000,3,2],
            "startDate" : [1981,3,2]
          }
          -----BEGIN PGP SIGNATURE-----
          Version: BCPG v1.51
          
          iQJpBAABCABTBQJcN8i7TBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg
          a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ
          WsLYBO3mChBwYw//Xvp5rciKJXDjVERYQD+KxGCELWOHE/cZXYv1miiKbNcmuJNe
          wnOyRI48xGpuZGNQfn5EazTs7PwSIFvYSkbQ7tI5JZ7JZADxRK1FIFEg9MzphzZr
          HyErQX2im9ugp3Y5m9jyxA47HlOhZMGo3TK02NoUjhkim3J4eerq0WFClygw9MUi
          kRjRkIiTUU7HWgBdmUwQQRTrL0iiwmbydYEeuzgnIzbtpGXyEC4foxMHy2mNXTr1
          S2OdWiPczmdENAXRaHQy12pB0Q0o1pbqHMWpJAMPZLdg9X8nsl7CQCg3FmM8b1zv
          GXCGWIn9g1Uf+NeVRJCZmC87RFAkdnQYxdmU6LZlPueNbMY0BZ2KWL2mepUE1EcE
          KZgrVdZyMM2C76KBURNwKLu9okeT8ooiknzOyJ3S7/GiLQmB4PnPqR6ZsN5Urzil
          mdSe570Zhd25owVHQKb2W1PbIog6wXBkU71QrgEfwkR745WZI0f3ZFVyENBwlTKi
          qa3wTWRSOkSA4TltPX1hKgWW5ZZcDYI2xWF2sXH3YI8K52PazNdjCqeYCR/x5PmS
          gCbslgC0yn0502FPnLqVZm7gDCwFfL7DVOK8MsBTlfclFUdljjMFYhkrVwWuZNCM
          zKIcPElTtjITLchPSocYLcMWTozHd8XCsQVewZBdbf/bAwUOZqnVXpnGFws=
          =pob4
          -----END PGP SIGNATURE-----""";

  /**
   * Never stubbed; it is only handed to the loader constructors.
   */
  @Mock
  private CommandLineOptionsConfiguration cc;
  /**
   * Mock factory for tests that must not touch the database. testDbLicense shadows it with the
   * real BaseTest.emf through a local variable.
   */
  @Mock
  private EntityManagerFactory emf;
  /**
   * Left unstubbed, isOn() returns Mockito's default of false. Only
   * testLoadInstalledLicensesConsiderTrial stubs it, to switch trial on and off.
   */
  @Mock
  private TrialManager trialMgr;

  /**
   * Rebuilt by before() for every test. Some tests replace it with a loader built another way or
   * with a spy.
   */
  private LicenseLoaderImpl loader;

  /**
   * Runs before every test, so each test starts with a new loader that holds no license.
   */
  @Before
  public void before() {
    loader = new LicenseLoaderImpl(cc, emf, trialMgr, false);
    // An offset of zero puts Joda's global clock back on system time. Without this reset, a fixed
    // clock set by testLicenseHardExpiration or testLicenseIsValidOnDeactivationDate would leak
    // into later tests and change which licenses count as expired.
    DateTimeUtils.setCurrentMillisOffset(0);
  }

  /**
   * This test makes sure that loading no license results in an UNLICENSED state.
   */
  @Test
  public void testNoLicense() {
    // A null stream means no license at all, and the loader must end up UNLICENSED. The cast
    // selects the InputStream overload of loadLicense for the null literal.
    loader.loadLicense((InputStream) null);
    assertEquals(LicenseData.State.UNLICENSED, loader.getState());
  }

  /**
   * This test makes sure that loading a valid license results in a LICENSED state.
   */
  @Test
  public void testValidLicense() {
    // getBytes() uses the platform default charset; every license text here is ASCII, so the bytes
    // are the same under common defaults.
    loader.loadLicense(new ByteArrayInputStream(
        LicenseLoaderTest.validData.getBytes()));
    assertEquals(LicenseData.State.LICENSED, loader.getState());
  }

  /**
   * This test makes sure that loading a valid support license
   * results in a LICENSED state.
   */
  @Test
  public void testSupportLicense() {
    // Unlike validData, this text has no trailing newline and uses a different key order, yet it
    // is still expected to load.
    loader.loadLicense(new ByteArrayInputStream(supportLicense.getBytes()));
    assertEquals(LicenseData.State.LICENSED, loader.getState());
  }

  /**
   * This test makes sure that loading a valid old support license
   * results in a LICENSED state.
   */
  @Test
  public void testOldSupportLicense() {
    // The much shorter signature block must be accepted just like supportLicense's.
    loader.loadLicense(new ByteArrayInputStream(oldSupportLicense.getBytes()));
    assertEquals(LicenseData.State.LICENSED, loader.getState());
  }

  /**
   * This test makes sure that loading an expired license results in an EXPIRED state.
   */
  @Test
  public void testExpiredLicense() {
    // Version 1 body whose [year, month, day] expiration date is long past, so EXPIRED is
    // expected. This text names SHA512 as its hash, while the others use SHA1 or SHA256.
    loader.loadLicense(new ByteArrayInputStream(
        """
            -----BEGIN PGP SIGNED MESSAGE-----
            Hash: SHA512
            
            {
              "version"        : 1,
              "name"           : "foobar",
              "uuid"           : "12c8052f-d78f-4a8e-bba4-a55a2d141fc8",
              "expirationDate" : [1981,3,2]
            }
            -----BEGIN PGP SIGNATURE-----
            Version: BCPG v1.46
            
            iQJpBAEBCgBTBQJOZ84vTBxDbG91ZGVyYSBVbml0IFRlc3RzIChUaGlzIGlzIGEg
            a2V5IGZvciB0ZXN0aW5nIHB1cnBvc2VzKSA8ZW5nQGNsb3VkZXJhLmNvbT4ACgkQ
            WsLYBO3mChBgSRAAqzXy1DN/oxeSf/bhblPduLXq3uIFmAO2VSvBaigrwkJXX9JK
            6tw6QZNcMpqBBf0p8AhQ6zLkZuUqoMYLWKdLLOtOyMwFv/npahifDvS/CIfpKR2A
            jYvq7XZLSI01lhkxRhIzf92tHS83utPAN/f13op7zjhPS4TVMeyvGsZ7bZB+k2Yn
            zBRD2zuJoJvZlVVXGPqmZyOb7CxpJzUKZG+Q8r3xm5hTnbep3qnOdWQfCeEiZ079
            sa1YwDEH7DTnzjsVENo7Qjtymbeds8doAZ8zJK0NQPQzfs9PQlFcpPPJVM4ChJRe
            Jn2gSv5HLetjsaEt6shUAf8HNyJ78f9x73/NNsHvjxmf8pvqadOCyK6y//sn3XdB
            CxAkQ9E1vwAAHkWFuV1eCGoLO93CEOBvl035adwp2ePVZ8Fmt6JtJJE6pfuP9XaU
            nVfmVbDUb7wVpoRpWjS+rOOVqnrC+Hg7aA+EGZgl9bnHXPKWGBYniMlsTNdbLz7E
            d1NIXn+1wKP/nvXUNFk1A3hI0MTa8zu3cte1+V7wRAz0qDzAEvY/k+EyxiGTItV6
            E02L8fQZOvexhoh9Y/+4oT6c7PNdb6u8KDg3DvLwJZaN6YmhSI1irPUAz211gJGO
            k1UGvaH/I1RLF6aMG7LqOMocqZTj30+lnsNOtSH9DSYuZU2u2DPDf427C8c=
            =/aH9
            -----END PGP SIGNATURE-----
            """.getBytes()));
    assertEquals(LicenseData.State.EXPIRED, loader.getState());
  }

  /**
   * Expects the version 2 license, whose end dates both lie ahead, to load as LICENSED.
   */
  @Test
  public void testV2License() {
    loader.loadLicense(new ByteArrayInputStream(validV2License.getBytes()));
    assertEquals(LicenseData.State.LICENSED, loader.getState());
  }

  @Test
  public void testExpiredV2License() {
    // Past expiration with a future deactivation date is expected to give EXPIRED, not LICENSED.
    loader.loadLicense(new ByteArrayInputStream(expiredV2License.getBytes()));
    assertEquals(LicenseData.State.EXPIRED, loader.getState());
  }

  @Test
  public void testHardExpiredV2License() {
    // With the deactivation date also past, the expected state is still EXPIRED.
    loader.loadLicense(new ByteArrayInputStream(hardExpiredV2License.getBytes()));
    assertEquals(LicenseData.State.EXPIRED, loader.getState());
  }

  /**
   * This test makes sure that loading a disabled license results in a DISABLED state.
   */
  @Test
  public void testDisabledLicense() {
    loader.loadLicense(
        new ByteArrayInputStream(LicenseLoaderTest.disabledLicense.getBytes()));
    // The zero expirationDate is expected to give DISABLED, distinct from the EXPIRED state that a
    // past date gives.
    assertEquals(LicenseData.State.DISABLED, loader.getState());
  }

  /**
   * This test makes sure that loading a license with an invalid signature results in
   * an INVALID_SIGNATURE state.
   */
  @Test
  public void testInvalidSignatureLicense() {
    loader.loadLicense(new ByteArrayInputStream(
        LicenseLoaderTest.badSignature.getBytes()));
    // The mismatched signature block must give INVALID_SIGNATURE even though the JSON body itself
    // is well formed.
    assertEquals(LicenseData.State.INVALID_SIGNATURE, loader.getState());
  }

  /**
   * This test makes sure that loading a license with an invalid version results in
   * an INVALID_VERSION state.
   */
  @Test
  public void testInvalidVersionLicense() {
    loader.loadLicense(new ByteArrayInputStream(
        LicenseLoaderTest.wrongVersion.getBytes()));
    // Version 0 must be rejected with INVALID_VERSION.
    assertEquals(LicenseData.State.INVALID_VERSION, loader.getState());
  }

  /**
   * This test makes sure that loading a license with a newer version results in
   * a LICENSED state.
   */
  @Test
  public void testValidNewVersionLicense() {
    loader.loadLicense(new ByteArrayInputStream(
        LicenseLoaderTest.newVersion.getBytes()));
    // A version above 1 with an extra field must still count as LICENSED.
    assertEquals(LicenseData.State.LICENSED, loader.getState());
  }

  /**
   * This test makes sure that loading a licence with invalid JSON results in an
   * ERROR_LICENSE state.
   */
  @Test
  public void testBadJsonLicense() {
    loader.loadLicense(new ByteArrayInputStream(
        LicenseLoaderTest.badJson.getBytes()));
    // Malformed JSON must give ERROR_LICENSE, not ERROR_DATA or INVALID_SIGNATURE.
    assertEquals(LicenseData.State.ERROR_LICENSE, loader.getState());
  }

  /**
   * This test makes sure that loading an empty licence results in an ERROR_DATA state.
   */
  @Test
  public void testNullLicense() {
    // Empty input differs from a null stream: null gives UNLICENSED, while zero bytes are expected
    // to give ERROR_DATA.
    loader.loadLicense(new ByteArrayInputStream(
        "".getBytes()));
    assertEquals(LicenseData.State.ERROR_DATA, loader.getState());
  }

  /**
   * This test makes sure that a license stored in the database is loaded.
   */
  @Test
  public void testDbLicense() {
    // This local emf shadows the mock field, so the loaders in this test read through BaseTest's
    // real database factory.
    EntityManagerFactory emf = BaseTest.emf;
    // Uses the three-argument constructor, unlike before(). With no key stored yet, loading from
    // the database must leave the state UNLICENSED. A key left behind by another test would make
    // this first assertion fail.
    loader = new LicenseLoaderImpl(cc, emf, trialMgr);
    loader.loadLicenseFromDB();
    assertEquals(LicenseData.State.UNLICENSED, loader.getState());

    // Writes the license in one transaction on a new CmfEntityManager: begin, start the config
    // work, set LICENSE_KEY, then commit. A RuntimeException triggers a rollback and is rethrown,
    // so the test fails with the original cause, and close runs on every path.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      om.beginConfigWork(em, "Setting license to something valid");

      om.setConfig(em, ScmParams.LICENSE_KEY, LicenseLoaderTest.validData,
          null, null, null,
          em.getScmConfigProvider().getConfigContainer(), null);

      em.commit();
    } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }

    // A fresh loader is built so the result depends only on what loadLicenseFromDB reads now. The
    // committed validData is expected to give LICENSED.
    loader = new LicenseLoaderImpl(cc, emf, trialMgr);
    loader.loadLicenseFromDB();
    assertEquals(LicenseData.State.LICENSED, loader.getState());

    // Deletes LICENSE_KEY in a second transaction, with the same rollback and close handling, so
    // later tests sharing this database start with no license.
    em = new CmfEntityManager(emf);
    try {
      em.begin();
      om.beginConfigWork(em, "Resetting license");

      om.deleteConfig(em, ScmParams.LICENSE_KEY, null,
          null, null, em.getScmConfigProvider().getConfigContainer(), null);

      em.commit();
    } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }

  /**
   * This test makes sure that parsing of unknown fields in a valid license still
   * results in a LICENSED state.
   */
  @Test
  public void testUnknownFields() {
    loader.loadLicense(new ByteArrayInputStream(
        LicenseLoaderTest.unknownFields.getBytes()));
    assertEquals(LicenseData.State.LICENSED, loader.getState());
  }

  /**
   * Test that a loaded license gives us access to its features.
   */
  @Test
  public void testFeatures() {
    loader.loadLicense(new ByteArrayInputStream(
        LicenseLoaderTest.featuredLicense.getBytes()));
    assertEquals(LicenseData.State.LICENSED, loader.getState());
    // After a successful load, getLicense() must return the parsed License and not only a state.
    License lic = loader.getLicense();
    assertNotNull(lic);
    assertNotNull(lic.getFeatures());
    // Two entries match the two names listed in featuredLicense. LDAP is not among them, so
    // hasFeature must return false for it.
    assertEquals(2, lic.getFeatures().size());
    assertFalse(lic.hasFeature(ProductState.Feature.LDAP));
  }

  /**
   * Test we can properly parse and provide access to the CDH3U4X feature.
   */
  @Test
  public void testCDH3U4XFeatures() {
    loader.loadLicense(new ByteArrayInputStream(
        LicenseLoaderTest.cdh3u4xLicense.getBytes()));
    assertEquals(LicenseData.State.LICENSED, loader.getState());
    License lic = loader.getLicense();
    assertNotNull(lic);
    assertNotNull(lic.getFeatures());
    // Exactly one entry is expected, and hasFeature must be true only for the listed CDH3U4X and
    // false for the unlisted NAVIGATOR and LDAP.
    assertEquals(1, lic.getFeatures().size());
    assertTrue(lic.hasFeature(ProductState.Feature.CDH3U4X));
    assertFalse(lic.hasFeature(ProductState.Feature.NAVIGATOR));
    assertFalse(lic.hasFeature(ProductState.Feature.LDAP));
  }

  /**
   * Test that attempting to load a license containing invalid features will result
   * in signature failure, rather than an ignored value: you only get a feature if
   * we expect it.
   */
  @Test
  public void testInvalidFeatures() {
    loader.loadLicense(new ByteArrayInputStream(
        LicenseLoaderTest.invalidFeaturedLicense.getBytes()));
    // The added INVALID entry alters the signed text, so the expected state is INVALID_SIGNATURE
    // rather than LICENSED with the entry ignored.
    assertEquals(LicenseData.State.INVALID_SIGNATURE, loader.getState());
  }

  @Test
  public void testReadLicense() throws LicenseReadingException {
    loader.loadLicense(new ByteArrayInputStream(
        LicenseLoaderTest.featuredLicense.getBytes()));
    // The loader first holds featuredLicense as LICENSED, so the later check can show that its
    // state did not change.
    assertEquals(LicenseData.State.LICENSED, loader.getState());
    // readLicense parses the disabled license on its own and returns a License without loading it
    // into the loader. checkValidity then reports DISABLED for it. The final assertion shows that
    // neither static call changed the loader's state.
    License disabled = LicenseLoaderHelper.readLicense(
        new ByteArrayInputStream(LicenseLoaderTest.disabledLicense.getBytes()));
    assertEquals(LicenseData.State.DISABLED, LicenseLoaderHelper.checkValidity(disabled));
    assertEquals(LicenseData.State.LICENSED, loader.getState());
  }

  /**
   * This test makes sure that loading installed licenses takes trial into account.
   */
  @Test
  public void testLoadInstalledLicensesConsiderTrial() {
    // Trial is reported as on for the first initialisation.
    when(trialMgr.isOn()).thenReturn(true);

    // Loading licenses from the database is stubbed out
    loader = spy(new LicenseLoaderImpl(cc, emf, trialMgr, false));
    // A spy needs doNothing().when(spy): a void method cannot appear inside when(...), and the
    // stub keeps the real database read from running against the mock factory.
    doNothing().when(loader).loadLicenseFromDB();

    // With no license loaded and trial on, initialisation is expected to give TRIAL, which
    // LicenseData.isLicensed counts as licensed.
    loader.initFromInstalledLicenses();
    assertEquals(LicenseData.State.TRIAL, loader.getState());
    assertTrue(LicenseData.isLicensed(loader.getState()));
    // Turning trial off and initialising again gives UNLICENSED, so the trial flag is read on
    // every call and not kept from the first one.
    when(trialMgr.isOn()).thenReturn(false);
    loader.initFromInstalledLicenses();
    assertEquals(LicenseData.State.UNLICENSED, loader.getState());
    assertFalse(LicenseData.isLicensed(loader.getState()));
  }

  @Test
  public void testRemoveLicense() {
    loader.loadLicense(new ByteArrayInputStream(supportLicense.getBytes()));
    assertEquals(LicenseData.State.LICENSED, loader.getState());
    // Unloading must clear both the state, back to UNLICENSED, and the held License, which becomes
    // null.
    loader.unloadLicense();
    assertEquals(LicenseData.State.UNLICENSED, loader.getState());
    assertNull(loader.getLicense());
  }

  /**
   * Only the version and the three dates are stubbed; all other License getters return Mockito
   * defaults.
   */
  @Test
  public void testLoadExpiredLicense() {
    // Arrange
    License license = mock(License.class);
    // Expiration equals the start date and lies in the past, while deactivation lies far ahead.
    // The expected state is EXPIRED.
    when(license.getVersion()).thenReturn(2);
    when(license.getStartDate()).thenReturn(DateTime.parse("2018-01-01"));
    when(license.getExpirationDate()).thenReturn(DateTime.parse("2018-01-01"));
    when(license.getDeactivationDate()).thenReturn(DateTime.parse("2098-01-01"));
    // Act
    loader.loadLicense(license, false);

    // Assert
    assertEquals(LicenseData.State.EXPIRED, loader.getState());
  }

  @Test
  public void testLoadHardExpiredLicense() {
    // Arrange
    License license = mock(License.class);
    // Expiration and deactivation fall on the same past day, one year after the start. EXPIRED is
    // expected, the same state as when only the expiration date has passed.
    when(license.getVersion()).thenReturn(2);
    when(license.getStartDate()).thenReturn(DateTime.parse("2017-01-01"));
    when(license.getExpirationDate()).thenReturn(DateTime.parse("2018-01-01"));
    when(license.getDeactivationDate()).thenReturn(DateTime.parse("2018-01-01"));
    // Act
    loader.loadLicense(license, false);

    // Assert
    assertEquals(LicenseData.State.EXPIRED, loader.getState());
  }

  @Test
  public void testLicenseHardExpiration() {
    // Arrange
    License license = mock(License.class);
    // Both end dates lie ahead of the real clock, so the first load gives LICENSED. The clock is
    // then fixed, and checkLicenseExpiration re-evaluates the held license without loading it
    // again.
    when(license.getVersion()).thenReturn(2);
    when(license.getStartDate()).thenReturn(DateTime.parse("2018-01-01"));
    when(license.getExpirationDate()).thenReturn(DateTime.parse("2098-01-01"));
    when(license.getDeactivationDate()).thenReturn(DateTime.parse("2098-01-01"));
    // Act
    loader.loadLicense(license, false);

    // Assert
    assertEquals(LicenseData.State.LICENSED, loader.getState());

    // Act
    DateTimeUtils.setCurrentMillisFixed(
        DateTime.parse("2098-1-2").withTimeAtStartOfDay().getMillis());
    // The clock now reads midnight, default time zone, on the day after the deactivation date. The
    // recheck is therefore expected to move the state from LICENSED to EXPIRED.
    loader.checkLicenseExpiration();
    // Assert
    assertEquals(LicenseData.State.EXPIRED, loader.getState());
  }

  @Test
  public void testLicenseIsValidOnDeactivationDate() {
    // Arrange
    License license = mock(License.class);
    // Boundary case: DateTime.parse of a date-only string and withTimeAtStartOfDay both give
    // midnight in the default zone, so the fixed clock below equals the deactivation instant to
    // the millisecond.
    when(license.getVersion()).thenReturn(2);
    when(license.getStartDate()).thenReturn(DateTime.parse("2018-01-01"));
    when(license.getExpirationDate()).thenReturn(DateTime.parse("2098-01-01"));
    when(license.getDeactivationDate()).thenReturn(DateTime.parse("2098-01-01"));
    // Act
    loader.loadLicense(license, false);

    // Assert
    assertEquals(LicenseData.State.LICENSED, loader.getState());

    // Act
    DateTimeUtils.setCurrentMillisFixed(
      DateTime.parse("2098-1-1").withTimeAtStartOfDay().getMillis());
    // Reaching the first instant of the end date must still count as LICENSED. One day later, as
    // in testLicenseHardExpiration, the same license becomes EXPIRED.
    loader.checkLicenseExpiration();
    // Assert
    assertEquals(LicenseData.State.LICENSED, loader.getState());
  }
}
