/*
 * Serves JSON snapshot requests for one service in one cluster. Each call builds a snapshot
 * manager from the stored factory, cluster name and service name. The ad hoc call delegates
 * directly. The remote HBase snapshot call runs inside a lock so that calls synchronizing on the
 * same object run one at a time.
 */
package com.wellerix.api.v42.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.internal.Internal;
import com.wellerix.api.model.ApiAdhocSnapshot;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.api.v42.SnapshotsResource42;
import com.wellerix.api.v6.impl.SnapshotsResourceImpl;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Consumes("application/json")
@Produces("application/json")
public class SnapshotsResourceV42Impl extends SnapshotsResourceImpl implements SnapshotsResource42 {

  /**
   * These three values are set once by the constructor and scope every snapshot manager built
   * here.
   */
  protected final DAOFactory daoFactory;
  protected final String clusterName;
  protected final String serviceName;

  /**
   * Stores nulls, so the request methods need an instance built with the three-argument
   * constructor.
   */
  protected SnapshotsResourceV42Impl() {
    this(null, null, null);
  }

  public SnapshotsResourceV42Impl(DAOFactory daoFactory,
                                  String clusterName,
                                  String serviceName) {
    this.daoFactory = daoFactory;
    this.clusterName = clusterName;
    this.serviceName = serviceName;
  }

  @POST
  @Path("/adhoc")
  @RolesAllowed("AUTH_BDR_ADMIN")
  public ApiCommand adhocSnapshot(ApiAdhocSnapshot apiAdhocSnapshot) {
    // Returns the command the snapshot manager starts for the ad hoc request.
    return daoFactory.newSnapshotManager(clusterName, serviceName).adhoc(apiAdhocSnapshot);
  }



  @POST
  @Path("hbase/remote")
  @Internal
  @RolesAllowed("AUTH_BDR_ADMIN")
  @Override
  public ApiCommand createHBaseSnapshotFromRemote(
      @QueryParam("externalAccount") String externalAccount,
      @QueryParam("schdulerPoolName") String schdulerPoolName,
      @QueryParam("numMappers") Integer numMappers,
      ApiHBaseSnapshot snapshot) {
    // Both creating the manager and starting the snapshot happen while the lock from
    // getHBaseSnapshotCmdLock is held.
    synchronized (getHBaseSnapshotCmdLock()) {
      return daoFactory.newSnapshotManager(clusterName, serviceName)
              .createHBaseSnapshot(snapshot, externalAccount, schdulerPoolName, numMappers);
    }
  }
}
