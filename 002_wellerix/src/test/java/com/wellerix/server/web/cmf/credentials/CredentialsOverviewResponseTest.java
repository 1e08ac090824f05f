/*
 * Checks how CredentialsOverviewResponse turns a list of DbCredential records into JSON, by
 * serialising it with one shared indenting Jackson mapper and matching substrings of the output.
 * Each test builds credentials with the same keytab bytes, wraps them in a response, serialises
 * it, and checks the full principal, the instance parsed from it, or the sorted list of distinct
 * instances. The tests expect a principal of the form primary/instance@realm to yield its
 * instance. The other shapes tried here yield a null instance, and an empty instance stays an
 * empty string.
 */
package com.wellerix.server.web.cmf.credentials;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.service.TestUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CredentialsOverviewResponseTest {

  /**
   * INDENT_OUTPUT makes Jackson write keys as "key" : value with spaces around the colon, which is
   * the exact form every containsString expectation below depends on; without it every string
   * match would fail.
   */
  private static ObjectMapper objectMapper = new ObjectMapper().configure(
      SerializationFeature.INDENT_OUTPUT, true);

  /**
   * Id 0 is used where a test only looks at the principal and never at the id.
   */
  private static DbCredential createDbCredential(String principal) {
    return createDbCredential(principal, 0);
  }

  private static DbCredential createDbCredential(String principal, long id) {
    // Every credential carries the same keytab bytes, so only the principal and the id differ
    // between tests.
    DbCredential credential = new DbCredential(principal, "keytab".getBytes());
    credential.setId(id);
    return credential;
  }

  @Test
  public void shouldCreateCorrectJSONStructure() throws IOException{

    // Two credentials with ids 1 and 2 and different instances and realms are serialised together
    // and compared against a stored JSON resource.
    DbCredential credentialOne = createDbCredential("primaryValue/instanceValueOne@REALM_VALUE_ONE", 1);
    DbCredential credentialTwo = createDbCredential("primaryValue/instanceValueTwo@REALM_VALUE_TWO", 2);

    CredentialsOverviewResponse response = new CredentialsOverviewResponse(Arrays.asList(credentialOne, credentialTwo));

    String credentialJson = objectMapper.writeValueAsString(response);

    String expectedResourceName = "/com/wellerix/server/web/cmf/CredentialsOverviewResponseTest1.txt";
    // trim strips leading and trailing whitespace, so a trailing newline in the resource file
    // cannot make the substring check fail.
    String expected = TestUtils.getStringFromResource(expectedResourceName).trim();

    assertThat(credentialJson, containsString(expected));
  }

  @Test
  public void shouldSplitStandardPrincipalInParts() throws IOException {

    String principal = "primaryValue/instanceValue@REALM_VALUE";
    DbCredential credential = createDbCredential(principal);

    CredentialsOverviewResponse response = new CredentialsOverviewResponse(Collections.singletonList(credential));

    String credentialJson = objectMapper.writeValueAsString(response);

    // For primaryValue/instanceValue@REALM_VALUE the text between the slash and the @ is reported
    // as the instance, while the principal is echoed unchanged.
    assertThat(credentialJson, containsString("\"principal\" : \"" + principal + "\""));
    assertThat(credentialJson, containsString("\"instance\" : \"instanceValue\""));
  }


  @Test
  public void shouldNotSplitPrincipalWithoutPrimary() throws IOException {

    // With no slash there is no primary/instance split, so the instance must serialise as JSON
    // null.
    String principal = "primaryValueinstanceValue@REALM_VALUE";
    DbCredential credential = createDbCredential(principal);

    CredentialsOverviewResponse response = new CredentialsOverviewResponse(Collections.singletonList(credential));

    String credentialJson = objectMapper.writeValueAsString(response);

    assertThat(credentialJson, containsString("\"principal\" : \"" + principal + "\""));
    assertThat(credentialJson, containsString("\"instance\" : null"));
  }

  @Test
  public void shouldNotSplitPrincipalWithoutRealm() throws IOException {

    // A slash without an @realm part also leaves the instance null.
    String principal = "primaryValue/instanceValue";
    DbCredential credential = createDbCredential(principal);

    CredentialsOverviewResponse response = new CredentialsOverviewResponse(Collections.singletonList(credential));

    String credentialJson = objectMapper.writeValueAsString(response);

    assertThat(credentialJson, containsString("\"principal\" : \"" + principal + "\""));
    assertThat(credentialJson, containsString("\"instance\" : null"));
  }

  @Test
  public void shouldNotSplitPrincipalWithMultipleInstances() throws IOException {

    // Two slashes give more than one candidate instance, and the response is expected to report
    // null rather than pick one.
    String principal = "primaryValue/secondaryValue/instanceValue@REALM_VALUE";
    DbCredential credential = createDbCredential(principal);

    CredentialsOverviewResponse response = new CredentialsOverviewResponse(Collections.singletonList(credential));

    String credentialJson = objectMapper.writeValueAsString(response);

    assertThat(credentialJson, containsString("\"principal\" : \"" + principal + "\""));
    assertThat(credentialJson, containsString("\"instance\" : null"));
  }

  @Test
  public void shouldHandleEmptyInstance() throws IOException {

    // A slash directly followed by @ gives an empty-string instance rather than null, so the JSON
    // keeps an empty instance apart from a missing one.
    String principal = "primaryValue/@REALM_VALUE";
    DbCredential credential = createDbCredential(principal);

    CredentialsOverviewResponse response = new CredentialsOverviewResponse(Collections.singletonList(credential));

    String credentialJson = objectMapper.writeValueAsString(response);

    assertThat(credentialJson, containsString("\"principal\" : \"" + principal + "\""));
    assertThat(credentialJson, containsString("\"instance\" : \"\""));
  }

  @Test
  public void shouldGroupDistinctInstancesInSeparateSortedSet() throws IOException {

    // The input is unsorted, repeats instanceValueD and includes a principal with no instance;
    // availableInstances must list A, B, C and D once each in ascending order, with nothing for
    // nonStandardPrincipal.
    List<DbCredential> credentials = Arrays.asList(
        createDbCredential("primaryValue/instanceValueD@REALM_VALUE"),
        createDbCredential("primaryValue/instanceValueA@REALM_VALUE"),
        createDbCredential("primaryValue/instanceValueD@REALM_VALUE"),
        createDbCredential("primaryValue/instanceValueB@REALM_VALUE"),
        createDbCredential("nonStandardPrincipal"),
        createDbCredential("primaryValue/instanceValueC@REALM_VALUE"));

    CredentialsOverviewResponse response = new CredentialsOverviewResponse(credentials);

    String credentialJson = objectMapper.writeValueAsString(response);

    String expectedSnippet = "\"availableInstances\" : [ \"instanceValueA\", \"instanceValueB\", \"instanceValueC\", \"instanceValueD\" ]";
    assertThat(credentialJson, containsString(expectedSnippet));
  }
}
