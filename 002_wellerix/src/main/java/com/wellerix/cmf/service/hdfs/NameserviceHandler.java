package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.SingleMasterHighlyAvailableRole;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.server.cmf.components.FirehoseRequestService;
import com.wellerix.server.web.cmf.StatusProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;

/**
 * Handler for nameservice features in HDFS service.
 */
public class NameserviceHandler {

  @VisibleForTesting
  static class StatusProviderFactory {
    public StatusProvider newStatusProvider(ServiceDataProvider sdp) {
      return StatusProvider.newStatusProvider(sdp);
    }
  }

  private final NameNodeRoleHandler nnRoleHandler;
  private final HdfsServiceHandler hdfsServiceHandler;
  private final StatusProviderFactory spf;

  NameserviceHandler(HdfsServiceHandler hdfsHandler) {
    this(hdfsHandler, new StatusProviderFactory());
  }

  @VisibleForTesting
  NameserviceHandler(HdfsServiceHandler hdfsHandler, StatusProviderFactory spf) {
    this.hdfsServiceHandler = hdfsHandler;
    this.nnRoleHandler = hdfsHandler.getNameNodeRoleHandler();
    this.spf = spf;
  }

  /**
   * Get a {@code NameserviceInfo} representing current state of the cluster
   * for a given service and nameservice name.
   *
   * @param service hdfs service
   * @param nameserviceName nameservice name
   * @return nameserviceInfo
   */
  public NameserviceInfo getNameserviceInfo(DbService service,
      String nameserviceName) {
    Preconditions.checkNotNull(service);
    NameserviceInfo nsInfo = new NameserviceInfo();
    nsInfo.setName(nameserviceName);
    // NameNodes must be filled in first. populateFcs reads the active and standby roles that
    // populateNns sets.
    populateNns(nsInfo, service);
    populateFcs(nsInfo, service);
    populateSnns(nsInfo, service);
    populateMountPoints(nsInfo, service);
    return nsInfo;
  }

  private Map<DbRole, RoleStatus> getRolesStatus(Set<DbRole> roles) {
    ServiceDataProvider sdp = hdfsServiceHandler.getServiceDataProvider();
    Preconditions.checkNotNull(sdp);
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // If there's no firehose service match then there's no point in
    // calculating health.
    FirehoseRequestService frs = sdp.getFirehoseRequestService();
    // Without a firehose service, no status is fetched. Every NameNode then falls through to the
    // positional designation in populateNns.
    if (frs != null) {
      StatusProvider provider = spf.newStatusProvider(sdp);
      return provider.getRolesStatus(shr, roles, new Instant(), true);
    }
    return new HashMap<DbRole, RoleStatus>();
  }

  private void populateNns(NameserviceInfo nsInfo, DbService service) {
    String nameserviceName = nsInfo.getName();
    // These NNs are in the nameservice we're creating.  If no name is
    // given then we're looking for the one NN in a non-HA setup.
    Set<DbRole> nns;
    if (nameserviceName == null) {
      nns = hdfsServiceHandler.getNameNodes(service);
    } else {
      nns = hdfsServiceHandler.getNameNodes(service, nameserviceName);
    }

    // Roles status.  We'll use this for determining ACTIVE/STANDBY state.
    Map<DbRole, RoleStatus> roleStatusMap = getRolesStatus(nns);
    for (DbRole nn : nns) {
      Preconditions.checkNotNull(nn);
      RoleStatus roleStatus = roleStatusMap.get(nn);
      // NameNodes with no reported status, or with a status other than ACTIVE or STANDBY, are left
      // for the fallback loop below. If several report ACTIVE, the last one in iteration order
      // wins.
      if (roleStatus != null) {
        NameNodeStatus nameNodeStatus = (NameNodeStatus) roleStatus;
        if (nameNodeStatus.getActiveStatus() ==
            SingleMasterHighlyAvailableRole.ActiveStatus.ACTIVE) {
          populateAnn(nsInfo, nn);
        } else if (nameNodeStatus.getActiveStatus() ==
                   SingleMasterHighlyAvailableRole.ActiveStatus.STANDBY) {
          populateSbn(nsInfo, nn);
        }
      }
    }

    // If either doesn't appear to be properly designated, we'll designate
    // the unknowns.
    if ((nsInfo.getAnn() == null) || (nsInfo.getSbn() == null)) {
      for (DbRole nn : nns) {
        if ((nsInfo.getAnn() == null) && (nsInfo.getSbn() != nn)) {
          populateAnn(nsInfo, nn);
        } else if ((nsInfo.getSbn() == null) && (nsInfo.getAnn() != nn)) {
          populateSbn(nsInfo, nn);
        }
      }
    }
  }

  private void populateFcs(NameserviceInfo nsInfo, DbService service) {
    NameNodeRoleHandler nnRH = hdfsServiceHandler.getNameNodeRoleHandler();
    if (nsInfo.getAnn() != null) {
      nsInfo.setAnnfc(nnRH.getFailoverControllerOfNameNode(nsInfo.getAnn()));
    }
    if (nsInfo.getSbn() != null) {
      nsInfo.setSbnfc(nnRH.getFailoverControllerOfNameNode(nsInfo.getSbn()));
    }
  }

  private void populateSnns(NameserviceInfo nsInfo, DbService service) {
    DbRole snn = null;
    String nameserviceName = nsInfo.getName();
    // This SNN is in the nameservice we're creating.  If no name is given
    // then we use the service's only SNN, if there is exactly one.
    if (nameserviceName == null) {
      Set<DbRole> snns = hdfsServiceHandler.getSecondaryNameNodes(service);
      if (snns.size() == 1) {
        snn = snns.iterator().next();
      }
    } else {
      snn = hdfsServiceHandler.getSecondaryNameNode(service, nameserviceName);
    }

    if (snn != null) {
      populateSnn(nsInfo, snn);
    }
  }

  private void populateAnn(NameserviceInfo nsInfo, DbRole nn) {
    nsInfo.setAnn(nn);
    // HA is marked from whether the active NameNode has a partner, so it is set only once an
    // active NameNode is found.
    nsInfo.setIsHAEnabled(nnRoleHandler.getHAPartner(nn) != null);
  }

  private void populateSbn(NameserviceInfo nsInfo, DbRole nn) {
    nsInfo.setSbn(nn);
  }

  private void populateSnn(NameserviceInfo nsInfo, DbRole snn) {
    nsInfo.setSnn(snn);
  }

  private void populateMountPoints(NameserviceInfoBase nsInfo, DbService service) {
    // Base nameservice auto-populates mountpoints
    List<String> mtpts = Lists.newLinkedList();
    String nameserviceName = nsInfo.getName();
    // Without a nameservice name the mount point list stays empty. Otherwise the mount points are
    // read from the first NameNode returned for that nameservice.
    if (!(nameserviceName == null)) {
      Set<DbRole> nns = hdfsServiceHandler.getNameNodes(service, nameserviceName);
      try {
        if (nns.iterator().hasNext()) {
          mtpts = HdfsParams.NAMESERVICE_MOUNTPOINTS.extractFromStringMap(
              nns.iterator().next().getConfigsMap(), service.getServiceVersion());
        }
      } catch (ParamParseException e) {
        // A parse failure is rethrown unchecked, which aborts building the whole NameserviceInfo.
        throw new RuntimeException("Could not parse NameNode mountpoints", e);
      }
    }
    nsInfo.setMountPoints(ImmutableList.copyOf(mtpts));
  }
}
