/*
 * Checks that the Sqoop server role handler's resources include a directory resource at
 * "/var/lib/sqoop2". The role, host and service are Mockito mocks, and the SCM auto-TLS setting is
 * stubbed to NONE. The role handler is built from a Sqoop service handler, initialized, and asked
 * for resources twice with a hand-built config map. The second time, the configured metastore data
 * directory is changed.
 */
package com.wellerix.cmf.service.sqoop;

import static com.wellerix.cmf.command.flow.MockUtil.mockSdp;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class SqoopServerRoleHandlerTest {

  @Test
  public void testResourcesContainPathForExtJars() {
    ServiceDataProvider sdp = mockSdp();
    
    DbRole r = mock(DbRole.class);
    DbHost h = mock(DbHost.class);
    when(h.getIpAddress()).thenReturn("1.1.1.1");
    when(r.getHost()).thenReturn(h);
    when(r.getConfigsMap()).thenReturn(Maps.<String, String>newHashMap());
    DbService s = mock(DbService.class);
    when(s.getServiceVersion() ).thenReturn(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    when(r.getService()).thenReturn(s);

    // The auto-TLS setting is stubbed to NONE through the tracker store of this `sdp`, the one the
    // role handler receives.
    when(sdp.getScmParamTrackerStore().get(ScmParams.AUTO_TLS_SERVICES))
        .thenReturn(ScmParams.AutoTLSServicesType.NONE);

    // The service handler gets its own `mockSdp()` instance, separate from the `sdp` passed to the
    // role handler.
    SqoopServiceHandler sh = new SqoopServiceHandler(mockSdp(), CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    SqoopServerRoleHandler rh = new SqoopServerRoleHandler(sh, sdp);
    // `initialize` runs before `makeResources`.
    rh.initialize();
    Map<String, Object> confData = Maps.newHashMap();
    confData.put(SqoopParams.SQOOP_HTTP_PORT.getTemplateName(), 12000L);
    confData.put(SqoopParams.SQOOP_ADMIN_PORT.getTemplateName(), 8005L);
    confData.put(SqoopParams.SQOOP_PROCESS_USER_NAME.getTemplateName(), "sqoop2");
    confData.put(SqoopParams.SQOOP_PROCESS_GROUP_NAME.getTemplateName(), "sqoop");
    confData.put(SqoopParams.SQOOP_METASTORE_DATA_DIR.getTemplateName(), "/var/lib/sqoop2");
    confData.put(CommonParamSpecs.OOM_HEAP_DUMP_DIR.getTemplateName(), "/tmp");
    confData.put(CommonParamSpecs.OOM_HEAP_DUMP_ENABLED.getTemplateName(), true);
    confData.put(CommonParamSpecs.OOM_SIGKILL_ENABLED.getTemplateName(), true);

    checkResourcesContainPathForExtJars(rh.makeResources(r, confData));

    // Even with the data directory changed to "/blah", the check still expects "/var/lib/sqoop2",
    // so that path must not come from this setting.
    confData.put(SqoopParams.SQOOP_METASTORE_DATA_DIR.getTemplateName(), "/blah");
    checkResourcesContainPathForExtJars(rh.makeResources(r, confData));
  }
  
  private void checkResourcesContainPathForExtJars(List<ResourceUnion> ruList) {
    // Passes if any resource in the list is a directory with exactly that path. It stops at the
    // first match.
    boolean found = false;
    for (ResourceUnion ru : ruList) {
      if (ru.getDirectory() != null // if dir is not set, NPE will be thrown
          && ru.getDirectory().getPath().equals("/var/lib/sqoop2")) {
        found = true;
        break;
      }
    }
    Assert.assertTrue(found);
  }
}
