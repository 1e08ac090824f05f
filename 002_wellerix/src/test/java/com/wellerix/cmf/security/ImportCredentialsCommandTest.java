/*
 * Checks that ImportCredentialsCommand.redactOutput scrubs a failed credential-import script
 * trace. The literal user name and password passed in are swapped for fixed markers, and a
 * StringRedactor rule then masks the realm. The input is a shell trace, with lines prefixed by
 * '+', in which both secrets appear several times. The expected text is the same trace with only
 * those values changed.
 */
package com.wellerix.cmf.security;

import java.io.IOException;

import org.cloudera.log4j.redactor.StringRedactor;
import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for {@link ImportCredentialsCommand}.
 */
public class ImportCredentialsCommandTest {

  /**
   * Calls the static redactOutput directly with a redactor built inside the test, so no command
   * run or server state is involved.
   */
  @Test
  public void testRedactOutput() throws IOException {
    // Every occurrence matters. The user appears in the USER assignment, the ktutil addent line,
    // the kinit call and the kinit error, and the password appears in PASSWD and in the echo piped
    // to ktutil. Missing any one of them changes the string and fails the equality check.
    String output = "/opt/cloudera/cm/bin/import_credentials.sh " +
      "failed with exit code 1 and output of <<\n" +
      "+ export PATH=/usr/kerberos/bin:/usr/kerberos/sbin:/usr/lib/mit/sbin:" +
      "/usr/sbin:/usr/lib/mit/bin:/usr/bin:/usr/local/sbin:/usr/local/bin:" +
      "/usr/sbin:/usr/bin\n" +
      "+ PATH=/usr/kerberos/bin:/usr/kerberos/sbin:/usr/lib/mit/sbin:" +
      "/usr/sbin:/usr/lib/mit/bin:/usr/bin:/usr/local/sbin:/usr/local/bin:" +
      "/usr/sbin:/usr/bin\n" +
      "+ KEYTAB_OUT=/var/run/cloudera-scm-server/cmf7714955250946221670" +
      ".keytab\n" +
      "+ USER=testuser@GCE.CORP.EXAMPLE\n" +
      "+ PASSWD=testpassword\n" +
      "+ KVNO=1\n" +
      "+ SLEEP=0\n" +
      "+ RHEL_FILE=/etc/redhat-release\n" +
      "+ '[' -f /etc/redhat-release ']'\n" +
      "+ set +e\n" +
      "+ grep Tikanga /etc/redhat-release\n" +
      "+ '[' 1 -eq 0 ']'\n" +
      "+ '[' 0 -eq 0 ']'\n" +
      "+ grep 'CentOS release 5' /etc/redhat-release\n" +
      "+ '[' 1 -eq 0 ']'\n" +
      "+ '[' 0 -eq 0 ']'\n" +
      "+ grep 'Scientific Linux release 5' /etc/redhat-release\n" +
      "+ '[' 1 -eq 0 ']'\n" +
      "+ set -e\n" +
      "+ '[' -z /etc/krb5.conf ']'\n" +
      "+ echo 'Using custom config path '\\''/etc/krb5.conf'\\'', contents " +
      "below:'\n" +
      "+ cat /etc/krb5.conf\n" +
      "+ IFS=' '\n" +
      "+ read -a ENC_ARR\n" +
      "+ for ENC in '\"${ENC_ARR[@]}\"'\n" +
      "+ echo 'addent -password -p testuser@GCE.CORP.EXAMPLE " +
      "-k 1 -e rc4-hmac'\n" +
      "+ '[' 0 -eq 1 ']'\n" +
      "+ echo testpassword\n" +
      "+ ktutil\n" +
      "+ echo 'wkt /var/run/cloudera-scm-server/cmf7714955250946221670" +
      ".keytab'\n" +
      "+ chmod 600 /var/run/cloudera-scm-server/cmf7714955250946221670" +
      ".keytab\n" +
      "+ kinit -k -t /var/run/cloudera-scm-server/cmf7714955250946221670" +
      ".keytab testuser@GCE.CORP.EXAMPLE\n" +
      "kinit: Client 'testuser@GCE.CORP.EXAMPLE' not found in Kerberos " +
      "database while getting initial credentials\n\n" +
      ">>";

    // Identical to the input except for the secrets: 'testuser' becomes USERNAME-REDACTED,
    // 'testpassword' becomes PASSWORD-REDACTED, and the realm after '@' becomes REDACTED. Paths,
    // the keytab file name and all other trace lines stay exactly the same.
    String expected = "/opt/cloudera/cm/bin/import_credentials.sh " +
      "failed with exit code 1 and output of <<\n" +
      "+ export PATH=/usr/kerberos/bin:/usr/kerberos/sbin:/usr/lib/mit/sbin:" +
      "/usr/sbin:/usr/lib/mit/bin:/usr/bin:/usr/local/sbin:/usr/local/bin:" +
      "/usr/sbin:/usr/bin\n" +
      "+ PATH=/usr/kerberos/bin:/usr/kerberos/sbin:/usr/lib/mit/sbin:" +
      "/usr/sbin:/usr/lib/mit/bin:/usr/bin:/usr/local/sbin:/usr/local/bin:" +
      "/usr/sbin:/usr/bin\n" +
      "+ KEYTAB_OUT=/var/run/cloudera-scm-server/cmf7714955250946221670" +
      ".keytab\n" +
      "+ USER=USERNAME-REDACTED@REDACTED\n" +
      "+ PASSWD=PASSWORD-REDACTED\n" +
      "+ KVNO=1\n" +
      "+ SLEEP=0\n" +
      "+ RHEL_FILE=/etc/redhat-release\n" +
      "+ '[' -f /etc/redhat-release ']'\n" +
      "+ set +e\n" +
      "+ grep Tikanga /etc/redhat-release\n" +
      "+ '[' 1 -eq 0 ']'\n" +
      "+ '[' 0 -eq 0 ']'\n" +
      "+ grep 'CentOS release 5' /etc/redhat-release\n" +
      "+ '[' 1 -eq 0 ']'\n" +
      "+ '[' 0 -eq 0 ']'\n" +
      "+ grep 'Scientific Linux release 5' /etc/redhat-release\n" +
      "+ '[' 1 -eq 0 ']'\n" +
      "+ set -e\n" +
      "+ '[' -z /etc/krb5.conf ']'\n" +
      "+ echo 'Using custom config path '\\''/etc/krb5.conf'\\'', contents " +
      "below:'\n" +
      "+ cat /etc/krb5.conf\n" +
      "+ IFS=' '\n" +
      "+ read -a ENC_ARR\n" +
      "+ for ENC in '\"${ENC_ARR[@]}\"'\n" +
      "+ echo 'addent -password -p USERNAME-REDACTED@REDACTED " +
      "-k 1 -e rc4-hmac'\n" +
      "+ '[' 0 -eq 1 ']'\n" +
      "+ echo PASSWORD-REDACTED\n" +
      "+ ktutil\n" +
      "+ echo 'wkt /var/run/cloudera-scm-server/cmf7714955250946221670" +
      ".keytab'\n" +
      "+ chmod 600 /var/run/cloudera-scm-server/cmf7714955250946221670" +
      ".keytab\n" +
      "+ kinit -k -t /var/run/cloudera-scm-server/cmf7714955250946221670" +
      ".keytab USERNAME-REDACTED@REDACTED\n" +
      "kinit: Client 'USERNAME-REDACTED@REDACTED' not found in Kerberos " +
      "database while getting initial credentials\n\n" +
      ">>";

    // A single rule masks the realm, and its trigger repeats the search text. The user name and
    // password are not covered by any rule here, so their markers must come from the arguments
    // given to redactOutput.
    StringRedactor redactor = StringRedactor.createFromJsonString(
      "{\n" +
        "  \"version\": 1,\n" +
        "  \"rules\": [\n" +
        "    {\n" +
        "      \"description\": \"Redact domain\",\n" +
        "      \"caseSensitive\": false,\n" +
        "      \"trigger\": \"GCE.CORP.EXAMPLE\",\n" +
        "      \"search\": \"GCE.CORP.EXAMPLE\",\n" +
        "      \"replace\": \"REDACTED\"\n" +
        "    }\n" +
        "  ]\n" +
        "}\n"
    );

    // The combined token USERNAME-REDACTED@REDACTED shows that both mechanisms reach the same
    // text: the user name and the realm that follows it are each masked.
    Assert.assertEquals(expected, ImportCredentialsCommand.redactOutput(
      output, "testuser", "testpassword", redactor));
  }
}
