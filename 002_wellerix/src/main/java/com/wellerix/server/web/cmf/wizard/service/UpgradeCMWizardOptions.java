package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Object representing the options used for the "UpgradeCM" wizard.
 */
public class UpgradeCMWizardOptions {

  @JsonProperty
  public final List<AddServiceWizardOptions> services;

  /**
   * Filled by the constructor loop, one entry per service in the role-type map.
   */
  @JsonProperty
  public final List<AddRoleWizardOptions> roles = Lists.newLinkedList();

  @JsonProperty
  public final boolean needsReview;

  /**
   * The order is significant: UpgradeCMWizardImpl consumes these ids positionally. Example: with
   * review required there are 4 + 5 = 9 ids; without review, 5.
   */
  @JsonProperty
  public final List<String> stepIds;


  /**
   * Construct the options for the upgrade CM wizard.
   *
   * @param cmfEM                the entity manager
   * @param sdp                  the Service Data provider
   * @param shr                  the Service Handler Registry
   * @param hasMgmtService       true if the cluster has a MGMT service already
   * @param servicesToRoleTypes  Mapping between Services and role types
   * @param requiresMgmtReview  Flag to indicate that MGMT service review is required
   * @param scmParamTrackerStore the SCM param tracker store
   */
  public UpgradeCMWizardOptions(CmfEntityManager cmfEM,
                          ServiceDataProvider sdp,
                          ServiceHandlerRegistry shr,
                          boolean hasMgmtService,
                          Multimap<DbService, String> servicesToRoleTypes,
                          boolean requiresMgmtReview,
                          ScmParamTrackerStore scmParamTrackerStore) {

    this.services = Lists.newLinkedList();
    ImmutableList.Builder<String> stepIdsBuilder = ImmutableList.builder();
    // groupIndex is shared between services and roles, so the indexes are unique across both. For
    // example, with no MGMT service and two role entries, the indexes are 0, 1 and 2.
    int groupIndex = 0;

    if (requiresMgmtReview) {
      stepIdsBuilder.add("mgmtCheckDbSetupStep");
      stepIdsBuilder.add("mgmtShowDbSetupStep");
      stepIdsBuilder.add("reviewUpgradeConfigStep");
      stepIdsBuilder.add("updateUpgradeConfigStep");
    }
    // If there is no MGMT service yet
    if (!hasMgmtService) {
      AddServiceWizardOptions serviceOptions =
          new AddServiceWizardOptions(cmfEM,
              sdp,
              shr,
              null,
              "MGMT",
              null, groupIndex++);
      services.add(serviceOptions);
    }
    stepIdsBuilder.add("generateCredentials");
    stepIdsBuilder.add("confirmRestartMgmtStep");
    stepIdsBuilder.add("restartMgmtStep");
    stepIdsBuilder.add("restartMgmtCommandDetailsStep");
    stepIdsBuilder.add("upgradeCMFinish");
    stepIds = stepIdsBuilder.build();


    // The role types to role wizard options.
    for (Map.Entry<DbService, Collection<String>> entry
        : servicesToRoleTypes.asMap().entrySet()) {

      DbService service = entry.getKey();
      AddRoleWizardOptions roleOptions =
          new AddRoleWizardOptions(service, entry.getValue(), groupIndex++);
      this.roles.add(roleOptions);
    }

    needsReview = requiresMgmtReview;
  }
}
