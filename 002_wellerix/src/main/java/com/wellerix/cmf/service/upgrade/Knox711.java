/*
 * Upgrade handler for the KNOX service, registered at version 7.1.1. After the version change it
 * sets the Knox query-string encryption secret to a new random Base64 string.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

@RegisteredVersion("7.1.1")
class Knox711 extends AbstractUpgradeHandler {
    private final ServiceDataProvider sdp;

    Knox711(ServiceDataProvider sdp) {
        super("KNOX");
        this.sdp = sdp;
    }

    @Override
    public void convertPostVersionChange(CmfEntityManager em, DbService service) {
        ServiceHandler knoxServiceHandler = sdp.getServiceHandlerRegistry().get(service);
        PasswordParamSpec paramSpec = knoxServiceHandler.getConfigSpec()
                .getParam(FirstPartyCsdServiceTypes.RoleTypes.KNOX_ENCRYPT_QUERYSTRING_SECRET);

        // The call is unconditional, so any secret already set on the service is replaced, not
        // kept.
        sdp.getOperationsManager().setConfig(em, paramSpec, getRandomBase64String(), service, null, null, null, null);
    }
}
