/*
 * Exposes the single authentication service over the REST API by looking up its name and handing
 * the work to the generic service, role, role-command and role-config-group implementations. Each
 * service-level method first calls readService() to get the current service name, then forwards
 * that name to a shared ServicesResourceImpl or to the service manager from the DAO factory. The
 * three inner wrapper classes are non-static, so they use the outer daoFactory and readService().
 * Each wrapper reads the service name once, when it is built. Spring Security annotations and
 * @RolesAllowed on the methods carry the access rules for each operation.
 */
package com.wellerix.api.v31.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiRoleTypeConfig;
import com.wellerix.api.model.ApiRoleTypeList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v1.impl.RoleCommandsResourceImpl;
import com.wellerix.api.v1.impl.ServicesResourceImpl;
import com.wellerix.api.v11.impl.RolesResourceV11Impl;
import com.wellerix.api.v31.AuthServiceResource;
import com.wellerix.api.v31.AuthServiceRoleCommandsResource;
import com.wellerix.api.v31.AuthServiceRoleConfigGroupsResource;
import com.wellerix.api.v31.AuthServiceRolesResource;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.cmf.service.auth.AuthServiceHandler;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.util.NoSuchElementException;

import javax.annotation.security.RolesAllowed;

import org.springframework.security.access.prepost.PreAuthorize;

public class AuthServiceResourceImpl implements AuthServiceResource {

    /**
     * Source of service and command managers; a new service manager is requested on every call
     * rather than kept between calls.
     */
    protected final DAOFactory daoFactory;
    /**
     * Delegate for the generic per-service operations; every call into it is given the name just
     * resolved through readService().
     */
    private final ServicesResourceImpl services;

    /**
     * Leaves both fields null, so an instance built this way has no factory and no delegate for
     * the methods below to use.
     */
    protected AuthServiceResourceImpl() {
        this.daoFactory = null;
        this.services = null;
    }

    public AuthServiceResourceImpl(DAOFactory daoFactory) {
        this.daoFactory = daoFactory;
        // The delegate shares this resource's DAO factory; its second constructor argument is
        // passed as null.
        this.services = new ServicesResourceImpl(daoFactory, null);
    }

    /**
     * Resolves the auth service with the FULL view; the name-based methods below call this only to
     * get the service name.
     */
    @Override
    public ApiService readService() {
        return daoFactory.newServiceManager().getAuthService(DataView.FULL);
    }

    @Override
    public ApiService readService(DataView view) {
        return daoFactory.newServiceManager().getAuthService(view);
    }

    /**
     * The name lookup always uses the FULL view; the caller's view only governs how the
     * configuration itself is read.
     */
    @Override
    public ApiServiceConfig readServiceConfig(DataView view) {
        return services.readServiceConfig(readService().getName(), view);
    }

    /**
     * The authorizer bean decides whether the caller may edit configs for the AUTH service type
     * before the update is forwarded.
     */
    @PreAuthorize("@authorizer.serviceTypeForConfigEdits(authentication, 'AUTH')")
    @Override
    public ApiServiceConfig updateServiceConfig(String message,
            ApiServiceConfig serviceConfig) {
        return services.updateServiceConfig(readService().getName(), message, serviceConfig);
    }

    @Override
    public ApiRoleTypeList listRoleTypes() {
        return services.listRoleTypes(readService().getName());
    }

    @Override
    public ApiCommandList listActiveCommands(DataView view) {
        return services.listActiveCommands(readService().getName(), view);
    }

    @Override
    public ApiCommand startCommand() {
        return services.startCommand(readService().getName());
    }

    @Override
    public ApiCommand stopCommand() {
        return services.stopCommand(readService().getName());
    }

    @Override
    public ApiCommand restartCommand() {
        return services.restartCommand(readService().getName());
    }

    /**
     * Creates the auth service after checks that run in a fixed order: the service must not yet
     * exist, the type must be AUTH or absent, and every role type config and role must name a
     * valid role type. The first failed check throws IllegalArgumentException and nothing is
     * created.
     */
    @Override
    public ApiService setup(ApiService service) {
        boolean exists;
        // A NoSuchElementException from the lookup is read as "no auth service yet"; any other
        // exception propagates and stops the setup.
        try {
            readService();
            exists = true;
        } catch (NoSuchElementException e) {
            exists = false;
        }
        if (exists) {
            throw new IllegalArgumentException("The authentication service already exists.");
        }

        String svcType = service.getType();
        // A request whose type is null is accepted and still created as AUTH, because
        // createService below fixes the type; a type such as "HDFS" is rejected.
        Preconditions.checkArgument(svcType == null ||
                svcType.equals("AUTH"),
                "Invalid service type, must be '%s'.", "AUTH");

        // Validate the role type configurations, if any
        if (service.getConfig() != null && service.getConfig().getRoleTypeConfigs() != null) {
            // Validation runs only when both the config and its role type config list are present;
            // a missing list skips this block.
            for (ApiRoleTypeConfig conf : service.getConfig().getRoleTypeConfigs()) {
                Preconditions.checkArgument(conf.getRoleType() != null, "No role type provided.");
                String roleType = conf.getRoleType();
                // A role type config with an empty config list is rejected even when its role type
                // is valid.
                Preconditions.checkArgument(!conf.getConfigs().isEmpty(), "No role type config provided.");
                try {
                    // Enum.valueOf matches the exact constant name, so a name that differs only in
                    // letter case fails and is reported as an invalid role type.
                    Enum.valueOf(AuthServiceHandler.RoleNames.class, roleType);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(String.format("Invalid role type '%s' for Auth Service.", roleType));
                }
            }
        }

        // Validate roles
        if (service.getRoles() != null) {
            // Each supplied role must carry a role type from the same enum; a null role list skips
            // this check entirely.
            for (ApiRole role : service.getRoles()) {
                String roleType = role.getType();
                Preconditions.checkArgument(roleType != null, "No role type provided.");
                try {
                    Enum.valueOf(AuthServiceHandler.RoleNames.class, roleType);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(String.format("Invalid role type '%s' for Auth Service.", roleType));
                }
            }
        }

        // The service type is always passed as "AUTH", whatever the request's type field held.
        return daoFactory.newServiceManager().createService(null, "AUTH", service);
    }

    /**
     * Resolves the name first, so if the auth service does not exist the lookup fails before any
     * delete is attempted.
     */
    @Override
    public ApiService delete() {
        return daoFactory.newServiceManager().deleteService(null, readService().getName());
    }

    /**
     * Requires the AUTH_MAINTENANCE_MODE role; maintenance mode is applied to the service resolved
     * by name.
     */
    @Override
    @RolesAllowed(value = { "AUTH_MAINTENANCE_MODE" })
    public ApiCommand enterMaintenanceMode() {
        return daoFactory.newServiceManager().enterMaintenanceMode(null, readService().getName());
    }

    @Override
    @RolesAllowed(value = { "AUTH_MAINTENANCE_MODE" })
    public ApiCommand exitMaintenanceMode() {
        return daoFactory.newServiceManager().exitMaintenanceMode(null, readService().getName());
    }

    /**
     * These two calls go straight to the service manager with no name lookup, so they do not
     * depend on readService() succeeding.
     */
    @Override
    public void autoAssignRoles() {
        daoFactory.newServiceManager().autoAssignAuthRoles();
    }

    @Override
    public void autoConfigure() {
        daoFactory.newServiceManager().autoConfigureAuthService();
    }

    /**
     * A new wrapper is built on every call, and its constructor looks up the service name at that
     * point.
     */
    @Override
    public AuthServiceRolesResource getRolesResource() {
        return new ServiceRolesResourceWrapper();
    }

    /**
     * Wrapper for the RolesResourceV11 class which only exposes the allowed
     * operations on Auth roles.
     */
    public class ServiceRolesResourceWrapper implements AuthServiceRolesResource {

        /**
         * Generic roles implementation bound to the auth service name; every wrapper method
         * forwards to it unchanged.
         */
        protected final RolesResourceV11Impl roles;
        protected final String serviceName;

        /**
         * Reads the service name once, so this wrapper keeps using the name that was current when
         * it was built.
         */
        protected ServiceRolesResourceWrapper() {
            serviceName = readService().getName();
            roles = new RolesResourceV11Impl(daoFactory, null, serviceName);
        }

        /**
         * #roles in the expression is the method parameter, not the field; because that parameter
         * hides the field, the body needs this.roles to reach the delegate.
         */
        @PreAuthorize("@authorizer.addRolesToService(authentication, 'AUTH', #roles)")
        @Override
        public ApiRoleList createRoles(ApiRoleList roles) {
            return this.roles.createRoles(roles);
        }

        /**
         * The authorizer checks delete permission against the role name before the delete is
         * forwarded.
         */
        @PreAuthorize("@authorizer.deleteRole(authentication, #roleName)")
        @Override
        public ApiRole deleteRole(String roleName) {
            return roles.deleteRole(roleName);
        }

        @Override
        public ApiRoleList readRoles() {
            return roles.readRoles();
        }

        @Override
        public ApiRole readRole(String roleName) {
            return roles.readRole(roleName);
        }

        @Override
        public ApiConfigList readRoleConfig(String roleName, DataView view) {
            return roles.readRoleConfig(roleName, view);
        }

        /**
         * Config edits are authorized per role name, through the role type that the authorizer
         * bean derives from it.
         */
        @PreAuthorize("@authorizer.roleTypeForConfigEdits(authentication, #roleName)")
        @Override
        public ApiConfigList updateRoleConfig(String roleName, String message, ApiConfigList roleConfig) {
            return roles.updateRoleConfig(roleName, message, roleConfig);
        }

        @Override
        public ApiCommandList listActiveCommands(String roleName, DataView view) {
            return roles.listActiveCommands(roleName, view);
        }

        /**
         * The log and stack endpoints return the delegate's streams directly, with no buffering or
         * checks added here.
         */
        @Override
        public InputStream getFullLog(String roleName) {
            return roles.getFullLog(roleName);
        }

        @Override
        public InputStream getStandardOutput(String roleName) {
            return roles.getStandardOutput(roleName);
        }

        @Override
        public InputStream getStandardError(String roleName) {
            return roles.getStandardError(roleName);
        }

        @Override
        public InputStream getStacksLog(String roleName) {
            return roles.getStacksLog(roleName);
        }

        @Override
        public InputStream getStacksLogsBundle(String roleName) {
            return roles.getStacksLogsBundle(roleName);
        }

        /**
         * Per-role maintenance mode needs the same AUTH_MAINTENANCE_MODE role as the service-level
         * switch.
         */
        @Override
        @RolesAllowed(value = { "AUTH_MAINTENANCE_MODE" })
        public ApiCommand enterMaintenanceMode(String name) {
            return roles.enterMaintenanceMode(name);
        }

        @Override
        @RolesAllowed(value = { "AUTH_MAINTENANCE_MODE" })
        public ApiCommand exitMaintenanceMode(String name) {
            return roles.exitMaintenanceMode(name);
        }
    }

    @Override
    public AuthServiceRoleCommandsResource getAuthRoleCommandsResource() {
        return new ServiceRoleCommandsResourceWrapper();
    }
    /**
     * Wrapper for the RoleCommandsResourceImpl class which only exposes the
     * allowed operations on Auth roles.
     */
    public class ServiceRoleCommandsResourceWrapper implements
            AuthServiceRoleCommandsResource {

        final RoleCommandsResourceImpl roleCommands;

        /**
         * The role command delegate is bound to the service name resolved here, once, when the
         * wrapper is created.
         */
        protected ServiceRoleCommandsResourceWrapper() {
            roleCommands = new RoleCommandsResourceImpl(daoFactory, null, readService().getName());
        }

        /**
         * The command label passed to the authorizer ('Restart', 'Start' or 'Stop') matches the
         * bulk command being forwarded, together with the role names.
         */
        @Override
        @PreAuthorize("@authorizer.serviceCmdWithNames(authentication, 'Restart', 'AUTH', #roleNames)")
        public ApiBulkCommandList restartCommand(ApiRoleNameList roleNames) {
            return roleCommands.restartCommand(roleNames);
        }

        @Override
        @PreAuthorize("@authorizer.serviceCmdWithNames(authentication, 'Start', 'AUTH', #roleNames)")
        public ApiBulkCommandList startCommand(ApiRoleNameList roleNames) {
            return roleCommands.startCommand(roleNames);
        }

        @Override
        @PreAuthorize("@authorizer.serviceCmdWithNames(authentication, 'Stop', 'AUTH', #roleNames)")
        public ApiBulkCommandList stopCommand(ApiRoleNameList roleNames) {
            return roleCommands.stopCommand(roleNames);
        }

    }

    @Override
    public AuthServiceRoleConfigGroupsResourceWrapper getRoleConfigGroupsResource() {
        return new AuthServiceRoleConfigGroupsResourceWrapper();
    }

    /**
     * Wrapper for the RoleConfigGroupsResourceV6Impl class which only exposes
     * the allowed operations on Auth role config groups.
     */
    public class AuthServiceRoleConfigGroupsResourceWrapper implements
            AuthServiceRoleConfigGroupsResource {

        private final RoleConfigGroupsResourceV6Impl roleConfigGroups;

        public AuthServiceRoleConfigGroupsResourceWrapper() {
            // Binds the config-group delegate to the service name resolved at construction, like
            // the other two wrappers.
            roleConfigGroups = new RoleConfigGroupsResourceV6Impl(daoFactory, null, readService().getName());
        }

        @Override
        public ApiRoleConfigGroupList readRoleConfigGroups() {
            return roleConfigGroups.readRoleConfigGroups();
        }

        @Override
        public ApiRoleConfigGroup readRoleConfigGroup(String roleConfigGroupName) {
            return roleConfigGroups.readRoleConfigGroup(roleConfigGroupName);
        }

        @PreAuthorize("@authorizer.configGroup(authentication, #roleConfigGroupName)")
        @Override
        public ApiRoleConfigGroup updateRoleConfigGroup(String roleConfigGroupName, ApiRoleConfigGroup apiRoleConfigGroup, String message) {
            return roleConfigGroups.updateRoleConfigGroup(roleConfigGroupName, apiRoleConfigGroup, message);
        }

        @Override
        public ApiRoleList readRoles(String roleConfigGroupName) {
            return roleConfigGroups.readRoles(roleConfigGroupName);
        }

        @Override
        public ApiConfigList readConfig(String roleConfigGroupName, DataView view) {
            return roleConfigGroups.readConfig(roleConfigGroupName, view);
        }

        @PreAuthorize("@authorizer.configGroup(authentication, #roleConfigGroupName)")
        @Override
        public ApiConfigList updateConfig(String roleConfigGroupName, String message, ApiConfigList roleConfig) {
            return roleConfigGroups.updateConfig(roleConfigGroupName, message, roleConfig);
        }
    }

}
