/*
 * Serves the first page of the add-queue-manager wizard for one cluster. Inside a read-only
 * transaction it reads the cluster and its first YARN service. It gathers total vcores, configured
 * memory, the ResourceManager base role config group and its scheduler class. These go as
 * parameters to a client-side page component, which is rendered as the response. Each value beyond
 * the cluster is added only when its source exists, so the page has to cope with missing keys.
 */
package com.wellerix.server.web.cmf.wizard.service.queue_manager;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.RoleConfigGroupInfo;
import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.rman.pools.PoolsPageModel;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AddQueueManagerWizardController extends WebController {

  private static final Logger LOG =
      LoggerFactory.getLogger(AddQueueManagerWizardController.class);

  private static final String URL_PREFIX = "clusters/{clusterId}/addQueueManager/";

  /**
   * Handles GET clusters/{clusterId}/addQueueManager/convertFStoCS. The entity manager opened here
   * is closed in the finally block whether rendering succeeds or throws.
   */
  @RequestMapping(value = URL_PREFIX + "convertFStoCS", method = RequestMethod.GET)
  public ModelAndView renderConvertFSToCS(@PathVariable long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The handler only reads, so the transaction is begun read-only and for rollback, and
      // nothing it touches is kept.
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      // Only the first YARN service found is used; when there is none, the page gets just the
      // cluster parameter.
      List<DbService> yarnServices = cmfEM.findServicesInClusterByType(
          cluster,
          "YARN");

      SimpleKOComponent page =
          JSPageController.getSimpleKOComponent("cloudera/cmf/wizard/service/queue_manager/ConvertFSToCSPage");
      // ImmutableMap.Builder rejects null values and build() rejects duplicate keys, which is why
      // schedulerClass is checked for null and each key is put at most once.
      ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
      b.put("cluster", new ClusterInfo(cluster));
      if (!yarnServices.isEmpty()) {
        DbService yarnService = yarnServices.iterator().next();
        // The vcore and memory totals come from the pools page model built for that one YARN
        // service.
        PoolsPageModel poolsModel = new PoolsPageModel(yarnService);
        b.put("totalCPU", poolsModel.getTotalVCores());
        b.put("totalMemory", poolsModel.getTotalConfiguredMemory());
        DbRoleConfigGroup group = yarnService.getBaseRoleConfigGroup(
            YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
        // Without a ResourceManager base group, neither the group nor the scheduler class is
        // passed to the page.
        if (group != null) {
          b.put("yarnResourceManagerGroup", new RoleConfigGroupInfo(group));
          try {
            String schedulerClass =
                YarnParams.RM_SCHEDULER_CLASS.extract(group);
            if (schedulerClass != null) {
              b.put("schedulerClass", schedulerClass);
            }
          } catch (ParamParseException ex) {
            LOG.error(String.format("Scheduler Class is invalid: %s", ex.getMessage()));
          }
        }
      }
      page.setParameters(b.build());
      return JamonModelAndView.of(page.makeRenderer("convertFSToCS"));
    } finally {
      cmfEM.close();
    }
  }
}
