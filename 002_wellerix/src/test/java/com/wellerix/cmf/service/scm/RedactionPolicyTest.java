/*
 * Builds two StringRedactor instances from inline JSON rule sets, one using the BUNDLE-REDACTED
 * marker and one using LOG-REDACTED. It then checks sample inputs against each set. Both policies
 * are parsed again before every test. The two test methods route input and expected output through
 * thin wrappers to one shared assertion.
 */
package com.wellerix.cmf.service.scm;

import com.wellerix.server.cmf.MockBaseTest;

import java.io.IOException;

import org.cloudera.log4j.redactor.StringRedactor;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test that various strings are properly redacted by the SCM logging and
 * diagnostic bundle redaction polices.
 */
public class RedactionPolicyTest extends MockBaseTest {
  private StringRedactor diagRedactor;
  private StringRedactor hdfsRedactor;

  @Before
  public void setupRedactor() {
    try {
      // Each rule has a trigger word, a case-insensitive search regex and a fixed replacement. The
      // name=value rules match the name, then a colon or an equals sign, then a run of characters
      // other than space, double quote or backslash. The replacement is always written with an
      // equals sign, so 'password:foobar' becomes 'password=BUNDLE-REDACTED'. The first rule
      // matches a quoted password value and keeps the quoted form.
      this.diagRedactor = StringRedactor.createFromJsonString(
          "{\n  \"version\": 1,\n  \"rules\": [\n    {\n      \"description\": \"Redact passwords from json files\",\n      \"caseSensitive\": false,\n      \"trigger\": \"password\",\n      \"search\": \"\\\"password\\\"[ ]*:[ ]*\\\"[^\\\"]+\\\"\",\n      \"replace\": \"\\\"password\\\": \\\"BUNDLE-REDACTED\\\"\"\n    },\n    {\n      \"description\": \"Redact password= and password:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"password\",\n      \"search\": \"password[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"password=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact passwd= and passwd:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"passwd\",\n      \"search\": \"passwd[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"passwd=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact pass= and pass:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"pass\",\n      \"search\": \"pass[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"pass=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact PASSWORD,\",\n      \"caseSensitive\": false,\n      \"trigger\": \"PASSWORD,\",\n      \"search\": \"PASSWORD,[^\\\"\\\\\\\\]+\",\n      \"replace\": \"PASSWORD, BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact key= and key:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"key\",\n      \"search\": \"key[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"key=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact secret= and secret:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"secret\",\n      \"search\": \"secret[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"secret=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact credential= and credential:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"credential\",\n      \"search\": \"credential[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"credential=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact token= and token:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"token\",\n      \"search\": \"token[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"token=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact keyid= and keyid:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"keyid\",\n      \"search\": \"keyid[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"keyid=BUNDLE-REDACTED\"\n    }\n  ]\n}\n");
    } catch (IOException e) {
      // Turning the checked IOException into a RuntimeException fails setup, and so every test, if
      // a policy cannot be parsed.
      throw new RuntimeException("Failed to load diag bundle redaction policy",
          e);
    }

    try {
      // These are the same password, passwd, pass, PASSWORD-comma and secret rules with
      // LOG-REDACTED, but this set has no key, token, credential or keyid rules. Two
      // case-sensitive rules without triggers mask digit groups: four groups of four digits, and
      // groups of three, two and four digits. Each separator may be any single character that is
      // neither a word character nor a colon.
      this.hdfsRedactor = StringRedactor.createFromJsonString(
          "{\n  \"version\": 1,\n  \"rules\": [\n    {\n      \"description\": \"Redact passwords from json files\",\n      \"trigger\": \"password\",\n      \"search\": \"\\\"password\\\"[ ]*:[ ]*\\\"[^\\\"]+\\\"\",\n      \"caseSensitive\": false,\n      \"replace\": \"\\\"password\\\": \\\"LOG-REDACTED\\\"\"\n    },\n    {\n      \"description\": \"Redact password= and password:\",\n      \"trigger\": \"password\",\n      \"search\": \"password[:=][^ \\\"\\\\\\\\]+\",\n      \"caseSensitive\": false,\n      \"replace\": \"password=LOG-REDACTED\"\n    },\n    {\n      \"description\": \"Redact passwd= and passwd:\",\n      \"trigger\": \"passwd\",\n      \"search\": \"passwd[:=][^ \\\"\\\\\\\\]+\",\n      \"caseSensitive\": false,\n      \"replace\": \"passwd=LOG-REDACTED\"\n    },\n    {\n      \"description\": \"Redact pass= and pass:\",\n      \"trigger\": \"pass\",\n      \"search\": \"pass[:=][^ \\\"\\\\\\\\]+\",\n      \"caseSensitive\": false,\n      \"replace\": \"pass=LOG-REDACTED\"\n    },\n    {\n      \"description\": \"Redact PASSWORD,\",\n      \"trigger\": \"PASSWORD,\",\n      \"search\": \"PASSWORD,[^\\\"\\\\\\\\]+\",\n      \"caseSensitive\": false,\n      \"replace\": \"PASSWORD, LOG-REDACTED\"\n    },\n    {\n      \"description\": \"Redact secret= and secret:\",\n      \"trigger\": \"secret\",\n      \"search\": \"secret[:=][^ \\\"\\\\\\\\]+\",\n      \"caseSensitive\": false,\n      \"replace\": \"secret=LOG-REDACTED\"\n    },\n    {\n      \"description\": \"Credit Card numbers (with separator)\",\n      \"search\": \"\\\\d{4}[^\\\\w:]\\\\d{4}[^\\\\w:]\\\\d{4}[^\\\\w:]\\\\d{4}\",\n      \"caseSensitive\": true,\n      \"replace\": \"XXXX-XXXX-XXXX-XXXX\"\n    },\n    {\n      \"description\": \"Social Security numbers (with separator)\",\n      \"search\": \"\\\\d{3}[^\\\\w:]\\\\d{2}[^\\\\w:]\\\\d{4}\",\n      \"caseSensitive\": true,\n      \"replace\": \"XXX-XX-XXXX\"\n    }\n  ]\n}");
    } catch (IOException e) {
      throw new RuntimeException("Failed to load HDFS log and query redaction "
          + "policy", e);
    }
  }

  @Test
  public void testDiagRedactionPolicy() {
    // passwords
    assertDiagRedactedString("\"password\": \"foobar\"",
        "\"password\": \"BUNDLE-REDACTED\"");
    // Colon and equals inputs give the same output, because the replacement text is fixed with an
    // equals sign.
    assertDiagRedactedString("password:foobar", "password=BUNDLE-REDACTED");
    assertDiagRedactedString("password=foobar", "password=BUNDLE-REDACTED");
    assertDiagRedactedString("passwd:foobar", "passwd=BUNDLE-REDACTED");
    assertDiagRedactedString("passwd=foobar", "passwd=BUNDLE-REDACTED");
    // The pass rule needs a colon or equals sign right after 'pass'. So it skips 'password:' and
    // 'passwd:', and only these two inputs reach it.
    assertDiagRedactedString("pass:foobar", "pass=BUNDLE-REDACTED");
    assertDiagRedactedString("pass=foobar", "pass=BUNDLE-REDACTED");
    // This rule consumes everything after the comma up to a quote or backslash, including the
    // space. It then writes back the comma, a space and the marker.
    assertDiagRedactedString("PASSWORD, foobar", "PASSWORD, BUNDLE-REDACTED");

    // other things to redact
    assertDiagRedactedString("key:foobar", "key=BUNDLE-REDACTED");
    assertDiagRedactedString("key=foobar", "key=BUNDLE-REDACTED");
    assertDiagRedactedString("secret:foobar", "secret=BUNDLE-REDACTED");
    assertDiagRedactedString("secret=foobar", "secret=BUNDLE-REDACTED");
    assertDiagRedactedString("token:foobar", "token=BUNDLE-REDACTED");
    assertDiagRedactedString("token=foobar", "token=BUNDLE-REDACTED");
    assertDiagRedactedString("credential:foobar", "credential=BUNDLE-REDACTED");
    assertDiagRedactedString("credential=foobar", "credential=BUNDLE-REDACTED");
    // The key rule needs a colon or equals sign right after 'key', so 'keyid:foobar' is left to
    // the keyid rule alone.
    assertDiagRedactedString("keyid:foobar", "keyid=BUNDLE-REDACTED");
    assertDiagRedactedString("keyid=foobar", "keyid=BUNDLE-REDACTED");
  }

  @Test
  public void testHDFSRedactionPolicy() {
    // password variants
    assertHDFSRedactedString("\"password\": \"foobar\"",
        "\"password\": \"LOG-REDACTED\"");
    assertHDFSRedactedString("password:foobar", "password=LOG-REDACTED");
    assertHDFSRedactedString("password=foobar", "password=LOG-REDACTED");
    assertHDFSRedactedString("passwd:foobar", "passwd=LOG-REDACTED");
    assertHDFSRedactedString("passwd=foobar", "passwd=LOG-REDACTED");
    assertHDFSRedactedString("pass:foobar", "pass=LOG-REDACTED");
    assertHDFSRedactedString("pass=foobar", "pass=LOG-REDACTED");
    assertHDFSRedactedString("PASSWORD, foobar", "PASSWORD, LOG-REDACTED");

    // other things to redact
    assertHDFSRedactedString("secret:foobar", "secret=LOG-REDACTED");
    // Secret is the only non-password name that both policies redact.
    assertHDFSRedactedString("secret=foobar", "secret=LOG-REDACTED");

    // things we do not redact: other secrets, keys, tokens and keyid for now
    // except for credit card numbers and social security numbers

    // credit card numbers
    assertHDFSRedactedString("1234 5678 9012 3456", "XXXX-XXXX-XXXX-XXXX");

    // social security numbers
    assertHDFSRedactedString("123-45-6789", "XXX-XX-XXXX");

    // IPs:port - probably shouldn't be redacted, at least not in this way!
    assertHDFSRedactedString("10.17.123.12:12345", "10.17.123.12:12345");
    // The card rule needs four digit groups with non-colon separators. Here the last separator is
    // a colon, so neither digit rule matches, and the same holds for the address above.
    assertHDFSRedactedString("1234.5678.9012:3456", "1234.5678.9012:3456");
  }

  private void assertRedactedString(StringRedactor redactor, String original,
                                    String expectedAfterRedaction) {
    // The input passes through redact once and is compared exactly. Any extra or missing character
    // around the replacement fails the test.
    String redacted = redactor.redact(original);
    Assert.assertEquals(expectedAfterRedaction, redacted);
  }

  private void assertDiagRedactedString(String original,
      String expectedAfterRedaction) {
    assertRedactedString(this.diagRedactor, original, expectedAfterRedaction);
  }

  private void assertHDFSRedactedString(String original,
      String expectedAfterRedaction) {
    assertRedactedString(this.hdfsRedactor, original, expectedAfterRedaction);
  }
}
