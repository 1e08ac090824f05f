/*
 * Upgrade handler for the MAPREDUCE service, registered at version 5.0.0. Its only config
 * conversion acts on gateway role config groups and their client config priority.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

/**
 * Upgrade from MapReduce 4 to MapReduce 5.
 */
@RegisteredVersion("5.0.0")
public class MapReduce4_5 extends AbstractUpgradeHandler {
    private final ServiceDataProvider sdp;

    public MapReduce4_5(ServiceDataProvider sdp) {
        super("MAPREDUCE");
        this.sdp = sdp;
    }

    /**
     * The work is delegated to UpgradeUtils with the data provider's operations manager. The
     * gateway role type name and the value 4 select which groups and which old value apply.
     */
    @Override
    public void convertConfigs(CmfEntityManager em, DbService service) {
        // Keep the old gateway client config priority of 4 where it is still at its default.
        UpgradeUtils.setGroupConfigsToOldValueIfDefault(sdp.getOperationsManager(),
                em, service,
                MapReduceParams.MAPREDUCE_CLIENT_CONFIG_PRIORITY,
                MapReduceServiceHandler.RoleNames.GATEWAY.name(), 4L);
    }
}
