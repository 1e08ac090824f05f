/*
 * Serves parcel queries and parcel lifecycle steps for one cluster. The read methods turn the
 * parcel manager's status for the cluster into API models. Each step method builds an anonymous
 * SynchronousCommand whose constructor checks the product and version and resolves the cluster;
 * its call() then runs doCommand. Steps that change a cluster's parcels (distribute, undistribute,
 * activate, deactivate) first start config work under the command's message. Cancel steps first
 * check the parcel's current stage. getParcelInfo is shared by the single-parcel lookup and the
 * stage check.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ParcelManagerDao;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiParcel;
import com.wellerix.api.model.ApiParcelList;
import com.wellerix.api.model.ApiParcelUsage;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ProductVersion;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;

/**
 * Parcel lifecycle for the API. Each step runs synchronously against the parcel manager; the
 * download, distribution and activation it starts go on in the background, and the step returns a
 * finished command. A parcel manager error is a bad request.
 */
public class ParcelManagerDaoImpl extends ManagerDaoBase implements ParcelManagerDao {

  protected ParcelManagerDaoImpl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  @TxReadOnly
  public ApiParcelList getAllParcels(String clusterName, DataView view) {
    // The authority check comes before the cluster lookup, so a caller without it is refused even
    // for a cluster name that does not exist.
    if (!sdp.getCurrentUserManager().hasAuthority("AUTH_PARCEL_OPERATOR")) {
      throw new SecurityException("Listing parcels requires the parcel operator authority.");
    }
    DbCluster cluster = findCluster(clusterName);
    // An export lists what an import reads back: the cluster's releases by their stage.
    if (view == DataView.EXPORT || view == DataView.EXPORT_REDACTED) {
      // The export is built from the cluster's own release lists, not from the parcel manager. The
      // order is managed, then activated, then undistributed releases. A release appears once for
      // each list it is in.
      List<ApiParcel> parcels = Lists.newArrayList();
      for (DbRelease release : cluster.getManagedReleases()) {
        parcels.add(modelFactory.newParcel(cluster, release, ParcelStage.DISTRIBUTED.getName()));
      }
      for (DbRelease release : cluster.getActivatedReleases()) {
        parcels.add(modelFactory.newParcel(cluster, release, ParcelStage.ACTIVATED.getName()));
      }
      for (DbRelease release : cluster.getUndistributedReleases()) {
        parcels.add(modelFactory.newParcel(cluster, release,
            ParcelStage.UNDISTRIBUTING.getName()));
      }
      return new ApiParcelList(parcels);
    }
    // A ParcelException becomes IllegalArgumentException, the same conversion that
    // SynchronousCommand.call applies.
    ClusterParcelStatus status;
    try {
      status = getParcelManager().getParcelStatus(cmfEM, cluster);
    } catch (ParcelException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    List<ApiParcel> parcels = Lists.newArrayList();
    // There is one entry for each parcel the status holds, and the caller's view is passed through
    // unchanged.
    for (ProductVersion pv : status.getParcels()) {
      parcels.add(modelFactory.newParcel(cluster, status.getInfo(pv), view));
    }
    return new ApiParcelList(parcels);
  }

  @Override
  @TxReadOnly
  public ApiParcel getParcel(String clusterName, String product, String version) {
    DbCluster cluster = findCluster(clusterName);
    try {
      // The view is always FULL. An unknown parcel's NoSuchElementException is not a
      // ParcelException, so it passes through without conversion.
      return modelFactory.newParcel(cluster, getParcelInfo(cmfEM, cluster, product, version),
          DataView.FULL);
    } catch (ParcelException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  @Override
  @TxReadOnly
  public ApiParcelUsage getParcelUsage(String clusterName) {
    // Usage is built from the cluster alone; the parcel manager is not consulted here.
    return modelFactory.newParcelUsage(findCluster(clusterName));
  }

  @Override
  @TxCommit
  public ApiCommand startDownload(String clusterName, String product, String version) {
    // The constructor runs before call(). An empty product or version, or an unknown cluster,
    // therefore fails before the parcel manager is touched.
    return new SynchronousCommand(clusterName, product, version, "Download parcel") {
      @Override
      protected void doCommand() {
        // The download does not take the cluster. The cluster is still looked up, and it is
        // reported in the returned command.
        getParcelManager().downloadParcel(cmfEM, product, version);
      }
    }.call();
  }

  @Override
  @TxCommit
  public ApiCommand cancelDownload(String clusterName, String product, String version) {
    return new SynchronousCommand(clusterName, product, version, "Cancel parcel download") {
      @Override
      protected void doCommand() throws ParcelException {
        // Only a parcel in DOWNLOADING may be cancelled here. Any other stage throws
        // ParcelException, which call() turns into IllegalArgumentException.
        checkInStage(ParcelStage.DOWNLOADING);
        getParcelManager().cancel(cmfEM, cluster, product, version);
      }
    }.call();
  }

  @Override
  @TxCommit
  public ApiCommand removeDownload(String clusterName, String product, String version) {
    return new SynchronousCommand(clusterName, product, version, "Remove parcel download") {
      @Override
      protected void doCommand() throws ParcelException {
        // Unlike the cancel steps, no stage is checked before the delete.
        getParcelManager().deleteParcel(cmfEM, product, version);
      }
    }.call();
  }

  @Override
  @TxCommit
  public ApiCommand startDistribution(String clusterName, String product, String version) {
    return new SynchronousCommand(clusterName, product, version, "Distribute parcel") {
      @Override
      protected void doCommand() throws ParcelException {
        // Config work is begun with the command's message before the parcel manager changes the
        // cluster, within the same committing transaction.
        operationsManager.beginConfigWork(cmfEM, commandMessage);
        getParcelManager().distribute(cmfEM, cluster, product, version);
      }
    }.call();
  }

  @Override
  @TxCommit
  public ApiCommand cancelDistribution(String clusterName, String product, String version) {
    return new SynchronousCommand(clusterName, product, version, "Cancel parcel distribution") {
      @Override
      protected void doCommand() throws ParcelException {
        checkInStage(ParcelStage.DISTRIBUTING);
        getParcelManager().cancel(cmfEM, cluster, product, version);
      }
    }.call();
  }

  @Override
  @TxCommit
  public ApiCommand startUndistribution(String clusterName, String product, String version) {
    return new SynchronousCommand(clusterName, product, version, "Undistribute parcel") {
      @Override
      protected void doCommand() throws ParcelException {
        operationsManager.beginConfigWork(cmfEM, commandMessage);
        getParcelManager().undistribute(cmfEM, cluster, product, version);
      }
    }.call();
  }

  @Override
  @TxCommit
  public ApiCommand activate(String clusterName, String product, String version) {
    return new SynchronousCommand(clusterName, product, version, "Activate parcel") {
      @Override
      protected void doCommand() throws ParcelException {
        operationsManager.beginConfigWork(cmfEM, commandMessage);
        // Activation receives the tracked value of the parcel relation validation setting.
        getParcelManager().activateParcel(cmfEM, cluster, product, version,
            sdp.getScmParamTrackerStore().get(ScmParams.PARCEL_RELATION_VALIDATION));
      }
    }.call();
  }

  @Override
  @TxCommit
  public ApiCommand deactivate(String clusterName, String product, String version) {
    return new SynchronousCommand(clusterName, product, version, "Deactivate parcel") {
      @Override
      protected void doCommand() throws ParcelException {
        operationsManager.beginConfigWork(cmfEM, commandMessage);
        // Deactivation names only the product, yet the constructor still requires a version, and
        // that version is reported with the command.
        getParcelManager().deactivateParcel(cmfEM, cluster, product);
      }
    }.call();
  }

  /**
   * The cluster's status of the parcel. Throws NoSuchElementException when the cluster does not
   * know it.
   */
  protected ClusterParcelStatus.Info getParcelInfo(CmfEntityManager em, DbCluster cluster,
      String product, String version) throws ParcelException {
    // The status is fetched fresh on each call; nothing here caches it.
    ClusterParcelStatus status = getParcelManager().getParcelStatus(em, cluster);
    ProductVersion pv = new ProductVersion(product, version);
    // The contains check guards getInfo. Example: product "p" and version "1" missing from cluster
    // "c1" gives "Parcel p-1 not found in cluster 'c1'."
    if (!status.getParcels().contains(pv)) {
      throw new NoSuchElementException(String.format(
          "Parcel %s-%s not found in cluster '%s'.", product, version, cluster.getName()));
    }
    return status.getInfo(pv);
  }

  private ParcelManager getParcelManager() {
    return sdp.getParcelManager();
  }

  /**
   * One parcel step on a cluster. The parcel's product and version must be given and the cluster
   * must exist; {@link #call()} runs the step and reports it as a finished command.
   */
  protected abstract class SynchronousCommand {
    /**
     * These fields are set once in the constructor and read by the doCommand overrides and by
     * checkInStage.
     */
    protected final String product;
    protected final String version;
    protected final String commandMessage;
    protected final DbCluster cluster;

    protected SynchronousCommand(String clusterName, String product, String version,
        String commandMessage) {
      // isNotEmpty rejects null and "", but a string of only spaces passes.
      Preconditions.checkArgument(StringUtils.isNotEmpty(product), "Parcel product is required");
      Preconditions.checkArgument(StringUtils.isNotEmpty(version), "Parcel version is required");
      this.product = product;
      this.version = version;
      this.commandMessage = commandMessage;
      // The cluster is resolved last, after both argument checks have passed.
      this.cluster = findCluster(clusterName);
    }

    protected abstract void doCommand() throws ParcelException;

    /**
     * Throws ParcelException unless the parcel is in one of the given stages.
     */
    protected void checkInStage(ParcelStage... stages) throws ParcelException {
      // The stage comes from getParcelInfo. A parcel the cluster does not know therefore throws
      // NoSuchElementException here, before any stage comparison.
      ParcelStage stage = getParcelInfo(cmfEM, cluster, product, version).getStage();
      // The stage is compared by list membership. Passing several stages accepts any of them, and
      // passing none accepts nothing.
      if (!Arrays.asList(stages).contains(stage)) {
        throw new ParcelException(String.format("Parcel %s-%s is in stage %s, expected %s.",
            product, version, stage, Arrays.toString(stages)));
      }
    }

    public ApiCommand call() {
      try {
        // Only ParcelException is converted. Any other exception from doCommand propagates as it
        // is.
        doCommand();
      } catch (ParcelException e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      }
      // The command model is built only after doCommand returns, and its success flag is true.
      return modelFactory.newSynchronousCommand(commandMessage, true, cluster, null, null, null);
    }
  }
}
