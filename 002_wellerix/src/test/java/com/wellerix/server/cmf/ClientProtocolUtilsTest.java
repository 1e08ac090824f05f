/*
 * Tests ClientProtocolUtils in two ways. The first group feeds raw command lines to parseRequest
 * and checks that the first token becomes the name and the rest become the arguments, covering
 * quoting, escape sequences and newline separators. The second group runs bulkExecute against a
 * ClientProtocolImpl built from the inherited fixtures and checks the result of each command,
 * including the exact failure detail text.
 */
package com.wellerix.server.cmf;

import com.wellerix.server.cmf.clientprotocol.CommandRequest;
import com.wellerix.server.cmf.clientprotocol.CommandResponse;
import com.wellerix.server.cmf.clientprotocol.components.ClientProtocolImpl;

import java.io.IOException;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ClientProtocolUtilsTest extends BaseTest {

  @Test
  public void testBasicCommands() throws IOException {
    // Test a command with quoted arguments
    CommandRequest req = null;
    // All four arguments are quoted; the quotes are stripped and only the first token becomes
    // req.name.
    req = ClientProtocolUtils.parseRequest(
        "setconfig \"config_name\" \"config_value\" \"service_name\" "
            + "\"role_param\"");
    Assert.assertEquals("setconfig", req.name);
    Assert.assertEquals(4, req.arguments.size());
    Assert.assertEquals("config_name", req.arguments.get(0));
    Assert.assertEquals("config_value", req.arguments.get(1));
    Assert.assertEquals("service_name", req.arguments.get(2));
    Assert.assertEquals("role_param", req.arguments.get(3));

    // Test a command with unquoted arguments
    req = ClientProtocolUtils.parseRequest("a b c d e");
    // The first of the five unquoted tokens is the name, so four arguments remain.
    Assert.assertEquals("a", req.name);
    Assert.assertEquals(4, req.arguments.size());
    Assert.assertEquals("b", req.arguments.get(0));
    Assert.assertEquals("c", req.arguments.get(1));
    Assert.assertEquals("d", req.arguments.get(2));
    Assert.assertEquals("e", req.arguments.get(3));
  }

  @Test
  public void testPasswordSettingsInAnyCase() {
    // The stored password hash and salt are not settings a client may read, set or delete.
    Assert.assertNull(ClientProtocolUtils.convertSettingName("password_hash"));
    // The mixed-case spelling must also give null, so the rejection does not depend on exact case.
    Assert.assertNull(ClientProtocolUtils.convertSettingName("Password_Salt"));
  }

  @Test
  public void testXmlArg() throws IOException {
    String name = "setconfig";
    // The tab is not escaped by escape(), so it reaches the parser raw inside quotes and must come
    // back unchanged; the newline arrives as the two characters backslash and n.
    String arg0 = "con\nfig_na\tme";
    String arg1 =
        "<?xml version=\"1.0\"?>\n"
            + "<hello>\n"
            + "  <property><name>foo</name><value>bar</value></property>\n"
            + "</hello>\n";
    // The first two arguments are quoted and escaped, and the last two are bare words, so one
    // request mixes both forms.
    CommandRequest req = ClientProtocolUtils.parseRequest(
        String.format("%s \"%s\" \"%s\" service_name role_param",
            name, escape(arg0), escape(arg1)));
    Assert.assertEquals(name, req.name);
    Assert.assertEquals(4, req.arguments.size());
    Assert.assertEquals(arg0, req.arguments.get(0));
    Assert.assertEquals(arg1, req.arguments.get(1));
    Assert.assertEquals("service_name", req.arguments.get(2));
    Assert.assertEquals("role_param", req.arguments.get(3));
  }

  /**
   * Turns each double quote, newline and carriage return into a backslash sequence so the string
   * fits inside one quoted argument; tabs and other characters are left as they are.
   */
  private String escape(String str) {
    return str.replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r");
  }

  @Test
  public void testEscapeSequencesAreUnescaped() throws IOException {
    // After escape() the argument becomes backslash-n, space, backslash-r, space, backslash-quote,
    // and parsing must turn it back into the original three control characters.
    String arg = "\n \r \"";
    CommandRequest req = ClientProtocolUtils.parseRequest("a \"" + escape(arg) + "\"");
    Assert.assertEquals("a", req.name);
    Assert.assertEquals(1, req.arguments.size());
    Assert.assertEquals(arg, req.arguments.get(0));
  }

  @Test
  public void testNewLineAsSeparator() throws IOException {
    // A newline separates tokens just as a space does, so "a" is the name and b, c and d are the
    // three arguments.
    CommandRequest req = ClientProtocolUtils.parseRequest("a\nb\nc\nd");
    Assert.assertEquals("a", req.name);
    Assert.assertEquals(3, req.arguments.size());
    Assert.assertEquals("b", req.arguments.get(0));
    Assert.assertEquals("c", req.arguments.get(1));
    Assert.assertEquals("d", req.arguments.get(2));
  }

  @Test
  public void testGoodCommand() throws IOException {
    // The client is built from the inherited service handler registry, om and the schedule manager
    // taken from sdp.
    ClientProtocolImpl client = new ClientProtocolImpl(shr, om, sdp.getScheduleManager());
    List<CommandResponse> responses =
        ClientProtocolUtils.bulkExecute(client, "setsettings KRB_AUTH_ENABLE true");
    // findFirst().get() would throw on an empty list, so this line also shows that at least one
    // response came back.
    Assert.assertTrue(responses.stream().findFirst().get().success);
    Assert.assertEquals(responses.size(), 1);
  }

  @Test
  public void testBadCommand() throws IOException {
    // randomParam is not a known setting, so the single response must fail.
    String cmd = "setsettings randomParam randomValue";
    ClientProtocolImpl client = new ClientProtocolImpl(shr, om, sdp.getScheduleManager());
    List<CommandResponse> responses =
        ClientProtocolUtils.bulkExecute(client, cmd);

    Assert.assertFalse(responses.stream().findFirst().get().success);
    Assert.assertEquals(responses.size(), 1);
    // The detail must be the exact text "command {setsettings randomParam randomValue} was not
    // applied." with the whole command line inside the braces.
    Assert.assertEquals(responses.stream().filter(
            c -> c.detail.equals(String.format("command {%s} was not applied.", cmd))).count(),
        1);
  }

  @Test
  public void testCompleteTransaction() throws Exception {
    ClientProtocolImpl client = new ClientProtocolImpl(shr, om, sdp.getScheduleManager());

    // The second line uses an unknown setting; the trailing newline must not add a response, since
    // the two counts below add up to exactly three.
    String commands =
        "setsettings KRB_AUTH_ENABLE true\n" +
            "setsettings INCORRECT_PARAM INCORRECT_VALUE\n" +
            "setsettings CDP_ENVIRONMENT PUBLIC_CLOUD\n";

    List<CommandResponse> responses =
        ClientProtocolUtils.bulkExecute(client, commands);

    // The failure on the middle line does not stop the third line from running and succeeding.
    Assert.assertEquals(responses.stream().filter(s -> s.success).count(), 2);
    Assert.assertEquals(responses.stream().filter(s -> !s.success).count(), 1);

    // String.format is given no arguments here, so the expected text is the literal itself.
    Assert.assertEquals(responses.stream().filter(
            s -> s.detail.equals(String.format("command {setsettings INCORRECT_PARAM " +
                "INCORRECT_VALUE} was not applied.")))
        .count(),
        1);
  }
}
