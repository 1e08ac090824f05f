/*
 * Checks the keys and names that ProxyUserParamSpecs.proxyUserParamSpec derives for an Oozie
 * proxy-user hosts list on the MapReduce service.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class ProxyUserParamSpecsTest {

  @Test
  public void testProxyUserParamSpecsFields() {

    // From service type MAPREDUCE, user type OOZIE and param type HOSTS, the template name becomes
    // oozie_proxy_user_hosts_list. The description and display-name keys embed the lowercased
    // service type and that template name.
    StringListParamSpec testPS = ProxyUserParamSpecs.proxyUserParamSpec(
        "MAPREDUCE",
        ProxyUserParamSpecs.ProxyUserType.OOZIE,
        ProxyUserParamSpecs.ProxyParamType.HOSTS,
        Constants.SERVICE_ALL_VERSIONS_SET,
        ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER));

    assertEquals(
        "config.mapreduce.service.oozie_proxy_user_hosts_list.description",
        testPS.getDescriptionKey());
    assertEquals(
        "config.mapreduce.service.oozie_proxy_user_hosts_list.display_name",
        testPS.getDisplayNameKey());
    assertEquals("oozie_proxy_user_hosts_list", testPS.getTemplateName());
    assertEquals("config.common.proxy.display_group", testPS.getDisplayGroupKey());

    // The property name has the hadoop.proxyuser.<user>.<param> shape, which gives
    // hadoop.proxyuser.oozie.hosts for any release, including Release.NULL.
    assertEquals("hadoop.proxyuser.oozie.hosts", testPS.getPropertyName(Release.NULL));
  }

}
