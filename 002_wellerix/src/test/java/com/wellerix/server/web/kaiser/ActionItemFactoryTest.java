/*
 * Exercises ActionItemFactory's builders of action items for services, roles, hosts and health
 * advice, using Mockito mocks of the model objects. A ParamSpec mock, rebuilt before each test,
 * supplies the display name and template name that config items must carry. The tests check item
 * positions, message keys and arguments, and the URLs each item builds, such as a twice-encoded
 * template name and the query parameters of a log link. Role tests chain mocks from role to config
 * group, service, host, heartbeat and host status, so each getter the factory may call returns a
 * value.
 */
package com.wellerix.server.web.kaiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.stub;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ActionItemFactoryTest {

  private static final String TEST_CONFIG_PARAM = "test config param";
  private static final String TEST_CONFIG_PARAM_TEMPLATE = "test config template";
  /**
   * Rebuilt by setUpParamSpec before each test and passed as the only element of the config param
   * list.
   */
  private ParamSpec<Void> configParam = null;

  @Before
  public void setUpParamSpec() {
    // The cast is unchecked because mock returns a raw ParamSpec; the doReturn form stubs the
    // display and template names.
    configParam = (ParamSpec<Void>)mock(ParamSpec.class);
    doReturn(TEST_CONFIG_PARAM).when(configParam).getDisplayName();
    doReturn(TEST_CONFIG_PARAM_TEMPLATE).when(configParam).getTemplateName();
  }

  @Test
  public void testCreateItemsForService() throws UnsupportedEncodingException {
    DbService service = mock(DbService.class);
    List<ActionItem> actions = ActionItemFactory
        .createItemsForService(service, ImmutableList.of(configParam));
    assertTrue(actions.size() > 0);
    ActionItem action = actions.get(0);
    verifyAction(action, "actionItem.services.config");
    // Config items open the config dialog, whose metadataUrl carries the template name.
    assertTrue(action.getUrl().startsWith("/cmf/config2/dialog?metadataUrl="));
    // The template name is encoded twice in the URL, so the expected text is encoded twice with
    // UTF-8: spaces first become + and then %2B, giving test%2Bconfig%2Btemplate.
    String parameter = URLEncoder.encode(URLEncoder.encode(TEST_CONFIG_PARAM_TEMPLATE, "UTF-8"),
        "UTF-8");
    assertTrue(action.getUrl().contains(parameter));
  }

  /**
   * A config item must have exactly one message argument, the param display name, under the given
   * key.
   */
  private void verifyAction(ActionItem action, String key) {
    assertEquals(action.getName().key, key);
    assertEquals(1, action.getName().args.length);
    assertEquals("test config param", action.getName().args[0]);
  }

  @Test
  public void testCreateItemsForRole() throws UnsupportedEncodingException {
    String directoryName = "/var/log/foo";
    String fileName = "logfile.out";
    LogSearcher.LogFileType logFileType = LogSearcher.LogFileType.LOG4J;
    String rcgDisplayName = "foobar";
    String hostName = rcgDisplayName;
    int port = 9000;
    Long roleId = 1L;
    Long timestamp = 2L;
    Long groupId = 2L;
    Long serviceId = 3L;

    DbRoleConfigGroup group = mock(DbRoleConfigGroup.class);
    when(group.getId()).thenReturn(groupId);
    when(group.getDisplayName()).thenReturn(rcgDisplayName);
    DbRole role = mock(DbRole.class);
    when(role.getId()).thenReturn(roleId);
    when(role.getRoleType()).thenReturn("roleType");
    when(role.getRoleConfigGroup()).thenReturn(group);
    // The handler supplies log directory, file name and type; together these lead to a log item at
    // index 2.
    RoleHandler roleHandler = mock(RoleHandler.class);
    when(roleHandler.getLogDirectory(role)).thenReturn(directoryName);
    when(roleHandler.getLogFileName(role)).thenReturn(fileName);
    when(roleHandler.getLogFileType()).thenReturn(logFileType);
    DbHost host = mock(DbHost.class);

    DbService service = mock(DbService.class);
    // stub(...).toReturn is Mockito's older form of when(...).thenReturn and has the same effect.
    stub(service.getServiceType()).toReturn("HDFS");
    stub(service.getId()).toReturn(serviceId);
    when(group.getService()).thenReturn(service);
    when(group.getName()).thenReturn("group");

    stub(role.getService()).toReturn(service);
    stub(role.getHost()).toReturn(host);


    when(host.getName()).thenReturn(hostName);
    DbHostHeartbeat hb = mock(DbHostHeartbeat.class);
    stub(host.getHeartbeat()).toReturn(hb);
    HostStatus hostStatus = mock(HostStatus.class);
    stub(hb.getHostStatus()).toReturn(hostStatus);
    // The agent URL has the form host:port/path; it is the only place port 9000 is given, so the
    // log link's port parameter must come from it.
    when(hostStatus.getAgentUrl()).thenReturn(hostName + ":" + port + "/baz");


    // Expected order: index 0 is the all-roles config item, 1 the role config item, 2 the log link
    // at the timestamp.
    List<ActionItem> actions = ActionItemFactory.createItemsForRole(role, roleHandler,
        ImmutableList.of(configParam), timestamp);
    assertTrue(actions.size() > 1);
    ActionItem action = actions.get(1);
    verifyAction(action, "actionItem.roles.config");
    assertTrue(action.getUrl().startsWith("/cmf/config2/dialog?metadataUrl="));
    String parameter = URLEncoder.encode(URLEncoder.encode(TEST_CONFIG_PARAM_TEMPLATE, "UTF-8"),
        "UTF-8");
    assertTrue(action.getUrl().contains(parameter));

    action = actions.get(0);
    // The all-roles item takes two arguments: the param display name and the config group's
    // display name.
    assertEquals(2, action.getName().args.length);
    assertEquals("test config param", action.getName().args[0]);
    assertEquals("foobar", action.getName().args[1]);
    assertEquals(action.getName().key, "actionItem.roles.allRolesConfig");

    action = actions.get(2);
    assertEquals(action.getName().key, "actionItem.roles.viewLogAtTimestamp");
    assertTrue(action.getUrl().startsWith("/cmf/process/all/logs/context"));

    // Pull out the parameters to verify them
    Map<String, String> queryParams = Maps.newHashMap();
    // Takes the text after the ? and splits it on & and =, which works only while values contain
    // none of those characters; the path is percent-escaped, so its slashes cause no split.
    String queryString = action.getUrl().split("\\?")[1];
    for (String nameValuePair : queryString.split("&")) {
      String[] parts = nameValuePair.split("=");
      queryParams.put(parts[0], parts[1]);
    }
    // A Long compared with == against a primitive long is unboxed, so values are compared rather
    // than references.
    assertTrue(timestamp == Long.parseLong(queryParams.get("timestamp")));
    assertTrue(port == Integer.parseInt(queryParams.get("port")));
    assertEquals(hostName, queryParams.get("host"));
    assertTrue(roleId == Long.parseLong(queryParams.get("roleId")));
    String expectedPath = directoryName + "/" + fileName;
    // The expected path /var/log/foo/logfile.out becomes %2Fvar%2Flog%2Ffoo%2Flogfile.out.
    expectedPath = expectedPath.replaceAll("/", "%2F"); // path is escaped
    assertEquals(expectedPath, queryParams.get("path"));
  }

  @Test
  public void testCreateItemsForRoleWithCommands() {
    Long roleId = 1L;
    Long serviceId = 3L;
    DbRole role = mock(DbRole.class);
    RoleHandler roleHandler = mock(RoleHandler.class);
    // The raw mock class forces an unchecked assignment to RoleCommandHandler<CmdArgs>.
    RoleCommandHandler<CmdArgs> rch = mock(RoleCommandHandler.class);
    String testCommand = "test_command";
    doReturn(testCommand).when(rch).getName();
    // The role handler resolves test_command, the name listed in the advice's single CommandInfo,
    // to the mocked command handler.
    doReturn(rch).when(roleHandler).getRoleCommand(testCommand);

    when(role.getId()).thenReturn(roleId);
    DbService service = mock(DbService.class);
    stub(service.getId()).toReturn(serviceId);
    stub(role.getService()).toReturn(service);
    // Advice with one command and an empty last list; exactly one command item is expected,
    // pointing at the role's execute-command path and naming the command.
    HealthAdvice advice = new HealthAdvice("testKey",
        new HumanizeBase.PreTranslatedResult("testTitleKey"),
        ImmutableList.of(new HealthAdvice.CommandInfo(testCommand, testCommand + "_dispaly")),
        ImmutableList.of());
    List<ActionItem> actions = ActionItemFactory.createCommandItemsForRoleForAdvice(role,
        roleHandler, advice);
    assertEquals(1, actions.size());
    ActionItem action = actions.get(0);
    assertEquals(action.getName().key, "actionItem.roles.command_item");
    assertTrue(action.getUrl().startsWith(CmfPath.to(CmfPath.Type.EXECUTE_COMMAND, role)));
    assertTrue(action.getUrl().contains(testCommand));
  }

  @Test
  public void testCreateItemsForRoleWithoutLogging() {
    String rcgDisplayName = "foobar";
    String hostName = rcgDisplayName;
    int port = 9000;
    Long roleId = 1L;
    Long timestamp = 2L;
    Long groupId = 2L;
    Long serviceId = 3L;

    DbRoleConfigGroup group = mock(DbRoleConfigGroup.class);
    when(group.getId()).thenReturn(groupId);
    when(group.getDisplayName()).thenReturn(rcgDisplayName);
    DbRole role = mock(DbRole.class);
    when(role.getId()).thenReturn(roleId);
    when(role.getRoleType()).thenReturn("roleType");
    when(role.getRoleConfigGroup()).thenReturn(group);
    RoleHandler roleHandler = mock(RoleHandler.class);
    // The setup matches the log test except that log directory, file name and type are null; the
    // expected count then falls to 2, the two config items, with no log link.
    when(roleHandler.getLogDirectory(role)).thenReturn(null);
    when(roleHandler.getLogFileName(role)).thenReturn(null);
    when(roleHandler.getLogFileType()).thenReturn(null);
    DbHost host = mock(DbHost.class);

    DbService service = mock(DbService.class);
    stub(service.getServiceType()).toReturn("HDFS");
    stub(service.getId()).toReturn(serviceId);
    when(group.getService()).thenReturn(service);
    when(group.getName()).thenReturn("group");

    stub(role.getService()).toReturn(service);
    stub(role.getHost()).toReturn(host);


    when(host.getName()).thenReturn(hostName);
    DbHostHeartbeat hb = mock(DbHostHeartbeat.class);
    stub(host.getHeartbeat()).toReturn(hb);
    HostStatus hostStatus = mock(HostStatus.class);
    stub(hb.getHostStatus()).toReturn(hostStatus);
    when(hostStatus.getAgentUrl()).thenReturn(hostName + ":" + port + "/baz");
    List<ActionItem> actions = ActionItemFactory.createItemsForRole(role, roleHandler,
        ImmutableList.of(configParam), timestamp);
    // This exact count also shows that no item beyond the two config items is added when logging
    // data is missing.
    assertEquals(2, actions.size());
  }

  @Test
  public void testCreateItemsForHost() throws UnsupportedEncodingException {
    DbHost host = mock(DbHost.class);
    List<ActionItem> actions = ActionItemFactory.createItemsForHost(host,
        ImmutableList.of(configParam));
    assertTrue(actions.size() > 0);
    // Unlike services, hosts are expected to have the config item at index 1 rather than 0.
    ActionItem action = actions.get(1);
    verifyAction(action, "actionItem.hosts.config");

    assertTrue(action.getUrl().startsWith("/cmf/config2/dialog?metadataUrl="));
    String parameter = URLEncoder.encode(URLEncoder.encode(TEST_CONFIG_PARAM_TEMPLATE, "UTF-8"),
        "UTF-8");
    assertTrue(action.getUrl().contains(parameter));
  }
}
