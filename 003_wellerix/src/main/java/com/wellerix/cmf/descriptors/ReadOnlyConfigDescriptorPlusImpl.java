/*
 * Wraps another ReadOnlyConfigDescriptor and passes the base lookups through to it unchanged,
 * adding three things on top: a service lookup with a fallback default, selection of the name
 * nodes belonging to an HDFS nameservice, and a check whether a health test is suppressed for a
 * subject. The two derived operations also exist as static methods taking any descriptor. The
 * instance versions pass this, so their config reads still reach the wrapped base.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class ReadOnlyConfigDescriptorPlusImpl
        implements ReadOnlyConfigDescriptorPlus {
    /**
     * Set once in the constructor and never null; every plain config lookup goes to it.
     */
    final private ReadOnlyConfigDescriptor base;

    public ReadOnlyConfigDescriptorPlusImpl(ReadOnlyConfigDescriptor descriptor) {
        Preconditions.checkNotNull(descriptor);
        base = descriptor;
    }

    @Override
    public String getConfigForService(String svcName,
                                      String svcTypeId,
                                      Release svcVersion,
                                      String cfgName,
                                      String defaultValue) {
        // Goes through the four-argument overload below, which asks the base; only a null result
        // is replaced, so an empty string is returned as is.
        String value = getConfigForService(svcName, svcTypeId, svcVersion,
                cfgName);
        if (null == value) {
            value = defaultValue;
        }
        return value;
    }

    @Override
    public String getConfigForHost(String hostId, String cfgName) {
        return base.getConfigForHost(hostId, cfgName);
    }

    @Override
    public String getConfigForRole(String roleName, String svcTypeId,
                                   String roleTypeId, Release svcVersion,
                                   String cfgName) {
        return base.getConfigForRole(roleName, svcTypeId, roleTypeId,
                svcVersion, cfgName);
    }

    @Override
    public String getConfigForService(String svcName, String svcTypeId,
                                      Release svcVersion, String cfgName) {
        return base.getConfigForService(svcName, svcTypeId, svcVersion, cfgName);
    }

    @Override
    public List<String> getNameNodesForNameService(List<String> allNameNodes,
                                                   String svcTSIDName,
                                                   Release svcVersion) {
        return getNameNodesForNameService(allNameNodes, svcTSIDName, svcVersion,
                this);
    }

    /**
     * Given a set of candidate name nodes, find the subset of those name nodes
     * that belong to the given nameservice by considering their configs.
     *
     * @param nameServiceTSIDName the time series ID for the nameservice
     */
    public static List<String> getNameNodesForNameService(
            List<String> allNameNodes, String nameServiceTSIDName,
            Release serviceVersion, ReadOnlyConfigDescriptor descriptor) {
        Preconditions.checkNotNull(allNameNodes);
        Preconditions.checkNotNull(nameServiceTSIDName);
        Preconditions.checkNotNull(serviceVersion);
        Preconditions.checkNotNull(descriptor);
        // The TSID name must be in the HDFS nameservice format, otherwise
        // IllegalArgumentException; checkState then requires that a nameservice name can be
        // extracted from it.
        Preconditions.checkArgument(ReadOnlyScmDescriptorPlus.isServiceNameHDFSNameServiceFormat(nameServiceTSIDName));

        final String nameServiceName =
                ReadOnlyScmDescriptorPlus.getNameServiceNameForNameServiceTSIDName(nameServiceTSIDName);
        Preconditions.checkState(null != nameServiceName);
        List<String> ret = Lists.newArrayList();
        // Asks each candidate's NAMENODE role under service type HDFS for its nameservice setting
        // and keeps those whose value equals the nameservice name; the result keeps input order,
        // and a node with no setting (null) is left out. E.g. candidates nn1 and nn2 with settings
        // "ns1" and "ns2" and nameservice name "ns1" give [nn1].
        for (String nameNodeName : allNameNodes) {
            String nameNodeNameServiceName =
                    descriptor.getConfigForRole(nameNodeName,
                            "HDFS",
                            "NAMENODE",
                            serviceVersion,
                            "dfs_federation_namenode_nameservice");
            if (nameServiceName.equals(nameNodeNameServiceName)) {
                ret.add(nameNodeName);
            }
        }
        return ret;
    }

    @Override
    public boolean isSuppressed(HealthTestSubject subject,
                                HealthTestDescriptor healthTest) {
        // Passes this, so the config read goes through getConfig here and on to the base.
        return isSuppressed(this, subject, healthTest);
    }

    /** Returns true if the specified test is suppressed for the specified subject.
     *
     * @param subject health test subject for which to check for suppression
     * @param healthTest health test for which to check for suppression
     * @return {@code true} if the test is suppressed, otherwise {@code false}
     */
    public static boolean isSuppressed(ReadOnlyConfigDescriptorPlus descriptor,
                                       HealthTestSubject subject,
                                       HealthTestDescriptor healthTest) {
        Preconditions.checkNotNull(descriptor);
        Preconditions.checkNotNull(subject);
        Preconditions.checkNotNull(healthTest);

        // Reads the suppression config named from the subject's entity type and the test;
        // Boolean.valueOf gives true only for "true" in any letter case, so a missing (null) or
        // other value means not suppressed.
        return Boolean.valueOf(descriptor.getConfig(subject,
                NotificationUtils.getNotificationSuppressionTemplateName(
                        NotificationUtils.NotificationEntityType.from(subject.getSubjectType()),
                        healthTest)));
    }

    @Override
    public String getConfig(HealthTestSubject subject, String cfgName) {
        return base.getConfig(subject, cfgName);
    }

    @Override
    public String getConfigForHostOfRoleOrHost(HealthTestSubject subject, String cfgName) {
        return base.getConfigForHostOfRoleOrHost(subject, cfgName);
    }
}
