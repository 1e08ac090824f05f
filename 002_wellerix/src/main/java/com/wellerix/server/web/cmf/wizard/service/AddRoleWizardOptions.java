package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.cmf.wizard.service.workload_analytics.AddWorkloadAnalyticsWizardOptions;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Step IDs, URLs and extra steps used by the add role wizard.
 */
public class AddRoleWizardOptions {

  /** The ordered list of step IDs. */
  @JsonProperty
  public final List<String> stepIds;

  /** Reference to the service we are adding a role to */
  public static class ServiceRef {
    public ServiceRef(DbService service) {
      this.serviceName = service.getName();
      this.serviceType = service.getServiceType();
      this.displayName = service.getDisplayName();
      this.version = service.getServiceVersion().getVersion().toString();
    }

    @JsonProperty
    public final String serviceName;

    @JsonProperty
    public final String serviceType;

    @JsonProperty
    public final String displayName;

    @JsonProperty
    public final String version;
  }

  /** Reference to the service we are adding a role to */
  @JsonProperty
  public final ServiceRef serviceRef;

  /** HTML fragment with role assignments. */
  @JsonProperty
  public final String roleAssignmentsUrl;

  /** Check database test connections. */
  @JsonProperty
  public final String checkDbTestConnUrl;

  /** Check database test connection results. */
  @JsonProperty
  public final String checkConnectionResultUrl;

  /** Called to test the connection. */
  @JsonProperty
  public final String testConnectionUrl;

  /** Called to generate configuration review and validation messages. */
  @JsonProperty
  public final String reviewConfigUrl;

  /** Called to commit changes triggered by the wizard. */
  @JsonProperty
  public final String updateUrl;

  /** Called to cleanup any wizard-associated state. */
  @JsonProperty
  public final String cleanUpUrl;

  /** The role types we are adding. */
  @JsonProperty
  public final Collection<String> roleTypes;

  /** The PRE-configuration steps we have. */
  @JsonProperty
  public final List<AjaxStepInfo> preConfigSteps;

  /** The PRE-wizard steps we have. */
  @JsonProperty
  public final List<AjaxStepInfo> initialSteps;

  /**
   * The steps after the review step, before cleanup.
   */
  @JsonProperty
  public final List<AjaxStepInfo> postSteps;

  @JsonIgnore
  private static final GenericAddRoleWizardExtraOptions genericExtraOptions = new GenericAddRoleWizardExtraOptions();

  /**
   * Map from roleType to extra wizard options.
   */
  @JsonIgnore
  public static final Map<String, GenericAddRoleWizardExtraOptions> ROLE_TYPE_TO_EXTRA_OPTIONS = ImmutableMap
      .<String, GenericAddRoleWizardExtraOptions> builder().put(
          MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name(),
          new AddWorkloadAnalyticsWizardOptions()).build();

  private static AddRoleWizardExtraOptions getExtraOptions(String roleType) {
    if (ROLE_TYPE_TO_EXTRA_OPTIONS.containsKey(roleType)) {
      return ROLE_TYPE_TO_EXTRA_OPTIONS.get(roleType);
    }
    return genericExtraOptions;
  }

  /**
   * @param roleTypes The role types that we are adding.
   * @param stepIdOffset A number added to each step ID to make sure it is
   *        unique.
   */
  public AddRoleWizardOptions(DbService service,
      Collection<String> roleTypes, int stepIdOffset) {
    Preconditions.checkNotNull(roleTypes);

    this.serviceRef = new ServiceRef(service);

    String roleType = "";
    // Extra steps are looked up only when exactly one role type is being added. With several or
    // none the key stays "" and the generic options are used.
    if (roleTypes.size() == 1) {
      roleType = Iterables.getOnlyElement(roleTypes, "");
    }

    // Copied into new lists so the options object owns its step lists. The steps must be set
    // before buildStepIds, which reads their sizes.
    this.initialSteps = Lists.newLinkedList(getExtraOptions(roleType)
        .getInitialSteps(service));

    this.preConfigSteps = Lists.newLinkedList(getExtraOptions(roleType)
        .getPreConfigSteps(service));

    this.postSteps = Lists.newLinkedList(getExtraOptions(roleType)
        .getPostSteps(service));

    this.stepIds = buildStepIds(stepIdOffset);

    // The URLs we end up using
    this.roleAssignmentsUrl = CmfPath.AddRoleWizard2.buildAddRoleUrl(service,
        "roleAssignments", null);
    this.checkDbTestConnUrl = CmfPath.AddRoleWizard2.buildAddRoleUrl(service,
        "checkDbTestConn", null);
    // Test connection URLs are fixed, not built per service.
    this.checkConnectionResultUrl = "/cmf/dbTestConn/checkConnectionResult";
    this.testConnectionUrl = "/cmf/dbTestConn/testConnection";
    this.reviewConfigUrl = CmfPath
        .AddRoleWizard2.buildAddRoleUrl(service, "reviewConfig", null);
    this.updateUrl = CmfPath.AddRoleWizard2.buildAddRoleUrl(service,
        "update", null);
    this.cleanUpUrl = CmfPath.AddRoleWizard2.buildAddRoleUrl(service,
        "cleanUp", null);

    this.roleTypes = roleTypes;
  }

  private List<String> buildStepIds(int stepIdOffset) {
    // Offset 0 gives ids with no suffix, such as "reviewStep". Offset 2 gives "reviewStep2", so
    // two wizards on one page do not clash.
    if (stepIdOffset == 0) {
      return buildStepIdsWithSuffix("");
    } else {
      return buildStepIdsWithSuffix("" + stepIdOffset);
    }
  }

  /**
   * The order here is the order of the steps in the wizard: initial steps, role assignments,
   * database check and display, review check, pre-config steps, review, post steps, cleanup. With
   * 1 initial, 0 pre-config and 2 post steps and no suffix, the result has 10 ids.
   */
  private List<String> buildStepIdsWithSuffix(String suffix) {
    List<String> ret = Lists.newArrayList();
    if (initialSteps != null) {
      for (int i = 0; i < initialSteps.size(); i++) {
        ret.add("initialAjaxStep" + i + suffix);
      }
    }
    ret.add("roleAssignmentsStep" + suffix);
    ret.add("checkDbTestConnStep" + suffix);
    ret.add("showDbTestConnStep" + suffix);
    ret.add("checkReviewStep" + suffix);

    if (preConfigSteps != null) {
      for (int i = 0; i < preConfigSteps.size(); i++) {
        ret.add("ajaxStep" + i + suffix);
      }
    }
    ret.add("reviewStep" + suffix);
    if (postSteps != null) {
      for (int i = 0; i < postSteps.size(); i++) {
        ret.add("postAjaxStep" + i + suffix);
      }
    }
    ret.add("cleanUpStep" + suffix);

    return ret;
  }
}
