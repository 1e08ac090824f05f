package com.wellerix.server.common;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class HaUtils {

    /**
     * Convenience overload that asks for the dependents in order, so callers get the same ordering
     * the four-argument form gives with inOrder true.
     */
    public static List<DbService> getRunningDependents(DbService service, CmfEntityManager cmfEM,
            ServiceHandlerRegistry shr) {
        return getRunningDependents(service, cmfEM, shr, true);
    }

    // Returns an ordered list of dependent services that are running currently
    public static List<DbService> getRunningDependents(DbService service, CmfEntityManager cmfEM,
            ServiceHandlerRegistry shr, boolean inOrder) {

        // Get the dependent services. This returns a sorted list
        List<DbService> services = DependencyUtils.getDependentServices(cmfEM, shr, service, false, inOrder);

        // Add our service to the beginning of this list
        services.add(0, service);

        // Note that we're using an immutable list to iterate, so that
        // we can safely remove elements as we loop.
        for (DbService s : ImmutableList.copyOf(services)) {
            ServiceHandler sh = shr.get(s);
            // A service type with no STOP command yields null here and is kept in the list, being
            // treated as running.
            ServiceCommandHandler<?> ch =
                    sh.getServiceCommand(CommandPurpose.STOP);
            // If the service is not running, remove it from
            // the services to stop and start.
            if (ch != null && (ch.checkAvailability(s) != null)) {
                // Removal is from the mutable list while the loop walks the immutable copy, so no
                // ConcurrentModificationException is raised. The service itself sits at index 0
                // and can be dropped here too.
                services.remove(s);
            }
        }

        // The list may be empty when neither the service nor any dependent is running.
        return services;
    }

    // Returns a CmdStep that applies the command described by
    // {commandPurpose} and the msg described by {msg} to all of
    // {services}.
    public static CmdStep applyCommandToServices(List<DbService> services, CommandPurpose purpose,
            MessageWithArgs msg, ServiceHandlerRegistry shr) {

        // Each service gets one step, in the order of the input list, so a list ordered by
        // dependency stays ordered in the sequential work.
        List<CmdStep> steps = Lists.newLinkedList();

        for (DbService service : services) {
            // Assumes every service's handler defines a command for this purpose; a null handler
            // here would fail on getName() below.
            ServiceCommandHandler<?> sch = shr.get(service).getServiceCommand(purpose);
            CmdWork work = ExecSvcCmdWork.of(service, sch.getName(), SvcCmdArgs.of(Collections.<String>emptyList()));
            CmdStep step = CmdStep.of(work);
            steps.add(step);
        }
        // The message labels the whole sequence, not the per-service steps, which carry none.
        return CmdStep.of(SeqCmdWork.of(steps), msg);
    }

    /**
     * Throws IllegalArgumentException rather than returning a message, so callers get the first
     * failing check only: missing service, other cluster, then too few running roles.
     */
    public static void validateZk(ServiceDataProvider sdp, DbService zk, DbService service) {
        if (zk == null) {
            throw new IllegalArgumentException("No such ZooKeeper service");
        }
        // Objects.equal treats two null clusters as equal, so two services with no cluster pass
        // this check.
        if (!Objects.equal(zk.getCluster(), service.getCluster())) {
            throw new IllegalArgumentException("ZooKeeper service " + zk.getName() + " does not belong" +
                    " to same cluster as " + service.getName());
        }
        ServiceHandler zkSH =
                sdp.getServiceHandlerRegistry().get(zk);
        // A non-null string is the user-facing reason the ZooKeeper service is not sufficiently
        // running.
        String zkStartMsg = zkSH.hasSufficientRunningRoles(zk);
        if (zkStartMsg != null) {
            throw new IllegalArgumentException(zkStartMsg);
        }
    }

    /**
     * Checks run in this order so each message can assume the earlier ones held: the host exists,
     * has a cluster, shares the service's cluster, and carries no role of this type yet.
     */
    public static void validateHost(String hostId, DbService service, String roleType) {
        CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        DbHost newHost = cmfEM.findHostByHostId(hostId);
        if (newHost == null) {
            throw new IllegalArgumentException(String.format(
                    "Host specified by %s doesn't exist.", hostId));
        }
        if (null == newHost.getCluster()) {
            throw new IllegalArgumentException(String.format(
                    "Host %s doesn't belong to any cluster.", newHost.getName()));
        }
        if (!newHost.getCluster().equals(service.getCluster())) {
            throw new IllegalArgumentException(String.format(
                    "Host %s doesn't belong to the same cluster as the %s service %s.",
                    newHost.getName(), service.getServiceType(), service.getName()));
        }
        // Rejects a duplicate placement, since at most one role of the given type may sit on one
        // host.
        for (DbRole existing : service.getRolesWithType(roleType)) {
            if (existing.getHost().equals(newHost)) {
                throw new IllegalArgumentException(String.format("A %s already exists on %s", roleType, newHost.getName()));
            }
        }
    }

    /**
     * Uses a ServiceConnector (or a ServiceConnectorType) to find
     * the dependency to {@code service}, then checks to ensure that
     * it's running (the dependent only has sufficient roles). Returns
     * {@code null} if the dependency is running and sufficient, otherwise a
     * message suitable for displaying to users with an appropriate
     * description of the dependency.
     *
     * If there are multiple possibilities, the behavior is
     * unspecified.
     *
     * If {@code connType} is {@code DfsConnector}, the dependency type is described
     * as "HDFS". Otherwise, it's printed via the toString() of {@code connType}.
     */
    static public MessageWithArgs checkDependencyRunning(
            DbService service, ServiceDataProvider sdp, ServiceConnectorType<?> connType) {
        Preconditions.checkNotNull(service);
        Preconditions.checkNotNull(sdp);
        Preconditions.checkNotNull(connType);

        CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
        ServiceConnector conn = DependencyUtils
                .createDependencyConnectorFromChain(service, shr, em, connType);

        // Compared by identity, so only the exact DfsConnector.TYPE instance gets the humanized
        // HDFS label.
        String depTypeDesc = (connType == DfsConnector.TYPE
                ? Humanize.humanizeServiceType("HDFS")
                : connType.toString());
        // A missing connector is passed as a null service, which checkServiceRunning reports as
        // not found.
        return checkServiceRunning(depTypeDesc, shr,
                service.getCluster(), ((conn == null) ? null : conn.getService()));
    }

    /**
     * Uses the dependency chain for {@code service} to find the
     * dependency to {@code service}, then checks to ensure that it's
     * running (the dependent only has sufficient roles). Returns
     * {@code null} if the dependency is running and sufficient, otherwise a
     * message suitable for displaying to users with an appropriate
     * description of the dependency.
     *
     * If there are multiple possibilities, the behavior is
     * unspecified.
     *
     * {@code dependencyType} is a dependency type, such as "HDFS". If
     * the type of {@code service} fulfills that dependency and there is such
     * a dependency in the cluster of {@code service}, that dependency will be
     * used.
     */
    static public MessageWithArgs checkDependencyRunning(
            DbService service, ServiceDataProvider sdp, String dependencyType) {

        CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
        // May return null when nothing in the chain fulfills the type; that is reported as not
        // found below.
        DbService dep = DependencyUtils.getDependencyTypeFromChain(
                service, shr, em, dependencyType);
        return checkServiceRunning(Humanize.humanizeServiceType(dependencyType),
                shr, service.getCluster(), dep);
    }

    /**
     * Checks that a service of type {@code serviceType} exists in {@code cluster}
     * and has sufficient roles running. Returns {@code null} if this is true.
     * If there is no such service or we don't have enough running roles,
     * returns a message describing the problem to show to users.
     *
     * If there are multiple services of that type, returns
     * {@code null}
     */
    static public MessageWithArgs checkServiceRunningInCluster(
            DbCluster cluster, ServiceDataProvider sdp, String serviceType) {

        CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        List<DbService> deps = em.findServicesInClusterByType(cluster, serviceType);
        DbService dep = null;
        // Null and empty lists both leave dep null, which becomes a not-found message.
        if (!CollectionUtils.isEmpty(deps)) {
            if (deps.size() > 1) {
                // Several candidates give no message at all; choosing one is left to the caller.
                return null;
            } else {
                dep = Iterables.getOnlyElement(deps);
            }
        }

        return checkServiceRunning(Humanize.humanizeServiceType(serviceType),
                sdp.getServiceHandlerRegistry(), cluster, dep);
    }

    /**
     * Returns {@code null} if a service of the type {@code serviceType} is present
     * in {@code cluster}. Returns a message giving an appropriate description of the
     * missing dependency otherwise.
     *
     * If there are multiple such services, returns {@code null}. If this is
     * the case, prompt the user to choose one.
     */
    static public MessageWithArgs checkServicePresentInCluster(
            DbCluster cluster, String serviceType) {
        CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        List<DbService> services = em.findServicesInClusterByType(cluster, serviceType);
        // Unlike checkServiceRunningInCluster, this only checks presence, not running roles.
        if (CollectionUtils.isEmpty(services)) {
            return MessageWithArgs.of("message.command.enableHA.dependentServiceNotFound",
                        Humanize.humanizeServiceType(serviceType),
                        cluster.getDisplayName());
        }
        return null;
    }

    /**
     * Gets the only service of {@code serviceType} that is in {@code cluster}
     *
     * Throws an IllegalArgumentException if no such service is found, or it is not unique.
     */
    static public DbService findSingletonServiceInCluster(
            CmfEntityManager em, DbCluster cluster, String serviceType) {
        List<DbService> services = em.findServicesInClusterByType(cluster, serviceType);
        // Zero and more than one match both raise the same not-found message; the message is
        // translated before being thrown.
        if ((services == null) || (services.size() != 1)) {
            MessageWithArgs msg = MessageWithArgs.of("message.command.enableHA.dependentServiceNotFound",
                    Humanize.humanizeServiceType(serviceType),
                    cluster.getDisplayName());
            throw new IllegalArgumentException(I18n.t(msg));
        }
        return services.get(0);
    }

    /**
     * Central rule for the check methods: null means the dependency exists and has enough running
     * roles; otherwise one of two message keys is returned.
     */
    private static MessageWithArgs checkServiceRunning(String dependencyType,
            ServiceHandlerRegistry shr, DbCluster cluster, DbService dep) {
        // No such dependency.
        if (dep == null) {
            return MessageWithArgs.of("message.command.enableHA.dependentServiceNotFound",
                    dependencyType, cluster.getDisplayName());
        }

        // We have such a dependency, but it's not running or doesn't
        // have a sufficient set of roles.
        ServiceHandler sh = shr.get(dep);
        if (sh.hasSufficientRunningRoles(dep) != null) {
            return MessageWithArgs.of(
                    "message.command.enableHA.dependencyNotSufficientRunningRoles",
                    dependencyType);
        }
        // We have such a dependency, and it's running (or doesn't
        // care if they're running).
        return null;
    }
}
