/*
 * Decides whether a role process or a deployed client configuration is stale. It compares the
 * parcels actually in use, as reported by heartbeats, with the parcels predicted from the
 * cluster's activated releases. Both diff paths build sorted sets and hand them to diffParcels,
 * which returns an empty list on a match and otherwise one ConfigDiff showing both sets as
 * comma-joined text. The isStale methods map an empty diff to FRESH and any diff to STALE. Only
 * the process path can excuse a mismatch as safe without restart, through the service's config
 * helper.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbClientConfigHeartbeat;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ParcelsDiffer implements ProcessDiffer, ClientConfigDiffer {

  @VisibleForTesting
  static final String LABEL_KEY = "label.parcels";
  private static final DiffHelper DIFF_HELPER = new DiffHelper();
  private static final Joiner COMMA_JOINER = Joiner.on(",");

  @Override
  public ConfigStalenessStatus isStale(DaemonRoleHandler rh, DbRole role,

      DbProcess currentProcess, DbProcess recalculatedProcess) {
    return diff(rh, role, currentProcess, recalculatedProcess).isEmpty() ?
        ConfigStalenessStatus.FRESH : ConfigStalenessStatus.STALE;
  }

  @Override
  public List<ConfigDiff> diff(DaemonRoleHandler rh, DbRole role,
      DbProcess currentProcess, DbProcess recalculatedProcess) {

    final DbHost host = currentProcess.getHost();
    final DbHostHeartbeat hhb = host.getHeartbeat();
    // Each link from host to parcel info is checked because the prediction below dereferences the
    // cluster; missing data is reported as no difference.
    if (host.getCluster() == null || hhb == null || hhb.getHostStatus() == null
        || hhb.getHostStatus().getParcelInfo() == null) {
      // We don't have enough information to evaluate, so return FRESH
      return ImmutableList.of();
    }

    // See which parcels the host says we're currently using, along with which
    // parcels we expect to be using.
    final TreeSet<ProductVersion> actualParcels = Sets.newTreeSet(getParcelsFromProcess(currentProcess));
    // Both sets are TreeSets, so the comma-joined strings in the diff list parcels in
    // ProductVersion order rather than in heartbeat order.
    final TreeSet<ProductVersion> expectedParcels = Sets.newTreeSet(predictParcelsInUse(currentProcess));
    // The restart check needs the service data provider, which only AbstractServiceHandler
    // exposes; any other handler fails with IllegalArgumentException.
    Preconditions.checkArgument(rh.getServiceHandler() instanceof AbstractServiceHandler);
    AbstractServiceHandler ash = (AbstractServiceHandler)rh.getServiceHandler();
    ServiceDataProvider sdp = ash.getServiceDataProvider();
    return diffParcels(expectedParcels, actualParcels, currentProcess, sdp);
  }


  @Override
  public ConfigStalenessStatus isStale(DbClientConfig currentClientConfig,
      DbClientConfig regeneratedClientConfig) {
    return diff(currentClientConfig, regeneratedClientConfig).isEmpty() ?
        ConfigStalenessStatus.FRESH : ConfigStalenessStatus.STALE;
  }

  @Override
  public List<ConfigDiff> diff(DbClientConfig currentClientConfig,
      DbClientConfig ignored) {

    // The regenerated config passed as the second argument is not used; expected parcels are
    // predicted from the cluster instead.
    if (currentClientConfig.getService() == null) {
      return ImmutableList.of();
    }

    for (DbHost host : currentClientConfig.getHosts()) {
      DbClientConfigHeartbeat hb =
          currentClientConfig.getClientConfigHeartbeat(host);
      // Only a host whose client-config heartbeat reports exit code 0 is used, and the first such
      // host decides the result for the whole config; later hosts are not examined.
      if (host.getCluster() != null && hb != null
          && hb.getStatus() != null && hb.getStatus().getExitCode() == 0) {

        final TreeSet<ProductVersion> actualParcels = Sets.newTreeSet(getParcelsFromClientConfig(hb));
        final TreeSet<ProductVersion> expectedParcels = Sets.newTreeSet(predictParcelsInUse(currentClientConfig, host));
        // Passing a null process and provider means client configs never take the
        // safe-without-restart exemption.
        return diffParcels(expectedParcels, actualParcels, null, null);
      }
    }

    // We don't have enough information to evaluate, so return FRESH
    return ImmutableList.of();
  }

  private List<ConfigDiff> diffParcels(Set<ProductVersion> expectedParcels, Set<ProductVersion> actualParcels,
      DbProcess process, ServiceDataProvider sdp) {
    // If the two sets are equal
    if (expectedParcels.equals(actualParcels)) {
      // Set equality compares contents, so the order in which parcels were reported does not
      // matter.
      return ImmutableList.of();
    }

    // Both the process and the provider must be non-null before the config helper is consulted; a
    // mismatch it judges safe is reported as no difference.
    if (process != null && sdp != null && safeWithoutRestartOnParcelChange(expectedParcels, actualParcels, process.getRole().getService(), sdp)) {
      return ImmutableList.of();
    }

    // If we did not see the above, the parcels that are in use are stale
    String label = I18n.t(LABEL_KEY);

    // Example: actual {A} and expected {A, B} give a diff from "A" to "A,B", using each
    // ProductVersion's string form, under the localized parcels label.
    ConfigDiff configDiff = ConfigDiff.of(label,
        DIFF_HELPER.generateDiff(label,
            COMMA_JOINER.join(actualParcels),
            COMMA_JOINER.join(expectedParcels)));

    return ImmutableList.of(configDiff);
  }

  /**
   * Some parcelTypes/service types support safely updating the parcel without
   * requiring a restart. This method provides a way to distinguish restart
   * required changes from those that aren't
   */
  @VisibleForTesting
  protected boolean safeWithoutRestartOnParcelChange(Set<ProductVersion> expectedParcels, Set<ProductVersion> actualParcels, DbService service,
      ServiceDataProvider sdp) {
    // Delegates to the service's config helper, passing the entity manager from
    // CmfEntityManager.currentCmfEntityManager() and the helper itself as the final argument.
    return sdp.getConfigHelper().safeWithoutRestartOnParcelChange(CmfEntityManager.currentCmfEntityManager(), service, expectedParcels, actualParcels, sdp.getConfigHelper());
  }

  @VisibleForTesting
  Set<ProductVersion> getParcelsFromProcess(DbProcess process) {
    return ParcelHelpers.getParcelsFromProcess(process);
  }

  @VisibleForTesting
  Set<ProductVersion> predictParcelsInUse(DbProcess process) {
    // The host must have a cluster; diff checks this before calling.
    DbHost host = process.getHost();
    return ParcelHelpers.predictParcelsInUse(
        ProductVersion.toProductVersions(host.getCluster().getActivatedReleases()),
        process);
  }

  @VisibleForTesting
  Set<ProductVersion> getParcelsFromClientConfig(DbClientConfigHeartbeat hb) {
    // hb.getStatus() must be non-null; the client-config diff checks it before calling.
    return ProductVersion.toProductVersions(hb.getStatus().getParcelsInUse());
  }

  @VisibleForTesting
  Set<ProductVersion> predictParcelsInUse(DbClientConfig cc, DbHost host) {
    return ParcelHelpers.predictParcelsInUse(
        ProductVersion.toProductVersions(host.getCluster().getActivatedReleases()),
        host, cc.getService());
  }
}
