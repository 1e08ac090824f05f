/*
 * Manages mappings from external names to auth roles: creating, listing, reading, renaming and
 * deleting DbExternalMapping records and setting which DbAuthRole objects each grants. Reads use
 * cmfEM lookups and modelFactory conversion, and writes call operationsManager on cmfEM. The input
 * checks are public methods so that list and single-entry validation share one path, and
 * checkForAdmins lets callers require an external administrator, using the CurrentUserManager
 * supplied at construction.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ExternalUserMappingManagerDao;
import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiExternalUserMapping;
import com.wellerix.api.model.ApiExternalUserMappingList;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.CurrentUserManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * DAO manager for the external user mappings scheme.
 */
public class ExternalUserMappingManagerDaoImpl extends ManagerDaoBase
implements ExternalUserMappingManagerDao {
    /**
     * Source of the logged-in user and their roles; only checkForAdmins reads it.
     */
    private final CurrentUserManager currentUserMgr;

    protected ExternalUserMappingManagerDaoImpl(DAOFactory daoFactory,
            CurrentUserManager currentUserMgr) {
        super(daoFactory);
        this.currentUserMgr = currentUserMgr;
    }

    /**
     * List preconditions for checking inputs.
     */
    public void externalUserMappingListPreconditions(ApiExternalUserMappingList extList) {
        // Rejects a null list or one with no mappings, then checks each entry, so one bad entry
        // fails the whole list before createExternalUserMappings creates anything.
        Preconditions.checkArgument(extList != null && !extList.getExternalUserMappings().isEmpty(),
                "External user mapping list must be provided.");
        for (ApiExternalUserMapping ext : extList) {
            externalUserMappingPreconditions(ext);
        }
    }

    /**
     * Single entry preconditions for checking input.
     */
    public void externalUserMappingPreconditions(ApiExternalUserMapping ext) {
        Preconditions.checkArgument(ext != null, "External user mapping information not provided.");
        Preconditions.checkArgument(ext.getName() != null, "External user mapping name not provided.");
        Preconditions.checkArgument(ext.getType() != null, "External user mapping type not provided.");
        Preconditions.checkArgument(ExternalMappingType.valueOf(ext.getType().name()) != null, "External user mapping not valid.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TxCommit
    public ApiExternalUserMappingList createExternalUserMappings(ApiExternalUserMappingList exts) {
        externalUserMappingListPreconditions(exts);
        ApiExternalUserMappingList created = new ApiExternalUserMappingList();
        for (ApiExternalUserMapping eUser : exts.getExternalUserMappings()) {
            // A fresh role set per mapping, so the roles of one entry are never carried into the
            // next.
            Set<DbAuthRole> aRoles = Sets.newHashSet();
            // The mapping is created before the roles are touched because both the role side and
            // the assignment below need this dbExt object.
            DbExternalMapping dbExt = operationsManager.addExternalMapping(cmfEM, eUser.getName(),
                    eUser.getType().name());
            if (eUser.getAuthRoles() != null) {
                for (ApiAuthRoleRef aRef : eUser.getAuthRoles()) {
                    // Each reference is resolved by uuid or name through findAuthRole; the role
                    // records the mapping on its own side and is also collected for the assignment
                    // below.
                    DbAuthRole aRole = findAuthRole(aRef.getUuid(), aRef.getName());
                    aRole.addExternalMapping(dbExt);
                    aRoles.add(aRole);
                }
            }
            // Called even when the request listed no roles, in which case the set passed is empty.
            operationsManager.assignExternalMappingAuthRoles(cmfEM, dbExt, aRoles);
            created.getExternalUserMappings().add(
                    modelFactory.newExternalUserMapping(dbExt));
        }
        return created;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TxCommit
    public ApiExternalUserMapping deleteExternalUserMapping(String uuid) {
        DbExternalMapping dbExt = cmfEM.findExternalMappingByUuid(uuid);
        // An unknown uuid fails here with an IllegalArgumentException that carries no message.
        Preconditions.checkArgument(dbExt != null);
        // The API view is built before deletion so the response shows the mapping as it was.
        ApiExternalUserMapping info = modelFactory.newExternalUserMapping(dbExt);
        operationsManager.deleteExternalMapping(cmfEM, dbExt);
        return info;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TxCommit
    public ApiExternalUserMapping deleteExternalUserMappingByName(String name, ExternalMappingType type) {
        // The mapping is looked up by name and type with no uuid, then converted before deletion
        // as in deleteExternalUserMapping.
        DbExternalMapping dbExt = findExternalUser(null, name, type);
        Preconditions.checkArgument(dbExt != null);
        ApiExternalUserMapping info = modelFactory.newExternalUserMapping(dbExt);
        operationsManager.deleteExternalMapping(cmfEM, dbExt);
        return info;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TxReadOnly
    public ApiExternalUserMappingList listExternalUserMappings(DataView dataView) {
        List<DbExternalMapping> list = cmfEM.findAllExternalMappings();
        ApiExternalUserMappingList apiList = new ApiExternalUserMappingList();

        for (DbExternalMapping ext : list) {
            apiList.getExternalUserMappings().add(
                    modelFactory.newExternalUserMapping(ext, dataView));
        }

        // Sort by name
        Collections.sort(apiList.getExternalUserMappings(),
                new Comparator<ApiExternalUserMapping>() {
                    @Override public int compare(ApiExternalUserMapping a, ApiExternalUserMapping b) {
                        // Null entries sort as an empty name, ahead of any non-empty name; order
                        // is case-sensitive String order, e.g. "Zed" comes before "alice".
                        final String aName = (a == null ? "" : a.getName());
                        final String bName = (b == null ? "" : b.getName());
                        return aName.compareTo(bName);
                    }

                });
        return apiList;
    }

    /**
     * Update external mapping. Only updates allowed are the
     * AuthRole associations and name. The external mapping type cannot be updated.
     */
    @Override
    @TxCommit
    public ApiExternalUserMapping updateExternalUserMapping(String uuid, ApiExternalUserMapping info) {
        DbExternalMapping dbExt = cmfEM.findExternalMappingByUuid(uuid);
        Preconditions.checkArgument(dbExt != null);
        Preconditions.checkArgument(info.getUuid() != null);
        Preconditions.checkArgument(info.getType() != null);
        Preconditions.checkArgument(info.getName() != null);

        // The requested name is compared with the stored code, and a difference triggers a rename,
        // which runs before the type check below.
        if (!info.getName().equals(dbExt.getCode())) {
            operationsManager.renameExternalMapping(cmfEM, dbExt, info.getName());
        }

        // Types are compared by enum name, so a request must repeat the stored type to get past
        // this check.
        if (!info.getType().name().equals(dbExt.getExternalMappingType().name())) {
            throw new SecurityException("Type of external user mappings cannot be updated. " +
                    "Please delete and re-create the mappings as necessary.");
        }

        // A null or empty role list removes the mapping's roles; otherwise every reference is
        // resolved and the resulting set is passed to assignExternalMappingAuthRoles, e.g. one
        // role ref assigns just that role.
        if (info.getAuthRoles() == null || info.getAuthRoles().isEmpty()) {
            operationsManager.deleteExternalMappingAuthRole(cmfEM, dbExt);
        } else {
            Set<DbAuthRole> newRoles = Sets.newHashSet();
            for (ApiAuthRoleRef ref : info.getAuthRoles()) {
                DbAuthRole aRole = findAuthRole(ref.getUuid(), ref.getName());
                newRoles.add(aRole);
            }
            operationsManager.assignExternalMappingAuthRoles(cmfEM, dbExt, newRoles);
        }
        return modelFactory.newExternalUserMapping(dbExt);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApiExternalUserMapping getExternalUserMapping(String uuid) {
        // An unknown uuid fails the argument check with an IllegalArgumentException.
        DbExternalMapping dbExt = cmfEM.findExternalMappingByUuid(uuid);
        Preconditions.checkArgument(dbExt != null);
        return modelFactory.newExternalUserMapping(dbExt);
    }


    /**
     * Check that the current logged in user is an administrator.
     */
    @Override
    @TxReadOnly
    public void checkForAdmins() {
        final DbUser loggedIn = currentUserMgr.getLoggedInUser(cmfEM);
        Preconditions.checkArgument(loggedIn != null);
        // Internal users are refused even if they hold admin roles; any other user needs
        // ROLE_USER_ADMIN or ROLE_ADMIN, and either one is enough.
        if (loggedIn.isInternal()) {
            throw new SecurityException("Internal users cannot administer auth roles.");
        } else {
            if (!currentUserMgr.getRoles().contains(UserRole.ROLE_USER_ADMIN)
                    && !currentUserMgr.getRoles().contains(UserRole.ROLE_ADMIN)) {
                throw new SecurityException("Only administrators can administer auth roles.");
            }
        }
    }
}
