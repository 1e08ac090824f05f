/*
 * Builds the option set the add-service wizard page is rendered from; fields marked JsonProperty
 * are serialized for the page script, and JsonIgnore fields are kept for server-side use. The
 * constructor looks up per-service-type extra options to get four lists of extra steps. It then
 * derives the ordered step ids from those lists and from serviceVersion, and builds the
 * cluster-scoped step URLs. Last, it resolves the available service handlers, the single handler
 * for serviceType, and a per-type count of existing services. The step lists and serviceVersion
 * must be assigned before buildStepIds runs, because buildStepIdsWithSuffix reads them from the
 * fields.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ExpressWizardServiceHelper;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.cmf.wizard.service.adls.AddAdlsWizardOptions;
import com.wellerix.server.web.cmf.wizard.service.atlas.AddAtlasWizardOptions;
import com.wellerix.server.web.cmf.wizard.service.aws_s3.AddAWSS3WizardOptions;
import com.wellerix.server.web.cmf.wizard.service.hive_on_tez.AddHiveOnTezWizardOptions;
import com.wellerix.server.web.cmf.wizard.service.keytrustee.AddKeyTrusteeWizardOptions;
import com.wellerix.server.web.cmf.wizard.service.keytrustee_server.AddKeyTrusteeServerWizardOptions;
import com.wellerix.server.web.cmf.wizard.service.kms.AddKMSWizardOptions;
import com.wellerix.server.web.cmf.wizard.service.queue_manager.AddQueueManagerWizardOptions;
import com.wellerix.server.web.common.Humanize;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Options needed to render the add service wizard.
 */
public class AddServiceWizardOptions {

  /**
   * The ids corresponding to each wizard step
   */
  @JsonProperty
  public final List<String> stepIds;

  /**
   * Serializable snapshot of the cluster; a null cluster gives name "", id 0 and the version of
   * the management release.
   */
  public static class ClusterRef {
    public final String name;
    public final Long id;
    public final String version;

    public ClusterRef(DbCluster cluster) {
      if (cluster != null) {
        name = cluster.getName();
        id = cluster.getId();
      } else {
        name = "";
        id = 0L;
      }
      // getRelease falls back to CmReleases.MGMT, so the version is set even when cluster is null.
      version = AddServiceWizardOptions.getRelease(cluster).getVersion().toString();
    }
  }

  /**
   * Serialized as a ClusterRef rather than the DbCluster entity, so the page receives only name,
   * id and version.
   */
  @JsonProperty
  public final ClusterRef cluster;

  /**
   * NON_EMPTY leaves the key out of the JSON when the value is null or "".
   */
  @JsonProperty
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public final String serviceType;

  @JsonProperty
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public final String serviceVersion;

  @JsonProperty
  public final String selectDependenciesUrl;

  @JsonProperty
  public final String roleAssignmentsUrl;

  @JsonProperty
  public final String checkDbTestConnUrl;

  @JsonProperty
  public final String checkConnectionResultUrl;

  @JsonProperty
  public final String testConnectionUrl;

  @JsonProperty
  public final String reviewConfigUrl;

  @JsonProperty
  public final String updateUrl;

  @JsonProperty
  public final String firstRunUrl;

  @JsonProperty
  public final String cleanUpUrl;

  /**
   * Service types affected by missing components, as a map view of the HostUtils result; empty
   * when there is no cluster.
   */
  @JsonProperty
  public final Map<String, Collection<String>> missingServiceTypes;

  /**
   * The wizard steps that need to be rendered before the configuration
   * review step.
   */
  @JsonProperty
  public final List<AjaxStepInfo> preConfigSteps;

  /**
   * The wizard steps that need to be rendered after role assignment, but before
   * db setup.
   */
  @JsonProperty
  public final List<AjaxStepInfo> postRoleAssignmentSteps;

  /**
   * The wizard steps that need to be rendered at the beginning of the wizard,
   * before dependency selection.
   */
  @JsonProperty
  public final List<AjaxStepInfo> initialSteps;

  /**
   * Steps rendered after first run and command details and before clean-up, as ordered by
   * buildStepIdsWithSuffix.
   */
  @JsonProperty
  public final List<AjaxStepInfo> postSteps;

  /**
   * Kept for reference; the step ids are already built from it in the constructor.
   */
  @JsonIgnore
  private final int stepIdOffset;

  /**
   * Service type to number of existing services in the cluster; every type in serviceHandlers has
   * an entry, starting at 0.
   */
  @JsonIgnore
  public final Map<String, Integer> serviceCount;

  @JsonIgnore
  private static final ExpressWizardServiceHelper HELPER = new ExpressWizardServiceHelper();

  /**
   * Sorted by name when a cluster is given; otherwise taken by release from the registry.
   */
  @JsonIgnore
  public final List<ServiceHandler> serviceHandlers;

  /**
   * Null when no serviceType is given; isRoleAssignmentsNeeded relies on that.
   */
  @JsonIgnore
  public final ServiceHandler serviceHandler;

  @JsonIgnore
  private static final GenericAddServiceWizardExtraOptions genericExtraOptions =
      new GenericAddServiceWizardExtraOptions();

  /**
   * Extra options keyed by service type string; getExtraOptions checks this map first.
   */
  @JsonIgnore
  public static final Map<String, GenericAddServiceWizardExtraOptions> SERVICE_TYPE_FOR_INSTALL_EXCLUSION_TO_EXTRA_OPTIONS =
    ImmutableMap.<String, GenericAddServiceWizardExtraOptions>builder()
      .put("KEYTRUSTEE_SERVER", new AddKeyTrusteeServerWizardOptions())
      .put("KEYTRUSTEE", new AddKeyTrusteeWizardOptions("KEYTRUSTEE", "KMS_KEYTRUSTEE"))
      .put("RANGER_KMS_KTS", new AddKeyTrusteeWizardOptions("RANGER_KMS_KTS", "RANGER_KMS_SERVER_KTS"))
      .put("KMS", new AddKMSWizardOptions("KMS"))
      .put("THALES_KMS", new AddKMSWizardOptions("THALES_KMS"))
      .put("LUNA_KMS", new AddKMSWizardOptions("LUNA_KMS"))
      .put("AWS_S3", new AddAWSS3WizardOptions())
      .put("ADLS_CONNECTOR", new AddAdlsWizardOptions())
      .build();

  /**
   * Checked second by getExtraOptions; its keys do not overlap the map above.
   */
  @JsonIgnore
  public static final Map<String, GenericAddServiceWizardExtraOptions> SERVICE_TYPE_FOR_UPGRADE_TO_EXTRA_OPTIONS =
    ImmutableMap.<String, GenericAddServiceWizardExtraOptions>builder()
      .put("HIVE_ON_TEZ", new AddHiveOnTezWizardOptions())
      .put("ATLAS", new AddAtlasWizardOptions())
      .put("QUEUEMANAGER", new AddQueueManagerWizardOptions())
      .build();

  /**
   * Resolves extra options by looking in the install-exclusion map, then the upgrade map, and
   * otherwise returns the shared generic instance; a null type matches neither map and gets the
   * default.
   */
  private static AddServiceWizardExtraOptions getExtraOptions(String serviceType) {
    if (SERVICE_TYPE_FOR_INSTALL_EXCLUSION_TO_EXTRA_OPTIONS.containsKey(serviceType)) {
      return SERVICE_TYPE_FOR_INSTALL_EXCLUSION_TO_EXTRA_OPTIONS.get(serviceType);
    }

    if (SERVICE_TYPE_FOR_UPGRADE_TO_EXTRA_OPTIONS.containsKey(serviceType)) {
      return SERVICE_TYPE_FOR_UPGRADE_TO_EXTRA_OPTIONS.get(serviceType);
    }

    // return the default
    return genericExtraOptions;
  }

  /**
   * Initialize all required fields for use by the template.
   */
  public AddServiceWizardOptions(CmfEntityManager cmfEM, ServiceDataProvider sdp,
      ServiceHandlerRegistry shr, DbCluster cluster, String serviceType, String serviceVersion, int stepIdOffset) {
    // populate the fixed fields
    this.cluster = new ClusterRef(cluster);
    this.serviceType = serviceType;
    this.serviceVersion = serviceVersion;

    // customize the initial / pre / post steps
    this.initialSteps =
        Lists.newLinkedList(getExtraOptions(serviceType).getInitialSteps(cluster));

    // Each step list is copied into a new LinkedList built from what the extra options return for
    // this cluster.
    this.postRoleAssignmentSteps =
        Lists.newLinkedList(getExtraOptions(serviceType).getPostRoleAssignmentSteps(cluster));

    this.preConfigSteps =
        Lists.newLinkedList(getExtraOptions(serviceType).getPreConfigSteps(cluster));

    this.postSteps =
        Lists.newLinkedList(getExtraOptions(serviceType).getPostSteps(cluster));

    // generate the step ids
    this.stepIdOffset = stepIdOffset;
    // Must follow the four step lists and serviceVersion, because buildStepIdsWithSuffix reads
    // those fields.
    this.stepIds = buildStepIds(stepIdOffset);

    // generate the ajax step urls
    this.selectDependenciesUrl = CmfPath.AddServiceWizard2.buildGetUrl(cluster, "selectDependencies");
    this.roleAssignmentsUrl = CmfPath.AddServiceWizard2.buildGetUrl(cluster, "roleAssignments");
    this.checkDbTestConnUrl = CmfPath.AddServiceWizard2.buildGetUrl(cluster, "checkDbTestConn");
    // The two database test-connection URLs are fixed paths, not scoped to the cluster.
    this.checkConnectionResultUrl = "/cmf/dbTestConn/checkConnectionResult";
    this.testConnectionUrl = "/cmf/dbTestConn/testConnection";
    this.reviewConfigUrl = CmfPath.AddServiceWizard2.buildGetUrl(cluster, "reviewConfig");
    this.updateUrl = CmfPath.AddServiceWizard2.buildGetUrl(cluster, "update");
    this.firstRunUrl = CmfPath.AddServiceWizard2.buildGetUrl(cluster, "firstRun");
    this.cleanUpUrl = CmfPath.AddServiceWizard2.buildGetUrl(cluster, "cleanUp");

    // populate dependent fields if we have a cluster
    if (cluster != null) {
      // Only with a cluster are missing components checked and the handlers gathered through the
      // helper.
      this.missingServiceTypes =
        HostUtils.getServicesAffectedByMissingComponents(cluster, false).asMap();
      this.serviceHandlers =
        Humanize.sortServiceHandlersByName(HELPER.getAllServiceHandlers(cluster, shr, false));
    } else {
      this.missingServiceTypes = Collections.emptyMap();

      // cluster is null on this branch, so this always yields CmReleases.MGMT.
      Release serviceRelease = getRelease(cluster);
      this.serviceHandlers = shr.getAllByVersion(serviceRelease);
    }

    if (serviceType != null) {
      if (serviceVersion != null) {
        // An explicit version is parsed as a "CDH" release; without one the handler is resolved
        // against the cluster.
        this.serviceHandler =
            shr.get(serviceType, Release.parse("CDH", serviceVersion));
      } else {
        this.serviceHandler = shr.get(serviceType, cluster);
      }
    } else {
      this.serviceHandler = null;
    }

    // Runs last because it needs this.serviceHandlers to seed a zero count for every known type.
    this.serviceCount = getServiceCountByType(cmfEM, cluster, this.serviceHandlers);

  }

  /**
   * Count the existing services in the cluster by type.
   */
  private Map<String, Integer> getServiceCountByType(CmfEntityManager cmfEM,
      DbCluster cluster, Collection<ServiceHandler> serviceHandlers) {
    // First gives every handler type a 0, then adds one for each service in the cluster; a type
    // with no handler still gets counted from 0. For example, handlers KMS and ATLAS plus two KMS
    // services give {KMS=2, ATLAS=0}.
    Map<String, Integer> serviceCount = Maps.newHashMap();

    for (ServiceHandler serviceHandler : serviceHandlers) {
      String serviceType = serviceHandler.getServiceType();
      serviceCount.put(serviceType, 0); // initialize with 0
    }

    for (DbService service : cmfEM.findServicesInCluster(cluster)) {
      String serviceType = service.getServiceType();

      Integer count = serviceCount.get(serviceType);
      if (count == null) {
        count = 0;
      }

      serviceCount.put(serviceType, count.intValue() + 1 );
    }
    return serviceCount;
  }

  /**
   * Cluster's CDH version, or CmReleases.MGMT when there is no cluster.
   */
  private static Release getRelease(DbCluster cluster) {
    return cluster != null ? cluster.getCdhVersion() : CmReleases.MGMT;
  }

  /**
   * Return the ids for all steps in the wizard. Take into account the
   * provided offset
   */
  private List<String> buildStepIds(int stepIdOffset) {
    // Offset 0 adds no suffix; any other offset appends its decimal digits, so offset 2 turns
    // "reviewStep" into "reviewStep2".
    if (stepIdOffset == 0) {
      return buildStepIdsWithSuffix("");
    } else {
      return buildStepIdsWithSuffix("" + stepIdOffset);
    }
  }

  /**
   * Helper method to build out the step IDs for index based steps.
   */
  private List<String> buildStepIdsWithSuffix(String suffix) {
    // Ids follow the wizard's order. With one initial step, no other extra steps, a null
    // serviceVersion and no suffix, the result is 11 ids: selectServiceTypeStep, initialAjaxStep0,
    // selectDependenciesStep, roleAssignmentsStep, checkDbTestConnStep, showDbTestConnStep,
    // checkReviewStep, reviewStep, firstRunStep, commandDetailsStep, cleanUpStep.
    List<String> ret = Lists.newArrayList();

    ret.add("selectServiceTypeStep" + suffix);

    // Initial Steps
    if (initialSteps != null) {
      for (int i = 0; i < initialSteps.size(); i++) {
        // The index comes before the suffix, so index 0 with suffix "2" gives "initialAjaxStep02".
        ret.add("initialAjaxStep" + i + suffix);
      }
    }

    ret.add("selectDependenciesStep" + suffix);
    ret.add("roleAssignmentsStep" + suffix);

    // Post Role Assignment Steps
    if (postRoleAssignmentSteps != null) {
      for (int i = 0; i < postRoleAssignmentSteps.size(); i++) {
        ret.add("postRoleAssignmentAjaxStep" + i + suffix);
      }
    }

    ret.add("checkDbTestConnStep" + suffix);
    ret.add("showDbTestConnStep" + suffix);
    ret.add("checkReviewStep" + suffix);

    // Pre-configuration steps
    if (preConfigSteps != null) {
      for (int i = 0; i < preConfigSteps.size(); i++) {
        // Pre-configuration steps use the bare "ajaxStep" prefix.
        ret.add("ajaxStep" + i + suffix);
      }
    }

    ret.add("reviewStep" + suffix);

    // the first run and command details steps are only added when no
    // service version is given
    if (this.serviceVersion == null) {
      ret.add("firstRunStep" + suffix);
      ret.add("commandDetailsStep" + suffix);
    }

    // Post steps go after first run and command details and before clean-up.
    if (this.postSteps != null) {
      for (int i = 0; i < this.postSteps.size(); i++) {
        ret.add("postAjaxStep" + i + suffix);
      }
    }

    ret.add("cleanUpStep" + suffix);

    return ret;
  }

  /**
   * True only when a handler was resolved and it has at least one role handler.
   */
  public boolean isRoleAssignmentsNeeded() {
    return serviceHandler != null && !serviceHandler.getRoleHandlers().isEmpty();
  }

  /**
   * The finish texts are looked up from the extra options for serviceType on each call; an
   * unmatched type uses the generic options.
   */
  public String getFinishStepTitle() {
    return getExtraOptions(this.serviceType).getFinishStepTitle();
  }

  public String getFinishStepDetail() {
    return getExtraOptions(this.serviceType).getFinishStepDetail();
  }

  public String getFinishStepNote() {
    return getExtraOptions(this.serviceType).getFinishStepNote();
  }

  /**
   * Unlike the finish texts, the role-assignment texts are given the service type.
   */
  public String getRoleAssignmentsStepTitle() {
    return getExtraOptions(this.serviceType).getRoleAssignmentsStepTitle(this.serviceType);
  }

  public String getRoleAssignmentsStepDetail() {
    return getExtraOptions(this.serviceType).getRoleAssignmentsStepDetail(this.serviceType);
  }
}
