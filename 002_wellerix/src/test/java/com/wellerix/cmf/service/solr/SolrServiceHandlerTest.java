/*
 * Unit tests for the Solr service handler that use a mocked service data provider and a mocked
 * Solr service. One test checks how the authentication setting drives `requiresAuthentication`.
 * The others check that the handler's command list depends on the CDH release the handler is built
 * for.
 */
package com.wellerix.cmf.service.solr;

import static com.wellerix.cmf.command.flow.MockUtil.mockSdp;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class SolrServiceHandlerTest {

  @Test
  public void testRequiresAuthentication() {
    SolrServiceHandler sh =
        new SolrServiceHandler(mockSdp(), CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    DbService solr = mock(DbService.class);
    when(solr.getServiceVersion()).thenReturn(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    Map<String, String> configs = Maps.newHashMap();
    configs.put(SolrParams.SOLR_SECURE_AUTHENTICATION.getTemplateName(), "simple");
    // The mock returns this same map object, so changing it later changes what the handler reads
    // without stubbing the mock again.
    when(solr.getServiceConfigsMap()).thenReturn(configs);
    Assert.assertFalse(sh.requiresAuthentication(solr));

    // Switching the value from "simple" to "kerberos" must flip the result from false to true.
    configs.put(SolrParams.SOLR_SECURE_AUTHENTICATION.getTemplateName(), "kerberos");
    Assert.assertTrue(sh.requiresAuthentication(solr));
  }

  @Test
  public void testMigrateSentryPrivilegesC6() {
    // The command must be present when the handler is built for CDH 6.0.0 and absent for CDH
    // 7.0.0.
    SolrServiceHandler sh = new SolrServiceHandler(mockSdp(), CdhReleases.CDH6_0_0);
    Assert.assertTrue("SolrMigrateSentryPrivilegesCommand should be available in C6",
      sh.getServiceCommands().stream().anyMatch(e -> e instanceof SolrMigrateSentryPrivilegesCommand));
  }

  @Test
  public void testMigrateSentryPrivilegesC7() {
    SolrServiceHandler sh = new SolrServiceHandler(mockSdp(), CdhReleases.CDH7_0_0);
    Assert.assertTrue("SolrMigrateSentryPrivilegesCommand should not be available in C7",
      sh.getServiceCommands().stream().noneMatch(e -> e instanceof SolrMigrateSentryPrivilegesCommand));
  }
}
