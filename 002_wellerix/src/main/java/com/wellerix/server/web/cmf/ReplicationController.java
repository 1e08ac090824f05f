/*
 * Spring MVC controller with one POST handler that starts a Hive replication export on a named
 * service. The handler opens a CmfEntityManager transaction and rejects callers that are neither
 * internal users nor the user returned by getCmUser. It then forces local-only export, finds the
 * service and checks that it belongs to the requested cluster. Next it runs HiveReplicationCommand
 * and converts the resulting command to an API model under API version 3. Any RuntimeException
 * rolls back the transaction and returns an error body, and the entity manager is closed on every
 * path.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.api.ApiErrorMessage;
import com.wellerix.api.ApiExceptionMapper;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ApiModelFactory;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;

import java.util.NoSuchElementException;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 定义和实现数据复制接口
 */

@Controller
public class ReplicationController extends WebController{

    private static Logger LOG = LoggerFactory
            .getLogger(ReplicationController.class);


    public enum ReplicationLogType {
        STATUS,
        LISTING
    }

    public void initialize(EntityManagerFactory emf, ServiceDataProvider sdp,
            ClientProtocol cp) {
        super.initialize(emf, sdp, cp);
    }

    /**
     * The JSON body binds to HiveReplicationCmdArgs. The handler returns 200 with an ApiCommand
     * summary, 403 with an ApiErrorMessage for a disallowed caller, or an ApiErrorMessage on
     * failure.
     */
    @RequestMapping(value ="services/replication/hiveExport", method = RequestMethod.POST )
    public ResponseEntity runHiveExport(HttpServletRequest request,
            HttpServletResponse response,
            @RequestBody HiveReplicationCmdArgs args) {
        CmfEntityManager em = createCmfEntityManager();
        try {
            em.begin();
            DbUser caller = getServiceDataProvider().getOperationsManager().getLoggedInUser(em);
            if (!caller.isInternal() && !opsManager.getCmUser().equals(caller)) {
                // The early return skips the commit below, so the transaction is rolled back here;
                // the finally block still closes the entity manager.
                em.rollback();
                response.setStatus(HttpStatus.FORBIDDEN.value());
                ApiErrorMessage msg = new ApiErrorMessage("Only internal users can call this handler.");
                return new ResponseEntity<ApiErrorMessage>(msg,HttpStatus.FORBIDDEN);
            }

            // Only local execution is supported
            args.localExportOnly = true;

            DbService service = em.findServiceByName(args.sourceService);
            // The service must exist and have a cluster whose name or display name equals
            // sourceCluster. For example, a cluster named cluster1 and displayed as "Cluster 1"
            // matches either string. Otherwise the NoSuchElementException falls to the catch
            // below, which rolls back.
            if (service == null || service.getCluster() == null || !(
                    (service.getCluster().getName().equals(args.sourceCluster)) ||
                    (service.getCluster().getDisplayName().equals(args.sourceCluster)))) {
                throw new NoSuchElementException(String.format("Service %s not found.",
                        args.sourceService));
            }

            DbCommand dbCmd = getServiceDataProvider().getOperationsManager().
                    executeServiceCmd(em, service, "HiveReplicationCommand", args);
            ApiCommand result;
            try {
                // Version 3 applies only to the model conversion and is unset in finally even when
                // conversion throws, so later code does not see it.
                ApiVersionContext.setVersion(3);
                ApiModelFactory factory =
                        new ApiModelFactory(ScmDAOFactory.getSingleton(), getServiceDataProvider());
                result = factory.newCommand(dbCmd, DataView.SUMMARY);
            } finally {
                ApiVersionContext.unsetVersion();
            }

            // Commits only after the response model is built, so a conversion failure still rolls
            // back.
            em.commit();

            return new ResponseEntity<ApiCommand>(result,HttpStatus.OK);
        } catch (RuntimeException re) {
            em.rollback();
            LOG.info("Unable to execute remote export request.", re);
            // ApiExceptionMapper chooses the HTTP status set on the servlet response. The message
            // carries the exception's toString.
            Response error = new ApiExceptionMapper().toResponse(re);
            response.setStatus(error.getStatus());
            ApiErrorMessage msg = new ApiErrorMessage ("Unable to execute remote export request. "+
                re.toString());
            return new ResponseEntity<ApiErrorMessage>(msg,HttpStatus.BAD_REQUEST);
        } finally {
            em.close();
        }
    }

}
