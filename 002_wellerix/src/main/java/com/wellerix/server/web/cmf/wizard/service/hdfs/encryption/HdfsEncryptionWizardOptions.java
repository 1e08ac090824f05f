/*
 * Builds the JSON options model for the HDFS encryption wizard of one cluster. The constructor
 * reads the entity manager, parcel inventory, feature manager, service handlers and status
 * provider into flags, then turns those flags into an ordered checklist of wizard steps for each
 * supported key provider kind. Each step is a WizardStepState with a description, an optional
 * link, a done flag and a reason, shaped by the current user's authorities. JsonProperty fields go
 * to the page; the JsonIgnore fields only feed step building and getDependentKMSService. The step
 * lists are computed last because every step builder reads flags set earlier in the constructor.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs.encryption;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.parcel.ParcelException;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.StatusProvider;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.parcel.ParcelInventory;
import com.wellerix.server.web.cmf.wizard.service.keytrustee_server.AddKeyTrusteeServerHelper;
import com.wellerix.server.web.cmf.wizard.service.keytrustee_server.KeyTrusteeServerInfo;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.ExternalLink;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.List;

import org.joda.time.Instant;

/**
 * Immutable once built: every field is final and each step list is an ImmutableList.
 */
public class HdfsEncryptionWizardOptions {

  @JsonProperty
  private final String returnUrl;
  @JsonProperty
  private final boolean hasHDFSService;
  @JsonProperty
  private final boolean hasKeyTrusteeFeature;
  @JsonProperty
  private final List<KeyTrusteeServerInfo> keytrusteeServers;
  @JsonProperty
  private final boolean hasKeyTrusteeComponent;
  @JsonProperty
  private final boolean hasKeyTrusteeParcelActivated;
  @JsonProperty
  private final boolean hasKeyTrusteeService;
  @JsonProperty
  private final boolean hasJavaKMSService;
  @JsonProperty
  private final boolean hasThalesKMSService;
  @JsonProperty
  private final boolean hasLunaKMSService;
  @JsonProperty
  private final boolean hasRangerKMSDBService;
  @JsonProperty
  private final boolean hasRangerKMSKTSService;
  /**
   * True when the HDFS KMS connector setting names a service of type KMS.
   */
  @JsonProperty
  private final boolean isHDFSServiceDependOnKMS;
  @JsonProperty
  private final boolean isHDFSServiceDependOnThalesKMS;
  @JsonProperty
  private final boolean isHDFSServiceDependOnLunaKMS;
  @JsonProperty
  private final boolean isHDFSServiceDependOnKeyTrustee;
  @JsonProperty
  private final boolean isHDFSServiceDependOnRangerKMSDB;
  @JsonProperty
  private final boolean isHDFSServiceDependOnRangerKMSKTS;
  /**
   * True only when the first HDFS service reports a STALE configuration; false when the cluster
   * has no HDFS service.
   */
  @JsonProperty
  private final boolean isHDFSServiceStale;
  @JsonProperty
  public final boolean isKerberosEnabled;
  @JsonProperty
  private final boolean isTLSEnabled;
  /**
   * True when the helper's getEmptyKeyTrusteeServerClusters returned at least one cluster.
   */
  @JsonProperty
  private final boolean hasEmptyKeyTrusteeServerClusters;

  /**
   * Nine steps in setup order for the KEYTRUSTEE provider; see calculateKTBasedKMSSteps.
   */
  @JsonProperty
  private final List<WizardStepState> keytrusteeSteps;
  @JsonProperty
  private final List<WizardStepState> rangerKMSDBSteps;
  /**
   * Eight steps: the keytrusteeSteps flow without the KT parcel step, and its add-service step
   * skips the component check.
   */
  @JsonProperty
  private final List<WizardStepState> rangerKMSKTSSteps;

  /**
   * Five steps each, for Java KMS here and for Ranger KMS DB, built by calculateKMSSteps.
   */
  @JsonProperty
  private final List<WizardStepState> javaKMSSteps;
  /**
   * Seven steps each for the two HSM-backed providers, built by calculateHSMKMSSteps.
   */
  @JsonProperty
  private final List<WizardStepState> thalesKMSSteps;
  @JsonProperty
  private final List<WizardStepState> lunaKMSSteps;
  /**
   * Anchor that the tutorial step's link opens as a modal dialog.
   */
  @JsonProperty
  public final String validateDataUrl;

  @JsonProperty
  private final ClusterInfo cluster;

  /**
   * Kept only for step building; getAddKeyTrusteeServerServiceStep and getInstallKTSParcelStep act
   * on its first element.
   */
  @JsonIgnore
  private final List<DbCluster> emptyKTSClusters;
  /**
   * One shared helper, used for KTS lookups and for the display service type in messages.
   */
  @JsonIgnore
  private static final AddKeyTrusteeServerHelper KTS_HELPER = new AddKeyTrusteeServerHelper();


  // Only one downstream KMS can be used for HDFS
  @JsonIgnore
  private final DbService dependentKMS;

  /**
   * Prefix joined to every key passed to t().
   */
  private static final String I18N_PREFIX =
      "message.wizard.service.hdfs.encryption.gettingStarted.";

  /**
   * Package-private; needs an open entity manager. Most flags come from the given cluster, but the
   * KTS server list and empty KTS cluster list come from the helper's own queries.
   */
  HdfsEncryptionWizardOptions(CmfEntityManager cmfEM,
                              ServiceDataProvider sdp,
                              FeatureManager fm,
                              StatusProvider provider,
                              ServiceHandlerRegistry shr,
                              DbCluster cdhCluster) {
    // Throws IllegalArgumentException when the entity manager is closed, before any query runs.
    Preconditions.checkArgument(cmfEM.isOpen());

    cluster = new ClusterInfo(cdhCluster);

    // Every link built by the steps carries this URL so the user returns to the wizard page.
    returnUrl = CmfPath.Cluster.buildGetUrl(cdhCluster,
        "hdfsEncryption");

    hasKeyTrusteeFeature = fm.hasFeature(ProductState.Feature.KEYTRUSTEE);
    validateDataUrl = "#tutorialDialog";

    // Check HDFS Service
    List<DbService> hdfsServices = cmfEM.findServicesInClusterByType(cdhCluster, "HDFS");
    // Only the first HDFS service found is examined below; any others are ignored.
    hasHDFSService = !hdfsServices.isEmpty();

    // Check KTS (Server and/or Cluster)
    keytrusteeServers = KTS_HELPER.getKeyTrusteeServerInfos(cmfEM);
    emptyKTSClusters = KTS_HELPER.getEmptyKeyTrusteeServerClusters(cmfEM);
    hasEmptyKeyTrusteeServerClusters = !emptyKTSClusters.isEmpty();

    // Check KeyTrustee Component
    hasKeyTrusteeComponent = HostUtils.hasComponent(cdhCluster.getHosts(), "keytrustee-keyprovider", true);

    // Check KeyTrustee Service
    List<DbService> keyTrusteeServices = cmfEM.findServicesInClusterByType(cdhCluster, "KEYTRUSTEE");
    hasKeyTrusteeService = !keyTrusteeServices.isEmpty();

    // Check Java KMS Service
    List<DbService> javaKMSServices = cmfEM.findServicesInClusterByType(cdhCluster, "KMS");
    hasJavaKMSService = !javaKMSServices.isEmpty();

    // Check Thales KMS Service
    List<DbService> thalesKMSServices = cmfEM.findServicesInClusterByType(cdhCluster, "THALES_KMS");
    hasThalesKMSService = !thalesKMSServices.isEmpty();

    // Check Luna KMS Service
    List<DbService> lunaKMSServices = cmfEM.findServicesInClusterByType(cdhCluster, "LUNA_KMS");
    hasLunaKMSService = !lunaKMSServices.isEmpty();

    // Check Ranger KMS DB Service
    List<DbService> rangerKMSDBServices = cmfEM.findServicesInClusterByType(cdhCluster, "RANGER_KMS");
    hasRangerKMSDBService = !rangerKMSDBServices.isEmpty();

    // Check Ranger KMS KTS Service
    List<DbService> rangerKMSKTServices = cmfEM.findServicesInClusterByType(cdhCluster, "RANGER_KMS_KTS");
    hasRangerKMSKTSService = !rangerKMSKTServices.isEmpty();

    // Local copy so the final field is assigned exactly once, after the try block, whether or not
    // the lookup throws.
    boolean hasKeyTrusteeParcelActivated = false;
    try {
      ParcelInventory inventory = sdp.getParcelManager().getParcelInventory(cmfEM);
      hasKeyTrusteeParcelActivated = inventory.isProductAlreadyActivated(
          cdhCluster, "KEYTRUSTEE");
    } catch (ParcelException e) {
      // Ignored; the parcel is treated as not activated
    }
    this.hasKeyTrusteeParcelActivated = hasKeyTrusteeParcelActivated;

    // Check Kerberos
    isKerberosEnabled = shr.get(cdhCluster).requiresCredentials(shr, cmfEM, cdhCluster);

    // Set only from the HDFS KMS connector value below; they stay false when the cluster has no
    // HDFS service.
    boolean dependOnKeyTrustee = false;
    boolean dependOnJavaKMS = false;
    boolean dependOnThalesKMS = false;
    boolean dependOnLunaKMS = false;
    boolean dependOnRangerKMSDB = false;
    boolean dependOnRangerKMSKTS = false;

    // Iterables.getFirst returns null for an empty list, which selects the else branch.
    DbService hdfsService = Iterables.getFirst(hdfsServices, null);
    if (hdfsService != null) {
      // Check TLS
      isTLSEnabled = Boolean.valueOf(hdfsService.getConfigValue("hdfs_hadoop_ssl_enabled"));

      String kmsServiceConfigName = CoreSettingsParams.KMS_CONNECTOR.getTemplateName();
      // The connector setting holds a service name; getMatchService compares it with each
      // candidate list by exact service name.
      String kmsServiceName = hdfsService.getConfigValue(kmsServiceConfigName);

      // Find downstream KMS or KeyTrustee
      DbService matchKMS = getMatchService(keyTrusteeServices, kmsServiceName);
      // Checks run in a fixed order and each match overwrites this value, so if several lists hold
      // a service with that name the last matching type wins while every matching flag stays true.
      // Example: a name found in both the KEYTRUSTEE and KMS lists leaves both flags true and
      // dependentKMS set to the KMS service.
      DbService dependentKMSValue = null;
      if (matchKMS != null) {
        dependOnKeyTrustee = true;
        dependentKMSValue = matchKMS;
      }

      matchKMS = getMatchService(javaKMSServices, kmsServiceName);
      if (matchKMS != null) {
        dependOnJavaKMS = true;
        dependentKMSValue = matchKMS;
      }

      matchKMS = getMatchService(thalesKMSServices, kmsServiceName);
      if (matchKMS != null) {
        dependOnThalesKMS = true;
        dependentKMSValue = matchKMS;
      }

      matchKMS = getMatchService(lunaKMSServices, kmsServiceName);
      if (matchKMS != null) {
        dependOnLunaKMS = true;
        dependentKMSValue = matchKMS;
      }

      matchKMS = getMatchService(rangerKMSDBServices, kmsServiceName);
      if (matchKMS != null) {
        dependOnRangerKMSDB = true;
        dependentKMSValue = matchKMS;
      }

      matchKMS = getMatchService(rangerKMSKTServices, kmsServiceName);
      if (matchKMS != null) {
        dependOnRangerKMSKTS = true;
        dependentKMSValue = matchKMS;
      }
      dependentKMS = dependentKMSValue;

      // Check Stale
      isHDFSServiceStale = calculateHDFSStaleness(shr, provider, hdfsService);
    } else {
      // Final fields need assignment on both branches; with no HDFS service there is no dependent
      // KMS, so the tutorial step later asks for a KMS.
      dependentKMS = null;
      isTLSEnabled = false;
      isHDFSServiceStale = false;
    }
    isHDFSServiceDependOnKeyTrustee = dependOnKeyTrustee;
    isHDFSServiceDependOnKMS = dependOnJavaKMS;
    isHDFSServiceDependOnThalesKMS = dependOnThalesKMS;
    isHDFSServiceDependOnLunaKMS = dependOnLunaKMS;
    isHDFSServiceDependOnRangerKMSDB = dependOnRangerKMSDB;
    isHDFSServiceDependOnRangerKMSKTS = dependOnRangerKMSKTS;

    // Built after every flag and dependentKMS are assigned, since the step builders read them;
    // moved earlier, the builders would see default false or null values.
    keytrusteeSteps = calculateKeyTrusteeSteps(cdhCluster);
    // Java KMS and Ranger KMS DB share the generic builder; the booleans mark only their
    // add-service step as done.
    javaKMSSteps = calculateKMSSteps(cdhCluster, "KMS", hasJavaKMSService);
    thalesKMSSteps = calculateHSMKMSSteps(cdhCluster, "THALES_KMS", hasThalesKMSService);
    lunaKMSSteps = calculateHSMKMSSteps(cdhCluster, "LUNA_KMS", hasLunaKMSService);
    rangerKMSDBSteps = calculateKMSSteps(cdhCluster, "RANGER_KMS", hasRangerKMSDBService);
    rangerKMSKTSSteps = calculateRangerKMSKTSSteps(cdhCluster);
  }

  /**
   * Asks the status provider for the service status as of now; the service state may then revise
   * the staleness value, and only exactly STALE counts as stale.
   */
  private boolean calculateHDFSStaleness(ServiceHandlerRegistry shr, StatusProvider provider, DbService hdfsService) {
    ServiceStatus serviceStatus = provider.getServiceStatus(shr, hdfsService, Instant.now(), true);
    ConfigStalenessStatus stalenessStatus = serviceStatus.getConfigStalenessStatus();
    ServiceState serviceState = serviceStatus.getScmServiceState();
    stalenessStatus = serviceState.getConfigStalenessStatus(stalenessStatus);

    return stalenessStatus.equals(ConfigStalenessStatus.STALE);
  }

  /**
   * Returns the first service whose name equals serviceName, or null for a null list or no match;
   * a null serviceName never equals a non-null name.
   */
  private DbService getMatchService(List<DbService> services, String serviceName) {
    if(services != null){
      for (DbService service : services) {
        if(service.getName().equals(serviceName)){
          return service;
        }
      }
    }
    return null;
  }

  /**
   * Looks the key up under I18N_PREFIX, e.g. t("needTLS") reads
   * message.wizard.service.hdfs.encryption.gettingStarted.needTLS; the cast passes args on as
   * varargs.
   */
  private static String t(String key, String... args) {
    return I18n.t(I18N_PREFIX + key, (Object[]) args);
  }

  /**
   * KEYTRUSTEE: includes the KT parcel step and needs the keytrustee-keyprovider component before
   * offering the add-service link.
   */
  private List<WizardStepState> calculateKeyTrusteeSteps(DbCluster cdhCluster){
    return calculateKTBasedKMSSteps(cdhCluster, "KEYTRUSTEE", hasKeyTrusteeService, true);
  }

  /**
   * RANGER_KMS_KTS: same flow without the KT parcel step and without the component check.
   */
  private List<WizardStepState> calculateRangerKMSKTSSteps(DbCluster cdhCluster){
    return calculateKTBasedKMSSteps(cdhCluster, "RANGER_KMS_KTS", hasRangerKMSKTSService, false);
  }

  /**
   * Assembles the Key Trustee Server-based checklist in the numbered order; isDone marks only the
   * add-service step, and checkKeyTrusteeComponent is passed on to it.
   */
  private List<WizardStepState> calculateKTBasedKMSSteps(DbCluster cdhCluster,
                                                         String serviceType,
                                                         boolean isDone,
                                                         boolean checkKeyTrusteeComponent) {

    ImmutableList.Builder<WizardStepState> builder = ImmutableList.builder();
    // 1. Enable kerberos
    builder.add(getEnableKerberosStep(cdhCluster));
    // 2. Enable TLS
    builder.add(getEnableTLSStep(cdhCluster));
    // 3. Add a KTS Host to Cluster
    builder.add(getAddKTSClusterStep());
    // 4. Install KTS parcel
    builder.add(getInstallKTSParcelStep());
    // 5. Install KT parcel (For KT Service only)
    if ("KEYTRUSTEE".equals(serviceType)) {
      builder.add(getInstallKTParcelStep(cdhCluster, "KEYTRUSTEE"));
    }
    // 6. Add KTS Service
    builder.add(getAddKeyTrusteeServerServiceStep());
    // 7. Add KMS/KeyTrustee Service
    builder.add(getAddKMSStep(cdhCluster, serviceType, isDone, checkKeyTrusteeComponent));

    // 8. Restart cluster
    builder.add(getRestartClusterForKeyTrusteeStep(cdhCluster));
    // 9. Tutorial
    builder.add(getTutorialStep());

    return builder.build();
  }

  /**
   * Shortest flow: Kerberos, TLS, add service, restart, tutorial.
   */
  private List<WizardStepState> calculateKMSSteps(DbCluster cdhCluster,
                                                  String serviceType,
                                                  boolean isDone) {

    ImmutableList.Builder<WizardStepState> builder = ImmutableList.builder();
    // 1. Enable kerberos
    builder.add(getEnableKerberosStep(cdhCluster));
    // 2. Enable TLS
    builder.add(getEnableTLSStep(cdhCluster));
    // 3. Add KMS Service
    builder.add(getAddKMSStep(cdhCluster, serviceType, isDone, false));

    // 4. Restart cluster
    builder.add(getRestartClusterForKMSStep(cdhCluster));
    // 5. Tutorial
    builder.add(getTutorialStep());

    return builder.build();
  }

  /**
   * Flow for HSM-backed providers: the HSM client step is always pending, and the add-service step
   * always checks the KeyTrustee component.
   */
  private List<WizardStepState> calculateHSMKMSSteps(DbCluster cdhCluster,
                                                     String serviceType,
                                                     boolean isDone) {

    ImmutableList.Builder<WizardStepState> builder = ImmutableList.builder();
    // 1. Enable kerberos
    builder.add(getEnableKerberosStep(cdhCluster));
    // 2. Enable TLS
    builder.add(getEnableTLSStep(cdhCluster));

    // 3. Install HSM Client (manually)
    builder.add(getInstallHSMClient());
    // 4. Install KT parcel (For HSM KMS only)
    builder.add(getInstallKTParcelStep(cdhCluster, serviceType));
    // 5. Add HSM KMS Service
    builder.add(getAddHSMKMSStep(cdhCluster, serviceType, isDone));

    // 6. Restart cluster
    builder.add(getRestartClusterForKMSStep(cdhCluster));
    // 7. Tutorial
    builder.add(getTutorialStep());

    return builder.build();
  }

  /**
   * Global ROLE_ADMIN, used for steps that reach beyond the target cluster, such as the KTS
   * cluster steps.
   */
  private boolean hasGlobalClusterAdmin() {
    return CurrentUser.hasGlobalAuthority("ROLE_ADMIN");
  }

  /**
   * ROLE_ADMIN scoped to the given cluster, for steps acting on that cluster.
   */
  private boolean hasClusterAdmin(DbCluster cluster) {
    return CurrentUser.hasAuthorityForCluster(cluster, "ROLE_ADMIN");
  }

  /**
   * Global AUTH_KEY_ADMIN, needed for steps that add key-management services.
   */
  private boolean hasGlobalKeyAdmin() {
    return CurrentUser.hasGlobalAuthority("AUTH_KEY_ADMIN");
  }

  private String getNeedFullAdminMesage() {
    return t("needFullAdmin");
  }

  private String getNeedClusterAdminMessage() {
    return t("needClusterAdmin");
  }

  private String getNeedKeyAdminMessage() {
    return t("needKeyAdmin");
  }

  private String getNeedKMSMessage() {
    return t("needKMS");
  }

  /**
   * Shared shape of most steps: when done, or when the user lacks authority, the link is dropped
   * and its text becomes the description; otherwise the link stays with an empty description. Here
   * an admin who still needs Kerberos gets the link plus a needKerberos reason.
   */
  private WizardStepState getEnableKerberosStep(DbCluster cluster) {
    Link link = EntityLinkHelper.getEnableKerberosLink(cluster, returnUrl);
    String description = "";
    boolean isDone = isKerberosEnabled;
    String reason = "";
    if (isDone) {
      description = link.getText();
      link = null;
    } else if (!hasClusterAdmin(cluster)) {
      description = link.getText();
      link = null;
      reason = getNeedClusterAdminMessage();
    } else {
      reason = t("needKerberos");
    }
    return new WizardStepState(description,
        link,
        isDone,
        reason);
  }

  /**
   * No permission check: the documentation link shows until TLS is on, then is removed; the
   * description is always the enableTLS label.
   */
  private WizardStepState getEnableTLSStep(DbCluster cluster) {
    String url = CmfPath.Help.generateTinyUrlWithMajorMinor("cm-cdh-ssl");
    Link link = new ExternalLink(I18n.t("label.viewDocumentation"), url);
    String description = I18n.t("label.enableTLS");
    boolean isDone = isTLSEnabled;
    String reason = "";
    if (isDone) {
      link = null;
    } else {
      reason = t("needTLS");
    }
    return new WizardStepState(description,
        link,
        isDone,
        reason);
  }

  /**
   * Never done and has no link; only its reason text guides the user.
   */
  private WizardStepState getInstallHSMClient() {
    String description = I18n.t("label.wizard.installHSMClients");
    String reason = t("section4.reason");
    return new WizardStepState(description,
        null,
        false,
        reason);
  }

  /**
   * Done once any KTS cluster exists, empty or with servers. Example: no empty clusters and one
   * server, seen by a global admin, keeps the link relabelled as add another; any other done case
   * drops the link. When pending, non-admins get a reason only and admins get the link with an
   * optional-step reason.
   */
  private WizardStepState getAddKTSClusterStep() {
    String description = "";
    Link link = EntityLinkHelper.getAddKTSClusterWizardLink(returnUrl);
    boolean isDone = !emptyKTSClusters.isEmpty() || !keytrusteeServers.isEmpty();
    String reason = "";
    if (isDone) {
      description = link.getText();
      if (hasGlobalClusterAdmin() && emptyKTSClusters.isEmpty() && !keytrusteeServers.isEmpty()) {
        link.setText(I18n.t("label.addAnother"));
      } else {
        link = null;
      }
    } else if (!hasGlobalClusterAdmin()) {
      description = link.getText();
      link = null;
      reason = getNeedClusterAdminMessage();
    } else {
      reason = t("optionalKTSCluster", KTS_HELPER.getDisplayServiceType());
    }
    return new WizardStepState(description,
        link,
        isDone,
        reason
    );
  }

  /**
   * Done only when servers exist and no empty KTS cluster remains. Otherwise non key admins get a
   * reason, a missing empty cluster gives a needKTSCluster reason, and else the link adds a
   * KEYTRUSTEE_SERVER service to the first empty cluster and replaces the description.
   */
  private WizardStepState getAddKeyTrusteeServerServiceStep() {
    Link link = null;
    boolean isDone = !keytrusteeServers.isEmpty() && emptyKTSClusters.isEmpty();
    String displayServiceType = KTS_HELPER.getDisplayServiceType();
    String description = I18n.t("message.addAServiceWithType", displayServiceType);
    String reason = "";
    // Done: keeps the add-a-service description with no link and no reason.
    if (isDone) {
    } else if (!hasGlobalKeyAdmin()) {
      reason = getNeedKeyAdminMessage();
    } else if (emptyKTSClusters.isEmpty()) {
      reason = t("needKTSCluster", displayServiceType);
    } else {
      DbCluster ktsCluster = emptyKTSClusters.get(0);
      description = "";
      link = EntityLinkHelper.getAddServiceLinkWithType(ktsCluster, "KEYTRUSTEE_SERVER", returnUrl);
    }
    return new WizardStepState(description,
        link,
        isDone,
        reason);
  }

  /**
   * Unlike getAddKMSStep, always needs hasKeyTrusteeComponent; when every check passes the link
   * stays, with an empty description and no reason.
   */
  private WizardStepState getAddHSMKMSStep(DbCluster cdhCluster, String serviceType, boolean isDone) {
    Link link = EntityLinkHelper.getAddServiceLinkWithType(cdhCluster, serviceType, returnUrl);
    String description = "";
    String reason = "";
    if (isDone) {
      description = link.getText();
      link = null;
    } else if (!hasGlobalKeyAdmin()) {
      description = link.getText();
      link = null;
      reason = getNeedKeyAdminMessage();
    } else if (!hasKeyTrusteeComponent) {
      description = link.getText();
      link = null;
      reason = t("section3.reason");
    }
    return new WizardStepState(description,
        link,
        isDone,
        reason,
        true);
  }

  /**
   * Authority is checked before the component, so a user without key admin sees the key-admin
   * reason even when the component is also missing.
   */
  private WizardStepState getAddKMSStep(DbCluster cdhCluster, String serviceType, boolean isDone, boolean checkKeyTrusteeComponent) {
    Link link = EntityLinkHelper.getAddServiceLinkWithType(cdhCluster, serviceType, returnUrl);
    String description = "";
    String reason = "";
    if (isDone) {
      description = link.getText();
      link = null;
    } else if (!hasGlobalKeyAdmin()) {
      description = link.getText();
      link = null;
      reason = getNeedKeyAdminMessage();
    } else if (checkKeyTrusteeComponent && !hasKeyTrusteeComponent) {
      description = link.getText();
      link = null;
      reason = t("section3.reason");
    }
    return new WizardStepState(description,
        link,
        isDone,
        reason,
        true);
  }

  /**
   * Done when the cluster's hosts already have the keytrustee-keyprovider component; the parcel
   * product is always KEYTRUSTEE and only the display name follows serviceType.
   */
  private WizardStepState getInstallKTParcelStep(DbCluster cdhCluster, String serviceType){
    String ktDisplayType = Humanize.humanizeServiceType(serviceType);
    boolean isDone = hasKeyTrusteeComponent;
    return getInstallParcelStep(cdhCluster, ktDisplayType, "KEYTRUSTEE", isDone);
  }

  /**
   * Three cases: servers exist, so done with no link; no servers and no empty KTS cluster, so
   * pending with a reason; otherwise the first empty cluster's hosts are checked for
   * keytrustee-server and getInstallParcelStep handles that cluster.
   */
  private WizardStepState getInstallKTSParcelStep() {
    String displayServiceType = KTS_HELPER.getDisplayServiceType();
    if (!keytrusteeServers.isEmpty()) {
      String description = t("section3.desc", displayServiceType);
      Link link = null;
      boolean isDone = true;
      String reason = "";
      return new WizardStepState(description,
          link,
          isDone,
          reason);
    } else if (emptyKTSClusters.isEmpty()) {
      String description = t("section3.desc", displayServiceType);
      Link link = null;
      String reason;
      if (hasGlobalClusterAdmin()) {
        reason = t("needKTSCluster", displayServiceType);
      } else {
        reason = getNeedClusterAdminMessage();
      }
      boolean isDone = false;
      return new WizardStepState(description,
          link,
          isDone,
          reason);
    }
    DbCluster ktsCluster = emptyKTSClusters.get(0);
    boolean isDone = HostUtils.hasComponent(ktsCluster.getHosts(), "keytrustee-server", true);
    return getInstallParcelStep(ktsCluster, displayServiceType, "KEYTRUSTEE_SERVER", isDone);
  }

  /**
   * The parcel wizard URL carries the product and returnUrl as parameters. Only the two known
   * products get a link; when done, or when the user is not admin of that cluster, the link is
   * dropped and the section3 description is shown.
   */
  private WizardStepState getInstallParcelStep(DbCluster cluster,
                                               String displayServiceType,
                                               String product,
                                               boolean isDone) {
    String url = CmfPath.Cluster.buildGetUrl(cluster,
        "parcelInstallWizard",
        ImmutableMap.of("products", product,
            "returnUrl", returnUrl));
    Link link = null;
    if(product.equals("KEYTRUSTEE_SERVER")){
      link = new Link(t("section3b.desc"), url);
    }
    if(product.equals("KEYTRUSTEE")){
      link = new Link(t("section3c.desc", cluster.getDisplayName()), url);
    }

    String description = "";
    String reason = "";
    if (isDone) {
      description = t("section3.desc", displayServiceType);
      link = null;
    } else if (!hasClusterAdmin(cluster)) {
      description = t("section3.desc", displayServiceType);
      link = null;
      reason = getNeedClusterAdminMessage();
    }
    return new WizardStepState(description,
        link,
        isDone,
        reason);
  }

  /**
   * Done only when HDFS is not stale and both the KEYTRUSTEE service and the keyprovider component
   * exist.
   */
  private WizardStepState getRestartClusterForKeyTrusteeStep(DbCluster cdhCluster) {
    boolean isDone = ((!isHDFSServiceStale) && hasKeyTrusteeService && hasKeyTrusteeComponent);
    return getRestartClusterStep(cdhCluster, isDone);
  }

  private WizardStepState getRestartClusterForKMSStep(DbCluster cdhCluster) {
    // Done when HDFS is not stale and any KMS-type service exists, whichever provider the
    // checklist is for. Example: a Luna KMS service alone also marks the Java KMS restart step
    // done.
    boolean isDone = ((!isHDFSServiceStale) && (hasJavaKMSService || hasThalesKMSService || hasLunaKMSService || hasRangerKMSDBService || hasRangerKMSKTSService));
    return getRestartClusterStep(cdhCluster, isDone);
  }

  /**
   * The staleness link is relabelled before branching, so the description copied from it in the
   * done and no-authority cases uses the section5 text.
   */
  private WizardStepState getRestartClusterStep(DbCluster cdhCluster, boolean isDone) {
    Link link = EntityLinkHelper.getStalenessViewLink(cdhCluster, null, returnUrl);
    link.setText(t("section5.desc"));
    String description = "";
    String reason = "";
    if (isDone) {
      description = link.getText();
      link = null;
    } else if (!hasClusterAdmin(cdhCluster)) {
      description = link.getText();
      link = null;
      reason = getNeedClusterAdminMessage();
    }
    return new WizardStepState(description,
        link,
        isDone,
        reason,
        true);
  }

  /**
   * Never done. Without a dependent KMS the link becomes plain description text with a needKMS
   * reason; with one, the link opens validateDataUrl as a modal through the data-toggle attribute.
   */
  private WizardStepState getTutorialStep(){
    Link link = new Link(t("section6.desc"), validateDataUrl);
    link.setAttr("data-toggle", "modal");
    String description = "";
    String reason = "";
    boolean isDone = false;
    if(dependentKMS == null){
      description = link.getText();
      link = null;
      reason = getNeedKMSMessage();
    }
    return new WizardStepState(description, link, isDone, reason);
  }

  /**
   * Package-private accessor for the service named by the HDFS KMS connector, or null.
   */
  DbService getDependentKMSService(){
    return dependentKMS;
  }
}
