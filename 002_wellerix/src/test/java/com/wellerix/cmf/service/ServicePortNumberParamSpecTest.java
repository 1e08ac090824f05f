/*
 * Scans the param specs of every registered service handler for inbound PortNumberParamSpecs that
 * name no role types. Each one found is recorded under the handler's type and version. The test
 * fails, printing those entries, unless none are found.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/** Test for {@link PortNumberParamSpec}. */
public class ServicePortNumberParamSpecTest extends MockBaseTest {
  @Test
  public void testFindServicePortNumberParams() {
    Map<String,String> missing = Maps.newHashMap();
    Map<String,String> empty = Maps.newHashMap();

    for (ServiceHandler sh : shr.getAll()) {
      for (ParamSpec ps : ((AbstractServiceHandler)sh).getParamSpecs(ImmutableSet.<ParamSpec<?>>of())) {
        if (ps instanceof PortNumberParamSpec) {
          PortNumberParamSpec pnps = (PortNumberParamSpec)ps;
          if (!pnps.isOutbound() && pnps.getRoleTypes().isEmpty()) {
            // The key is type:version, so if one handler version has several such specs, only the
            // last template name is kept.
            missing.put(sh.getServiceType() + ":" + sh.getVersion().toString(),
                pnps.getTemplateName());
          }
        }
      }
    }
    // Comparing against an empty map, rather than asserting emptiness, puts the offending entries
    // into the failure message.
    Assert.assertEquals("One or more Service level inbound PortNumberParamSpecs is missing role types", empty, missing);
  }
}
