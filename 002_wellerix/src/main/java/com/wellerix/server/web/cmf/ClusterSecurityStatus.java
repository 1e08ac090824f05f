/*
 * Gathers, in one constructor pass, a cluster's security facts for the cluster page and exposes
 * them as JSON through the @JsonProperty fields. These facts are identity and links, Kerberos and
 * HDFS encryption flags, the current user's admin and key-admin rights, and each service sorted
 * into a Kerberos-enabled or Kerberos-disabled list. Every value is computed once from the entity
 * manager, the handler registry and the current user, so a new instance is needed to reflect later
 * changes.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.Util;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds cluster security status information for the cluster page.
 */
public class ClusterSecurityStatus {

  @JsonProperty
  private final String clusterName;
  @JsonProperty
  private final Long clusterId;
  @JsonProperty
  private final String clusterDisplayName;
  @JsonProperty
  private final Link clusterLink;
  @JsonProperty
  public final boolean isKeyTrusteeServerCluster;
  @JsonProperty
  private final boolean isKerberosEnabled;
  @JsonProperty
  private final boolean isEncryptionEnabled;
  @JsonProperty
  private final boolean supportsEncryption;
  @JsonProperty
  private final Link enableKerberosLink;
  @JsonProperty
  private final Link configKerberosLink;
  @JsonProperty
  private final Link enableEncryptionLink;
  @JsonProperty
  private final boolean hasKeyAdminAuthority;
  @JsonProperty
  private final boolean hasAdminAuthority;

  /**
   * Filled only by the constructor. A service lands in exactly one of these two lists unless its
   * type is in SERVICE_TYPES_TO_IGNORE, in which case it appears in neither. Order follows
   * findServicesInCluster.
   */
  @JsonProperty
  private final List<ServiceInfo> kerberosEnabledForService = Lists.newLinkedList();
  @JsonProperty
  private final List<ServiceInfo> kerberosDisabledForService = Lists.newLinkedList();

  private final static Logger LOG = LoggerFactory.getLogger(ClusterSecurityStatus.class);

  public ClusterSecurityStatus(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, DbCluster cluster) {
    this.clusterId = cluster.getId();
    this.clusterName = cluster.getName();
    this.clusterDisplayName = cluster.getDisplayName();
    clusterLink = new Link(cluster.getDisplayName(),
        CmfPath.to(CmfPath.Type.DEFAULT, cluster));

    this.isKeyTrusteeServerCluster = Util.mustBeKeyTrusteeServerCluster(cmfEM, cluster);
    // True whenever the EnableKerberos cluster command's availability check returns a non-null
    // result for this cluster.
    isKerberosEnabled =
        shr.get(cluster).getClusterCommand("EnableKerberos").checkAvailability(cluster) != null;

    String configKerberosTitle = I18n.t(
        "label.configuration.kerberosConfigurationFor", cluster.getDisplayName());
    this.configKerberosLink = new AjaxLink(
        I18n.t("label.kerberosConfigurationView"),
        CmfPath.GenericConfig.buildUrlForDialogWithTitle(
            CmfPath.Cluster.buildGetUrl(cluster, "kerberosConfigs", null), configKerberosTitle));

    this.enableKerberosLink = new AjaxLink(
        I18n.t("message.command.cluster.enableKerberos.name"),
        CmfPath.Cluster.buildGetUrl(cluster, "kerberos/wizardRedirect", null));

    this.enableEncryptionLink = EntityLinkHelper.getEnableHDFSEncryptionLink(cluster);

    hasAdminAuthority = CurrentUser.hasAuthorityForCluster(cluster, "ROLE_ADMIN");
    hasKeyAdminAuthority = CurrentUser.hasAuthorityForCluster(cluster, "AUTH_KEY_ADMIN");


    for (DbService s : cmfEM.findServicesInCluster(cluster)) {
      if (!SERVICE_TYPES_TO_IGNORE.contains(s.getServiceType())) {
        // The service's own handler decides, through requiresCredentials, which of the two lists
        // it joins.
        boolean isServiceKerberosEnabled = shr.get(s).requiresCredentials(cmfEM, s);
        if (isServiceKerberosEnabled) {
          kerberosEnabledForService.add(new ServiceInfo(s));
        } else {
          kerberosDisabledForService.add(new ServiceInfo(s));
        }
      }
    }

    // Encryption support only requires that at least one HDFS service exists. Only the first one
    // returned is checked for a KMS connector, so with two HDFS services a connector set on the
    // second alone leaves isEncryptionEnabled false.
    List<DbService> hdfsSvcs = cmfEM.findServicesInClusterByType(cluster, "HDFS");
    this.supportsEncryption = !hdfsSvcs.isEmpty();
    DbService hdfsService = Iterables.getFirst(hdfsSvcs, null);
    boolean kmsServiceFlag = false;
    if (hdfsService != null) {
      try {
        kmsServiceFlag = CoreSettingsParams.KMS_CONNECTOR.extract(hdfsService) != null;
      } catch (ParamParseException e) {
        // A parse failure is only logged at debug level and leaves the flag false, so the
        // constructor still completes.
        LOG.debug(e.getMessage(), e);
      }
    }
    this.isEncryptionEnabled = kmsServiceFlag;
  }
  /**
   * Although declared after the constructor, this instance field is initialized before the
   * constructor body runs, so the service loop above always sees the full set.
   */
  private final Set<String> SERVICE_TYPES_TO_IGNORE = ImmutableSet.of(
      "SQOOP_CLIENT",
      "CORE_SETTINGS",
      "NIFICA");

  /**
   * Linear, case-sensitive scan that returns true on the first service whose name equals
   * serviceName and false for an empty list.
   */
  private boolean matchServiceName(List<DbService> services, String serviceName) {
    for (DbService service : services) {
      if (service.getName().equals(serviceName)) {
        return true;
      }
    }
    return false;
  }
}
