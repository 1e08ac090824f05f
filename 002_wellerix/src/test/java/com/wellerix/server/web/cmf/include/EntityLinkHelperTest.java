/*
 * Exercises the static link and message builders of EntityLinkHelper against Mockito mocks of
 * roles, services, hosts, clusters and a param spec. A role is set up before each test with one
 * process, a NAMENODE role type and an HDFS service. The cases cover role web UI links, event
 * search links, the reasons a role log is unavailable, and URLs for views, adding services, the
 * dedicated cluster wizard, encryption setup and param spec dialogs. Expected texts are compared
 * either to literal English strings or to I18n.t lookups.
 */
package com.wellerix.server.web.cmf.include;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.ExternalLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests {@link EntityLinkHelper}.
 */
public class EntityLinkHelperTest {
  /**
   * These mocks are rebuilt in before(), so stubbing added in one test does not carry into the
   * next.
   */
  private DbHost host;
  private DbRole role;
  private DbService service;
  private DbProcess process;

  @Before
  public void before() {
    role = mock(DbRole.class);
    service = mock(DbService.class);
    process = mock(DbProcess.class);
    host = mock(DbHost.class);

    // The set is mutable and holds one process; its status links are stubbed only in the tests
    // that need them.
    Set<DbProcess> processes = Sets.newHashSet();
    processes.add(process);

    when(role.getImmutableProcesses()).thenReturn(processes);
    when(role.getService()).thenReturn(service);
    // The NAMENODE role type is what leads to the "NameNode Web UI" link text for the "status"
    // key.
    when(role.getRoleType()).thenReturn("NAMENODE");
    when(role.getDisplayName()).thenReturn("namenode (made-up)");
    when(service.getServiceType()).thenReturn("HDFS");
    when(service.getName()).thenReturn("HDFS-1");
    when(host.getName()).thenReturn("made-up");
  }

  @Test
  public void testRoleExternalLink() {
    String key = "status";
    String url = "dontcare";
    String suffix = " (Suffix)";
    Link result = EntityLinkHelper.getRoleExternalLink(role, key, url, suffix);
    assertEquals("dontcare", result.getUrl());
    // For the "status" key the text is "NameNode Web UI", with the suffix appended unchanged.
    assertEquals("NameNode Web UI (Suffix)", result.getText());
  }
  
  @Test
  public void testRolePrimaryExternalLink() {
    Map<String, String> statusLinks = Maps.newHashMap();
    statusLinks.put("status", "someUrl");
    // A "status" entry in the process's link map becomes the primary link's URL, here "someUrl".
    when(process.getStatusLinks()).thenReturn(statusLinks);
    Link result = EntityLinkHelper.getRolePrimaryExternalLink(role);
    assertEquals("someUrl", result.getUrl());
    assertEquals("NameNode Web UI", result.getText());
  }

  @Test
  public void testRolePrimaryExternalLinkWithoutStatus() {
    // getStatusLinks is unstubbed here, so Mockito's default answer is an empty map; with no
    // "status" entry the helper returns null.
    Link result = EntityLinkHelper.getRolePrimaryExternalLink(role);
    assertNull(result);
  }

  @Test
  public void testRoleExternalLinkWithSomeOtherKey() {
    String key = "Foo";
    String url = "dontcare";
    String suffix = " (Suffix)";
    Link result = EntityLinkHelper.getRoleExternalLink(role, key, url, suffix);
    assertEquals("dontcare", result.getUrl());
    // For any other key the key itself becomes the link text, so "Foo" plus the suffix gives "Foo
    // (Suffix)".
    assertEquals("Foo (Suffix)", result.getText());
  }
  
  @Test
  public void getEventSearchLinksForRole() {
    // The range is 0 to 10; a role gets exactly three links, ordered alerts, critical, all, and
    // each must be an ExternalLink.
    List<Link> links = EntityLinkHelper.getEventSearchLinks(role, 0L, 10L);
    assertEquals(3, links.size());
    for (Link link : links) {
      assertTrue(link instanceof ExternalLink);
    }
    Link alertsLink = links.get(0);
    assertEquals(I18n.t("label.alerts"), alertsLink.getText());
    
    Link criticalLink = links.get(1);
    assertEquals(I18n.t("label.critical"), criticalLink.getText());
    
    Link allLink = links.get(2);
    assertEquals(I18n.t("label.all"), allLink.getText());
  }

  @Test
  public void getEventSearchLinksForService() {
    // The size is not asserted for services and hosts, but links.get(2) throws if fewer than three
    // links are returned.
    List<Link> links = EntityLinkHelper.getEventSearchLinks(service, 0L, 10L);
    for (Link link : links) {
      assertTrue(link instanceof ExternalLink);
    }
    Link alertsLink = links.get(0);
    assertEquals(I18n.t("label.alerts"), alertsLink.getText());
    
    Link criticalLink = links.get(1);
    assertEquals(I18n.t("label.critical"), criticalLink.getText());
    
    Link allLink = links.get(2);
    assertEquals(I18n.t("label.all"), allLink.getText());
  }
  
  @Test
  public void getEventSearchLinksForHost() {
    List<Link> links = EntityLinkHelper.getEventSearchLinks(host, 0L, 10L);
    for (Link link : links) {
      assertTrue(link instanceof ExternalLink);
    }
    Link alertsLink = links.get(0);
    assertEquals(I18n.t("label.alerts"), alertsLink.getText());
    
    Link criticalLink = links.get(1);
    assertEquals(I18n.t("label.critical"), criticalLink.getText());
    
    Link allLink = links.get(2);
    assertEquals(I18n.t("label.all"), allLink.getText());
  }
  
  @Test
  public void shouldGiveNotSupportedAsNoRoleLogReason() {
    DbRole mockedRole = mock(DbRole.class);
    RoleHandler mockedRoleHandler = mock(RoleHandler.class);
    // When log search is unsupported, that reason is returned even though the role mock has no
    // processes stubbed.
    when(mockedRoleHandler.supportsLogSearch()).thenReturn(false);
    
    String actualReason = EntityLinkHelper.getNoRoleLogReason(mockedRole, mockedRoleHandler);
    assertEquals(I18n.t("message.logFileUnavailable.notSupported"), actualReason);
    
    when(mockedRoleHandler.supportsLogSearch()).thenReturn(true);
  }
  
  @Test
  public void shouldGiveNoProcessesAsNoRoleLogReason() {
    DbRole mockedRole = mock(DbRole.class);
    RoleHandler mockedRh = mock(RoleHandler.class);
    when(mockedRh.supportsLogSearch()).thenReturn(true);
    
    // With log search supported and an empty process set, the reason is the no-running-process
    // message.
    Set<DbProcess> immutableProcesses = ImmutableSet.of();
    when(mockedRole.getImmutableProcesses()).thenReturn(immutableProcesses);
    
    String actualReason = EntityLinkHelper.getNoRoleLogReason(mockedRole, mockedRh);
    assertEquals(I18n.t("message.logFileUnavailable.noRunningProcess"), actualReason);
  }
  
  @Test
  public void shouldGiveNoHeartbeatAsNoRoleLogReason() {
    DbRole mockedRole = mock(DbRole.class);
    RoleHandler mockedRh = mock(RoleHandler.class);
    when(mockedRh.supportsLogSearch()).thenReturn(true);
    
    DbProcess mockedDbProcess = mock(DbProcess.class);
    // A process whose heartbeat is null gives the no-heartbeat reason.
    when(mockedDbProcess.getProcessHeartbeat()).thenReturn(null);
    Set<DbProcess> immutableProcesses = ImmutableSet.of(mockedDbProcess);
    when(mockedRole.getImmutableProcesses()).thenReturn(immutableProcesses);
    
    String actualReason = EntityLinkHelper.getNoRoleLogReason(mockedRole, mockedRh);
    assertEquals(I18n.t("message.logFileUnavailable.noHeartbeat"), actualReason);
  }
  
  @Test
  public void shouldGiveEmptyNoRoleLogReasonIfThereIsNoReason() {
    DbRole mockedRole = mock(DbRole.class);
    RoleHandler mockedRh = mock(RoleHandler.class);
    when(mockedRh.supportsLogSearch()).thenReturn(true);
    
    DbProcess mockedDbProcess = mock(DbProcess.class);
    // With a supported handler and a process that has a heartbeat, no reason applies and the
    // result is an empty string.
    when(mockedDbProcess.getProcessHeartbeat()).thenReturn(mock(DbProcessHeartbeat.class));
    Set<DbProcess> immutableProcesses = ImmutableSet.of(mockedDbProcess);
    when(mockedRole.getImmutableProcesses()).thenReturn(immutableProcesses);
    
    String actualReason = EntityLinkHelper.getNoRoleLogReason(mockedRole, mockedRh);
    assertEquals("", actualReason);
  }
  
  @Test
  public void testFromChartsSearchLinkFromView() {
    View view = View.create();
    view.setName("MyView");
    
    Link addFromChartsSearchLink = EntityLinkHelper.getAddFromChartsSearchLink(view);
    // ImmutableMap keeps insertion order, so the expected query lists returnUrl, mode, viewName
    // and context in that order; context is the empty JSON object "{}", and the URLs are compared
    // as exact strings.
    String expectedSearchUrl =
        CmfPath.buildGetUrl("/cmf/views/search",
          ImmutableMap.of("returnUrl", "/cmf/views/view?viewName=MyView", 
                          "mode", "add",
                          "viewName", "MyView",
                          "context", "{}"));
    assertEquals(expectedSearchUrl, addFromChartsSearchLink.getUrl());
  }

  @Test
  public void testGetAddServiceLinkWithType() {
    DbCluster mockCluster = mock(DbCluster.class);

    // A cluster id of 1 puts "/cmf/clusters/1/" at the start of the path; the type "IMPALA" yields
    // the text "Add Impala Service" and a serviceType query parameter.
    when(mockCluster.getId()).thenReturn(1L);
    Link link = EntityLinkHelper.getAddServiceLinkWithType(mockCluster, "IMPALA", "MyReturnUrl");
    assertEquals("Add Impala Service", link.getText());
    assertEquals("/cmf/clusters/1/add-service/index?serviceType=IMPALA" +
      "&returnUrl=MyReturnUrl", link.getUrl());
  }

  @Test
  public void testGetAddServiceLink() {
    DbCluster mockCluster = mock(DbCluster.class);

    when(mockCluster.getId()).thenReturn(1L);
    // Without a service type or return URL, the link has no query string.
    Link link = EntityLinkHelper.getAddServiceLink(mockCluster);
    assertEquals("Add Service", link.getText());
    assertEquals("/cmf/clusters/1/add-service/index", link.getUrl());
  }

  @Test
  public void testGetAddServiceUrl() {
    DbCluster mockCluster = mock(DbCluster.class);

    when(mockCluster.getId()).thenReturn(1L);
    // The plain URL builder gives the same string as the link built with the same type and return
    // URL.
    String url = EntityLinkHelper.getAddServiceUrl(mockCluster, "IMPALA", "MyReturnUrl");
    assertEquals("/cmf/clusters/1/add-service/index?serviceType=IMPALA" +
        "&returnUrl=MyReturnUrl", url);
  }

  @Test
  public void testGetAddKTSClusterWizardLink() {
    // No cluster is involved; the return URL is the only query parameter.
    Link link = EntityLinkHelper.getAddKTSClusterWizardLink("MyReturnUrl");
    assertEquals("Add a dedicated cluster for the Key Trustee Servers", link.getText());
    assertEquals("/cmf/addKtsClusterwizard?returnUrl=MyReturnUrl", link.getUrl());
  }

  @Test
  public void testGetEnableHDFSEncryptionLink() {
    DbCluster mockCluster = mock(DbCluster.class);
    when(mockCluster.getId()).thenReturn(1L);
    Link link = EntityLinkHelper.getEnableHDFSEncryptionLink(mockCluster);
    assertEquals("Set up HDFS Data At Rest Encryption", link.getText());
    assertEquals("/cmf/clusters/1/hdfsEncryption", link.getUrl());
  }

  @Test
  public void testGetLinkForDialogWithParamSpec() {
    DbService mockService = mock(DbService.class);
    when(mockService.getId()).thenReturn(1L);
    ParamSpec<?> mockParamSpec = mock(ParamSpec.class);
    // The display name has one argument, and the link text must equal I18n.t of the whole message;
    // the URL is only checked to contain the template name.
    MessageWithArgs displayName = MessageWithArgs.of("My ParamSpec {0}", "Bar");
    String templateName = "myParameter";
    when(mockParamSpec.getDisplayNameMessage()).thenReturn(displayName);
    when(mockParamSpec.getTemplateName()).thenReturn(templateName);
    
    Link link = EntityLinkHelper.getLinkForDialogWithParamSpec(mockService, mockParamSpec);
    assertTrue(link.getUrl().contains(templateName));
    assertEquals(link.getText(), I18n.t(displayName));
  }
  

}
