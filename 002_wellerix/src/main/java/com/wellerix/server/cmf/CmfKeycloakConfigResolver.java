/*
 * Builds one Keycloak deployment at construction from the adapter configuration JSON stored in the
 * tracked SCM parameters, and returns that same deployment for every request through resolve. When
 * the authentication service is off, or the stored JSON is null or empty, no deployment is kept
 * and each resolve call throws a SecurityException.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.service.auth.AuthServiceUtil;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;

import java.io.ByteArrayInputStream;

import javax.persistence.EntityManagerFactory;

import org.keycloak.adapters.KeycloakConfigResolver;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.adapters.spi.HttpFacade;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CmfKeycloakConfigResolver implements KeycloakConfigResolver {

    /**
     * Null when construction skipped or failed to find a configuration; being final, it never
     * changes afterwards.
     */
    private final KeycloakDeployment deployment;
    private static Logger LOG = LoggerFactory.getLogger(CmfKeycloakConfigResolver.class);

    @Autowired
    public CmfKeycloakConfigResolver(EntityManagerFactory emf, OperationsManager om, ScmParamTrackerStore spts) {
        // Only spts decides whether a deployment is built.
        if (!AuthServiceUtil.useAuthService(spts)) {
            deployment = null;
            return;
        }

        String deploymentJson = spts.get(ScmParams.KEYCLOAK_ADAPTER_CONFIG);
        LOG.debug("CMF Keycloak Config Resolver received deployment json");
        if (deploymentJson != null && !deploymentJson.isEmpty()) {
            // getBytes() encodes the JSON with the platform default charset before Keycloak parses
            // it.
            deployment = KeycloakDeploymentBuilder
                    .build(new ByteArrayInputStream(deploymentJson.getBytes()));
        } else {
            LOG.error("The use of the Authentication Service is enabled, " +
                    "but no valid adapter configuration found");
            deployment = null;
        }
    }

    public KeycloakDeployment resolve(HttpFacade.Request facade) {
        // Throwing here stops the authentication attempt instead of passing null onward.
        if (deployment == null) {
            throw new SecurityException("Attempted to authenticate using the " +
                        "authentication service, but no valid adapter configuration found");
        }
        return deployment;
    }
}
