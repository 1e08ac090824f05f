/*
 * A command work step that, for the cluster whose id it holds, clears the stored per-service
 * database version on each of that cluster's services and then reports success. The id arrives
 * through a JSON property, so the step can be serialized and rebuilt. doWork loads the cluster and
 * its services through the context's entity manager and sets the field to null on those entities,
 * with no explicit save call here.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ClearServiceVersionForDbCmdWork extends AbstractCmdWork {

    /**
     * The only state: fixed at construction, so every run and every retry targets the same
     * cluster.
     */
    private final Long clusterId;
    public static final String COMMAND_NAME = "ClearServiceVersionForDb";

    public ClearServiceVersionForDbCmdWork(@JsonProperty("clusterId") Long clusterId) {
        this.clusterId = clusterId;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
        CmfEntityManager em = ctx.getCmfEM();
        DbCluster dbCluster = em.findCluster(clusterId);
        List<DbService> services = ctx.getCmfEM().findServicesInCluster(dbCluster);

        // A null or empty service list changes nothing, and the step still reports success.
        if (CollectionUtils.isNotEmpty(services)) {
            for (DbService service : services) {
                // Only non-empty values are cleared; an empty string is left as it is.
                if (StringUtils.isNotEmpty(service.getServiceVersionForDb())) {
                    service.setServiceVersionForDb(null);
                }
            }
        }
        return WorkOutputs.success("message.command.upgrade.clearServiceVersionForDb.success");
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
        return MessageWithArgs.of("message" + ".command" + ".upgrade" + ".clearServiceVersionForDb" + ".name");
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }

    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
        // Retrying reuses this instance, and a repeat run is harmless because services already
        // cleared are skipped by the check above.
        return this;
    }
}
