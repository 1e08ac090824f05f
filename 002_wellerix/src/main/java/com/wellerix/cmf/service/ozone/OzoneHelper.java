/*
 * Static helpers that look up Ozone roles and settings, and turn the stored output of the
 * getOzoneCredentials command into AWS credentials, a bucket address or an error message. Methods
 * that take an EntityManagerFactory reach the database through a fresh AuthFilterEntityManager,
 * opened and closed inside the method. The overloads taking a DbRole read from an entity the
 * caller already loaded. getAwsCrendentials and getOzoneCredentialsCommandError read the result
 * data that GetOzoneCredentialsCommand.onFinish stored from the process stdout or stderr.
 * ParamParseException from configuration lookups is rethrown as an unchecked RuntimeException.
 */
package com.wellerix.cmf.service.ozone;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.server.web.cmf.AuthFilterEntityManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OzoneHelper {
    private static final Logger LOG = LoggerFactory.getLogger(OzoneHelper.class);
    /**
     * These tokens serve both as keys of the returned credentials map and, followed by "=", as the
     * row prefixes searched for in the command output.
     */
    public static final String AWS_ACCESS_KEY_TOKEN = "awsAccessKey";
    public static final String AWS_SECRET_TOKEN = "awsSecret";

    /**
     * Each call builds a new entity manager. The caller begins the transaction and is responsible
     * for closing it.
     */
    private static CmfEntityManager getCmfEm(EntityManagerFactory emf, ServiceDataProvider sdp) {
        CmfEntityManager cmfEM = new AuthFilterEntityManager(new CmfEntityManager(emf),
                sdp.getCurrentUserManager(), sdp.getServiceHandlerRegistry());
        return cmfEM;
    }

    public static DbRole findOmAndCheckRunning(String clusterName, ServiceDataProvider sdp, EntityManagerFactory emf) {
        // Get cmfEM
        CmfEntityManager cmfEM = getCmfEm(emf, sdp);
        // The manager is closed straight after the role list is loaded; the filtering below runs
        // afterwards on the entities already returned.
        cmfEM.beginForRollbackAndReadonly();
        DbCluster cluster = cmfEM.findClusterByName(clusterName);
        List<DbRole> ozoneRoles = findOzoneRoles(cluster, cmfEM);
        cmfEM.close();
        // null means the cluster has no OZONE service at all, which differs from a service with no
        // roles.
        if (ozoneRoles == null) {
            // Ozone doesn't exist
            LOG.warn("No Ozone service present on cluster {}", cluster.getName());
            return null;
        }
        List<DbRole> omRoles = ozoneRoles.stream().filter(
                role -> role.getRoleType().equals("OZONE_MANAGER"))
                .collect(Collectors.toList());
        int numOmRoles = omRoles.size();
        List<DbRole> runningOmRoles = omRoles.stream()
                .filter(role -> role.getConfiguredStatusEnum().equals(RoleState.RUNNING))
                .collect(Collectors.toList());
        int numRunningOmRoles = runningOmRoles.size();
        // A strict majority of OM roles must be running. With 3 OMs, 2 running passes (2 > 1).
        // With 2 OMs, 1 running fails (1 <= 1). With no OM roles, 0 <= 0 also returns null.
        if (numRunningOmRoles <= (numOmRoles / 2)) {
            LOG.warn("Not enough running Ozone Manager roles. More than half of " +
                    "the Ozone manager rolesmust be running in order to retrieve credentials.");
            return null;
        }
        // Get one of the running OM
        DbRole omRole = Iterables.getFirst(runningOmRoles, null);
        return omRole;
    }

    /**
     * Loads the role by ID in a read-only transaction and delegates to the DbRole overload.
     */
    public static boolean isOzoneSecurityEnabled(Long roleId, ServiceDataProvider sdp, EntityManagerFactory emf) {
        // Get cmfEM
        CmfEntityManager cmfEM = getCmfEm(emf, sdp);
        cmfEM.beginForRollbackAndReadonly();
        DbRole role = cmfEM.findRole(roleId);
        boolean securityEnabled = isOzoneSecurityEnabled(role, sdp);
        cmfEM.close();
        return securityEnabled;
    }

    public static boolean isOzoneSecurityEnabled(DbRole role, ServiceDataProvider sdp) {
        // Only roles of an OZONE service are accepted; any other role throws
        // IllegalArgumentException before the handler lookup.
        Preconditions.checkArgument(role.getService().getServiceType().equals("OZONE"));
        ServiceHandler sh = sdp.getServiceHandlerRegistry().get(role.getService());
        ParamSpec<Boolean> securityPs = sh.getConfigSpec().getParam(
                FirstPartyCsdServiceTypes.RoleTypes.OZONE_SECURITY_ENABLED);
        try {
            // extract resolves the OZONE_SECURITY_ENABLED parameter for this role from the Ozone
            // service handler's config spec.
            return securityPs.extract(role);
        } catch (ParamParseException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String getOzoneServiceId(Long roleId, ServiceDataProvider sdp, EntityManagerFactory emf) {
        // Get cmfEM
        CmfEntityManager cmfEM = getCmfEm(emf, sdp);
        cmfEM.beginForRollbackAndReadonly();
        DbRole role = cmfEM.findRole(roleId);
        String serviceId = getOzoneServiceId(role, sdp);
        cmfEM.close();
        return serviceId;
    }

    public static String getOzoneServiceId(DbRole role, ServiceDataProvider sdp) {
        // Same pattern as the security check: OZONE roles only, with the value read from the
        // OZONE_SERVICE_ID parameter of the service's config spec.
        Preconditions.checkArgument(role.getService().getServiceType().equals("OZONE"));
        ServiceHandler sh = sdp.getServiceHandlerRegistry().get(role.getService());
        ParamSpec<String> ps = sh.getConfigSpec().getParam(FirstPartyCsdServiceTypes.RoleTypes.OZONE_SERVICE_ID);
        try {
            return ps.extract(role);
        } catch (ParamParseException ex) {
            throw new RuntimeException(ex);
        }
    }


    public static String getOzoneS3GRestUrl(DbService ozone,
                                            ServiceDataProvider sdp, EntityManagerFactory emf) {
        CmfEntityManager cmfEM = getCmfEm(emf, sdp);
        cmfEM.beginForRollbackAndReadonly();
        try {
            // The service is reloaded by name inside this manager, so its roles and handlers are
            // looked up within this transaction.
            DbService dbOzone = cmfEM.findServiceByName(ozone.getName());
            List<DbRole> ozoneRoles = cmfEM.findRolesByService(dbOzone);
            List<DbRole> s3gRoles = ozoneRoles.stream()
                    .filter(role -> role.getRoleType()
                            .equals("S3_GATEWAY"))
                    .collect(Collectors.toList());
            // An empty S3 gateway list throws IllegalStateException; the finally block still
            // closes the manager.
            if (s3gRoles.isEmpty()) {
                // There should be some s3g
                throw new IllegalStateException("S3G role missing from Ozone service");
            }
            // The first S3 gateway role supplies both the host name and the port for the URL.
            DbRole s3gRole = s3gRoles.get(0);
            RoleHandler s3gRoleHandler = sdp.getServiceHandlerRegistry().getRoleHandler(s3gRole);
            String hostname = s3gRole.getHost().getName();
            ServiceHandler ozoneHandler = sdp.getServiceHandlerRegistry().get(dbOzone);
            if (ozoneHandler.isTlsEnabled(dbOzone)) {
                // Get the HTTPS port
                ParamSpec<Long> portPs = s3gRoleHandler.getConfigSpec().getParam(
                        FirstPartyCsdServiceTypes.RoleTypes.OZONE_S3G_HTTPS_PORT);
                long port = portPs.extract(s3gRole);
                // Construct the REST URL
                return String.format("https://%s:%d", hostname, port);
            } else {
                // Get the HTTP port
                ParamSpec<Long> portPs = s3gRoleHandler.getConfigSpec().getParam(
                        FirstPartyCsdServiceTypes.RoleTypes.OZONE_S3G_HTTP_PORT);
                long port = portPs.extract(s3gRole);
                // Construct the REST URL
                return String.format("http://%s:%d", hostname, port);
            }

        } catch (ParamParseException ex) {
            throw new RuntimeException(ex);
        } finally {
            cmfEM.close();
        }
    }

    /**
     * Retrieves the AWS access key id and AWS secret access key from the
     * Get Ozone Credentials command result data.
     *
     */
    public static Map<String, String> getAwsCrendentials(ApiCommand apiCommand, DbRole om,
                                                          ServiceDataProvider sdp, EntityManagerFactory emf) {
        Map<String, String> result = Maps.newHashMap();
        // The security check opens and closes its own read-only transaction. With security off,
        // apiCommand is neither checked nor read, so it may be null, and both map entries get the
        // same fixed value.
        if (!isOzoneSecurityEnabled(om.getId(), sdp, emf)) {
            // If security is turned off, we return a dumb access key
            result.put(AWS_ACCESS_KEY_TOKEN, "00000");
            result.put(AWS_SECRET_TOKEN, "00000");
        } else {
            Preconditions.checkNotNull(apiCommand);
            // Only getOzoneCredentials commands are accepted, since only their result data holds
            // the awsAccessKey= and awsSecret= rows.
            Preconditions.checkArgument(apiCommand.getName().equals(GetOzoneCredentialsCommand.COMMAND_NAME));
            // Get cmfEM
            CmfEntityManager cmfEM = getCmfEm(emf, sdp);
            // A writable transaction is opened, not the read-only variant, because reapResultData
            // changes the command and that change is committed below.
            cmfEM.begin();
            DbCommand dbCommand;
            String credentials;
            try {
                dbCommand = cmfEM.findCommand(apiCommand.getId());
                if (dbCommand.getResultData() == null) {
                    // We should have extracted credentials in the result data!
                    throw new IllegalStateException(
                            String.format("Command %s did not return any result data.", dbCommand.getId()));
                }
                // Decoded with the platform default charset, matching String.getBytes in
                // GetOzoneCredentialsCommand.onFinish.
                credentials = new String(dbCommand.getResultData());
                // Modify the command, as we don't need the result data anymore
                dbCommand.reapResultData();
                cmfEM.commit();
            } finally {
                cmfEM.close();
            }
            String accessKeyToken = AWS_ACCESS_KEY_TOKEN + "=";
            String secretToken = AWS_SECRET_TOKEN + "=";
            // Output "x\nawsAccessKey=AK1\nawsSecret=S1" yields AK1 and S1. Rows without a token
            // are ignored, and a later matching row overwrites an earlier one. replace removes
            // every occurrence of the token in the row. A row holding both tokens is taken as the
            // access key only, because of the else-if.
            String[] credentialsArray = credentials.split("\n");
            String accessKey = null;
            String secret = null;
            for (String row : credentialsArray) {
                if (row.contains(accessKeyToken)) {
                    accessKey = row.replace(accessKeyToken, "");
                } else if (row.contains(secretToken)) {
                    secret = row.replace(secretToken, "");
                }
            }
            if (accessKey == null || secret == null) {
                // The output may hold part of the credentials, so it is left out of the message.
                throw new IllegalArgumentException(
                        String.format("Unable to extract AWS access key and secret from output of command %s",
                                dbCommand.getId()));
            }
            result.put(AWS_ACCESS_KEY_TOKEN, accessKey);
            result.put(AWS_SECRET_TOKEN, secret);

        }
        return result;
    }

    /**
     * Gets the address of an OzoneBucket.
     *
     * @param bucketName the name of the bucket
     * @param role a role of the Ozone service whose service ID goes in the address
     * @return the o3 address of the bucket
     */
    public static String getOzoneBucketAddress(String bucketName, DbRole role,
                                               ServiceDataProvider sdp, EntityManagerFactory emf) {
        String ozoneServiceId = getOzoneServiceId(role.getId(), sdp, emf);
        return String.format("o3://%s/s3v/%s", ozoneServiceId, bucketName);
    }

    private static List<DbRole> findOzoneRoles(DbCluster cluster, CmfEntityManager cmfEM) {
        // A null cluster throws NullPointerException with the message "No such cluster".
        Preconditions.checkNotNull(cluster, "No such cluster");
        List<DbService> ozones = cmfEM.findServicesInClusterByType(
                cluster, "OZONE");
        // Only the first OZONE service in the cluster is considered. Returning null instead of an
        // empty list is how findOmAndCheckRunning tells that no service exists.
        DbService ozone = Iterables.getFirst(ozones, null);
        if (ozone == null) {
            // No Ozone service
            return null;
        }
        return cmfEM.findRolesByService(ozone);
    }

    /**
     * Returns the error message of a failed Get Ozone Credentials command.
     *
     */
    public static String getOzoneCredentialsCommandError(ApiCommand apiCommand, ServiceDataProvider sdp,
                                                                     EntityManagerFactory emf) {
        Preconditions.checkNotNull(apiCommand);
        Preconditions.checkArgument(apiCommand.getName().equals(GetOzoneCredentialsCommand.COMMAND_NAME));
        // Get cmfEM
        CmfEntityManager cmfEM = getCmfEm(emf, sdp);
        cmfEM.beginForRollbackAndReadonly();
        // The manager is closed before isSuccess and getResultData are read; both are read from
        // the entity already loaded.
        DbCommand dbCommand = cmfEM.findCommand(apiCommand.getId());
        cmfEM.close();
        // null is returned both for successful commands and for failed ones where onFinish stored
        // nothing. Otherwise the stored stderr tail is returned as text.
        if (dbCommand.isSuccess() || dbCommand.getResultData() == null) {
            // This is not a failed command, or no result data
            return null;
        }
        return new String(dbCommand.getResultData());
    }
}
