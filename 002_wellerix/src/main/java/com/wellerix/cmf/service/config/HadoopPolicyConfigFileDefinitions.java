/*
 * Defines the generator for hadoop-policy.xml, which holds the access control lists of Hadoop
 * service protocols. The entries come from evaluators that either join authorized users and
 * groups, copy a service's Kerberos principal parameter, or write a fixed wildcard. Each evaluator
 * is either limited to a set of role types or emitted for all roles. All ACL entries sit inside
 * one conditional on the security authorization parameter being true, and the three safety valve
 * evaluators follow outside it.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public class HadoopPolicyConfigFileDefinitions {

  /**
   * Passing null as the role set makes the entry apply to every role type.
   */
  private static CombinedEvaluator makeUserGroupEvaluator(String propertyName) {
    return makeUserGroupEvaluator(propertyName, null /* all roles */);
  }

  // Build an evaluator that combines the user and group values into the format needed for the
  // properties in hadoop-policy.xml files.
  private static CombinedEvaluator makeUserGroupEvaluator(String propertyName,
      Set<? extends Enum<?>> roleTypesToEmitFor) {
    // The value is users, then a space, then groups, which is the form Hadoop ACL values take. For
    // example, users u1,u2 and group g1 give u1,u2 g1.
    return new CombinedEvaluator(roleTypesToEmitFor, propertyName, "%s %s",
        new ParamSpecEvaluator(SecurityParams.HADOOP_AUTHORIZED_USERS),
        new ParamSpecEvaluator(SecurityParams.HADOOP_AUTHORIZED_GROUPS));
  }

  private static CombinedEvaluator makeAdminUserGroupEvaluator(String propertyName) {
    return makeAdminUserGroupEvaluator(propertyName, null /* all roles */);
  }

  private static CombinedEvaluator makeAdminUserGroupEvaluator(String propertyName,
                                                               Set<? extends Enum<?>> roleTypesToEmitFor) {
    // Same shape as the user and group evaluator, but reads the admin users and admin groups
    // parameters.
    return new CombinedEvaluator(roleTypesToEmitFor, propertyName, "%s %s",
        new ParamSpecEvaluator(SecurityParams.HADOOP_AUTHORIZED_ADMIN_USERS),
        new ParamSpecEvaluator(SecurityParams.HADOOP_AUTHORIZED_ADMIN_GROUPS));
  }

  /**
   * These role sets are static fields declared before HADOOP_POLICY, so they are already
   * initialized when the list below uses them. Java runs static initializers in textual order, and
   * a field declared later would still be null here.
   */
  private static final Set<? extends Enum<?>> MR1_ROLES = ImmutableSet.of(
    MapReduceServiceHandler.RoleNames.JOBTRACKER,
    MapReduceServiceHandler.RoleNames.TASKTRACKER);

  private static final Set<? extends Enum<?>> YARN_ROLES = ImmutableSet.of(
    YarnServiceHandler.RoleNames.RESOURCEMANAGER,
    YarnServiceHandler.RoleNames.NODEMANAGER,
    YarnServiceHandler.RoleNames.JOBHISTORY);

  /**
   * Emits the given Kerberos principal parameter as the ACL value, untransformed, and only for the
   * listed role types.
   */
  private static ParamSpecEvaluator<String> makeUserEvaluator(
      String propertyName, Set<? extends Enum<?>> roleTypesToEmitFor, StringParamSpec krbPrincPS) {
    return new ParamSpecEvaluator<>(krbPrincPS, roleTypesToEmitFor, propertyName, null /*transformFunc*/);
  }

  /**
   * Evaluators built without a role set are emitted for every role type, while those given a set
   * are limited to it. The three safety valve evaluators sit outside the conditional, so they are
   * evaluated whether or not authorization is enabled.
   */
  private static final List<ConfigEvaluator> HADOOP_POLICY = ImmutableList.of(
      // If hadoop security authorization enabled, generate the config entry
      ConditionalEvaluator.builder()
      .checkCondition(ConditionalEvaluator.paramEvaluatesToValue(
          SecurityParams.SECURE_AUTHORIZATION, Boolean.TRUE))
      .evaluators(
          // Applies only to HDFS
          makeUserGroupEvaluator("security.client.protocol.acl"),
          makeUserGroupEvaluator("security.client.datanode.protocol.acl"),
          makeUserEvaluator("security.datanode.protocol.acl",
            ImmutableSet.of(HdfsServiceHandler.RoleNames.DATANODE), HdfsParams.HDFS_KERBEROS_PRINC),
          makeUserEvaluator("security.inter.datanode.protocol.acl",
            ImmutableSet.of(HdfsServiceHandler.RoleNames.DATANODE), HdfsParams.HDFS_KERBEROS_PRINC),
          makeUserEvaluator("security.namenode.protocol.acl",
            ImmutableSet.of(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE), HdfsParams.HDFS_KERBEROS_PRINC),
          makeUserEvaluator("security.zkfc.protocol.acl",
            ImmutableSet.of(HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER), HdfsParams.HDFS_KERBEROS_PRINC),
          makeUserEvaluator("security.qjournal.service.protocol.acl",
            ImmutableSet.of(HdfsServiceHandler.RoleNames.JOURNALNODE), HdfsParams.HDFS_KERBEROS_PRINC),
          // Applies to MR1 and HDFS
          makeAdminUserGroupEvaluator("security.refresh.policy.protocol.acl"),
          makeAdminUserGroupEvaluator("security.ha.service.protocol.acl"),
          makeAdminUserGroupEvaluator("security.refresh.usertogroups.mappings.protocol.acl",
            MR1_ROLES),
          makeAdminUserGroupEvaluator("security.admin.operations.protocol.acl",
            MR1_ROLES),
          makeUserGroupEvaluator("security.job.submission.protocol.acl",
            MR1_ROLES),
          new HardcodedConfigEvaluator("security.task.umbilical.protocol.acl",
            "*", ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER)),
          makeUserEvaluator("security.inter.tracker.protocol.acl",
            ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER), MapReduceParams.MAPREDUCE_KERBEROS_PRINC),
          // Applies to YARN
          makeUserGroupEvaluator("security.mrhs.client.protocol.acl",
            YARN_ROLES),
          makeUserGroupEvaluator("security.applicationclient.protocol.acl",
            YARN_ROLES),
          makeUserGroupEvaluator("security.job.client.protocol.acl",
            YARN_ROLES),
          makeAdminUserGroupEvaluator("security.resourcemanager-administration.protocol.acl",
            YARN_ROLES),
          new HardcodedConfigEvaluator("security.job.task.protocol.acl", "*",
            YARN_ROLES),
          makeUserEvaluator("security.resourcetracker.protocol.acl",
            YARN_ROLES, YarnParams.YARN_KERBEROS_PRINC),
          new HardcodedConfigEvaluator("security.applicationmaster.protocol.acl", "*",
            YARN_ROLES),
          new HardcodedConfigEvaluator("security.containermanagement.protocol.acl", "*",
            YARN_ROLES),
          new HardcodedConfigEvaluator("security.resourcelocalizer.protocol.acl", "*",
            YARN_ROLES)).build(),
      // safety valve configs
      new XMLSafetyValveEvaluator(HdfsParams.HADOOP_POLICY_SAFETY_VALVE),
      new XMLSafetyValveEvaluator(MapReduceParams.MAPREDUCE_HADOOP_POLICY_SAFETY_VALVE),
      new XMLSafetyValveEvaluator(YarnParams.YARN_HADOOP_POLICY_SAFETY_VALVE))
  ;

        /**
         * Writes the evaluated HADOOP_POLICY entries to hadoop-policy.xml. This field must follow
         * HADOOP_POLICY so that the list is built first.
         */
        public static final ConfigFileGenerator HADOOP_POLICY_XML = new XMLConfigFileGenerator(
            HADOOP_POLICY, "hadoop-policy.xml");
}
