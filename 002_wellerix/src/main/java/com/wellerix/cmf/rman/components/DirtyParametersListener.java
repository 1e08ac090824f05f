package com.wellerix.cmf.rman.components;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DirtyParametersListener implements ConfigUpdateListener {
  private final OperationsManager om;
  private final ServiceHandlerRegistry shr;

  @Autowired
  public DirtyParametersListener(OperationsManager om, ServiceHandlerRegistry shr) {
    this.om = om;
    this.shr = shr;
    // Registration runs in the constructor, so every instance created starts receiving config
    // updates right away.
    om.addConfigUpdateListener(this);
  }

  @Override
  public void onConfigUpdate(
      CmfEntityManager cmfEM,
      Multimap<ParamSpec<?>, ConfigChange> configChanges) {
    Set<DbService> clean = Sets.newHashSet();
    Set<DbService> dirty = Sets.newHashSet();
    for (Map.Entry<ParamSpec<?>, ConfigChange> e : configChanges.entries()) {
      ParamSpec<?> ps = e.getKey();
      ConfigChange cc = e.getValue();
      // Writing the last allocation percentage marks an allocation completing, so that service is
      // cleared rather than marked dirty.
      if (cc.getConfigScope() == Enums.ConfigScope.SERVICE &&
          Objects.equal(ps.getId(), ResourceManagementParams.LAST_ALLOCATION_PERCENTAGE)) {
        // If we are changing the allocated percentage for a service, then it is the result of an allocation
        // toggling the dirty parameter.
        clean.add(cc.getService());
      } else if (
          (cc.getConfigScope() == Enums.ConfigScope.SERVICE ||
              cc.getConfigScope() == Enums.ConfigScope.ROLE_CONFIG_GROUP ||
              cc.getConfigScope() == Enums.ConfigScope.ROLE) &&
              ps.getAutoConfigWizard() == AutoConfigWizard.RM) {
        // If we are changing any service, role config group or role scoped config parameter that may be involved
        // in resource management, mark the service as dirty. We err on the side of marking things dirty if
        // they might not actually need to be.
        dirty.add(cc.getService());
      }
    }
    // Clean services are reset first and, through the set difference below, win over any dirty
    // mark from the same batch of changes.
    for (DbService s : clean) {
      toggleDirty(cmfEM, s, false);
    }
    for (DbService s : Sets.difference(dirty, clean)) {
      toggleDirty(cmfEM, s, true);
    }
  }

  private void toggleDirty(CmfEntityManager cmfEM, DbService service, boolean dirty) {
    // Every service reaching this point must declare the dirty param; otherwise checkNotNull
    // throws.
    BooleanParamSpec ps = shr.get(service)
        .getConfigSpec().getParam(ResourceManagementParams.DIRTY);
    Preconditions.checkNotNull(ps);
    om.setConfig(cmfEM, ps, dirty, service, null, null, null, null);
  }
}
