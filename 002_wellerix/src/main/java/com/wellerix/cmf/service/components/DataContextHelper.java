/*
 * Static helpers for compute clusters: one gathers the services a handler reports as connected to
 * a given service, and the others test whether a service type counts as compute.
 */
package com.wellerix.cmf.service.components;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.CrossClusterCapable;
import com.wellerix.cmf.service.ServiceHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

/**
 * Helper to deal with the changes introduced by compute clusters.
 * Only YARN is treated as a compute service type.
 */
public class DataContextHelper {
    private static final Set<String> computeServiceTypes =
            ImmutableSet.of("YARN");

    private DataContextHelper() {
    }

    /**
     * Appends to the caller's collection only when sh implements CrossClusterCapable; any other
     * handler, including null, leaves the collection unchanged.
     */
    public static void collectConnectedServices(
            DbService service, ServiceHandler sh,
            Collection<DbService> collection) {
        Preconditions.checkNotNull(service);
        Preconditions.checkNotNull(collection);
        if (sh instanceof CrossClusterCapable) {
            CrossClusterCapable ccc = (CrossClusterCapable)sh;
            collection.addAll(ccc.getServicesConnectedBy(service));
        }
    }

    /**
     * Exact, case-sensitive match, so "YARN" is true and "yarn" is false.
     */
    public static boolean isComputeServiceType(String serviceType) {
        return computeServiceTypes.contains(serviceType);
    }

    public static boolean isComputeServiceType(DbService service) {
        return isComputeServiceType(service.getServiceType());
    }
}
