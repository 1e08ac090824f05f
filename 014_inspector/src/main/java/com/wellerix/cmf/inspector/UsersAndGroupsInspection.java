/*
 * Checks across hosts that a fixed set of service accounts and groups exist and have the expected
 * group memberships. On each agent, run records the numeric user id the agent runs as and joins
 * the raw getent passwd and getent group output for every expected user and group. On the
 * collecting side, gather parses that text into per-host user and group maps. It skips each
 * expected entry whose host predicate (heartbeat version or installed components) rejects the
 * host, and applies optional checkers that add message and hostname pairs to one shared multimap.
 * Each distinct message is then emitted once with every host that raised it, and only outputs from
 * agents running as uid 0 are evaluated.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.CommandRunner;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that the required users and groups exist on each host.
 */
public class UsersAndGroupsInspection implements Inspection {

  private static final Logger LOG = LoggerFactory
    .getLogger(UsersAndGroupsInspection.class);
  /**
   * Wraps LOG with a 15-minute duration; used only for the missing primary group warning in
   * parseGroupData, which can repeat for the same users on every host in every gather.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
                                                                   Duration
                                                                   .standardMinutes(
                                                                     15));

  /**
   * Run by run() on the agent; its trimmed stdout is parsed as the agent's numeric user id, so
   * "0\n" becomes 0.
   */
  private static final List<String> USER_ID_ARGS = ImmutableList.of("id", "-u");
  /**
   * gather evaluates only outputs whose agentUserId equals this value, uid 0 being root.
   */
  private static final long ROOT_USER_ID = 0;
  /**
   * Matched case-insensitively by KMS_INSTALLED_CHECK; it differs from the "kms" name that check
   * receives as its component, so that check ignores its component argument.
   */
  private static final String HADOOP_KMS = "hadoop-kms";

  /**
   * Message keys for every error this inspection reports; argc is the number of arguments callers
   * pass to MessageWithArgs.of with that key, e.g. USER_NOT_IN_CORRECT_GROUP takes the user name
   * and then the group name.
   */
  enum I18nKeys implements I18nKey {
    MISSING_USER("message.inspector.usersAndGroups.missingUser", 1),
    MISSING_GROUP("message.inspector.usersAndGroups.missingGroup", 1),
    HDFS_NOT_IN_HADOOP_GROUP("message.inspector.usersAndGroups.hdfsNotInHadoopGroup",
                             0),
    MAPRED_NOT_IN_HADOOP_GROUP("message.inspector.usersAndGroups.mapredNotInHadoopGroup",
                               0),
    SQOOP_NOT_IN_CORRECT_GROUP("message.inspector.usersAndGroups.sqoopNotInCorrectGroup",
                               1),
    SQOOP2_NOT_IN_CORRECT_GROUP("message.inspector.usersAndGroups.sqoop2NotInCorrectGroup",
                                1),
    YARN_NOT_IN_HADOOP_GROUP("message.inspector.usersAndGroups.yarnNotInHadoopGroup",
                             0),
    USER_MISSING_OWN_GROUP("message.inspector.usersAndGroups.userMissingOwnGroup", 1),
    USER_NOT_IN_CORRECT_GROUP("message.inspector.usersAndGroups.userNotInCorrectGroup",
                              2);

    private String key;
    private int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Applies to every host; it returns true even when the host has no heartbeat or no DbHost
   * matched the hostname in gather.
   */
  private static final CheckInspectionResult ALWAYS_CHECK =
      new CheckInspectionResult() {
        @Override
        public boolean okToCheck(DbHost host, String component) {
          return true;
        }
      };

  private static final CheckInspectionResult CDH4_PLUS_VERSION_CHECK =
      new CheckInspectionResult() {
        @Override
        public boolean okToCheck(DbHost host, String component) {
          // Without a heartbeat the version is unknown, so the entry is skipped rather than
          // reported missing.
          DbHostHeartbeat heartbeat = host.getHeartbeat();
          if (heartbeat == null) {
            return false;
          }

          Enums.HostCDHVersion hostCDHVersion = heartbeat.getHostCDHVersion();
          // Rejects CDH3, NONE, UNKNOWN, SUSPECT and MIXED; every other value passes, e.g. CDH4
          // and CDH5.
          return hostCDHVersion != Enums.HostCDHVersion.CDH3 &&
              hostCDHVersion != Enums.HostCDHVersion.NONE &&
              hostCDHVersion != Enums.HostCDHVersion.UNKNOWN &&
              hostCDHVersion != Enums.HostCDHVersion.SUSPECT &&
              hostCDHVersion != Enums.HostCDHVersion.MIXED;
        }
      };

  private static final CheckInspectionResult CDH5_PLUS_VERSION_CHECK =
      new CheckInspectionResult() {
        @Override
        public boolean okToCheck(DbHost host, String component) {
          DbHostHeartbeat heartbeat = host.getHeartbeat();
          if (heartbeat == null) {
            return false;
          }

          Enums.HostCDHVersion hostCDHVersion = heartbeat.getHostCDHVersion();
          // Excludes CDH4 and then reuses the CDH4-plus rule, so CDH5 passes (not CDH4, then not
          // in the rejected set) while CDH4 and CDH3 both fail.
          return hostCDHVersion != Enums.HostCDHVersion.CDH4 &&
              CDH4_PLUS_VERSION_CHECK.okToCheck(host, component);
        }
      };

  private static final CheckInspectionResult CDH4_UPTO_CDH5_VERSION_CHECK =
      new CheckInspectionResult() {
        @Override
        public boolean okToCheck(DbHost host, String component) {
          DbHostHeartbeat heartbeat = host.getHeartbeat();
          if (heartbeat == null) {
            return false;
          }

          Enums.HostCDHVersion hostCDHVersion = heartbeat.getHostCDHVersion();
          // An allow-list rather than an exclusion list: only CDH4 and CDH5 pass, so sqoop2 is not
          // checked for any other version value.
          return hostCDHVersion == Enums.HostCDHVersion.CDH4 ||
              hostCDHVersion == Enums.HostCDHVersion.CDH5;
        }
      };

  private static final CheckInspectionResult COMPONENT_INSTALLED_CHECK =
      new CheckInspectionResult() {
        @Override
        public boolean okToCheck(DbHost host, String component) {
          DbHostHeartbeat hb = host.getHeartbeat();
          if (hb == null) return false;

          // The component argument is the entry's user or group name, so the impala entry passes
          // when any active component is named "impala" in any letter case. A null component list
          // counts as nothing installed and the entry is skipped.
          List<ComponentInfo> components = hb.getActiveComponentInfo();
          if (components == null) return false;

          for (ComponentInfo componentInfo : components) {
            if (componentInfo.getName().equalsIgnoreCase(component)) {
              return true;
            }
          }
          return false;
        }
      };

   /*
    * Checks only hosts that are not CDH4 and have KMS installed.
    */
   private static final CheckInspectionResult KMS_INSTALLED_CHECK =
      new CheckInspectionResult() {
      @Override
      public boolean okToCheck(DbHost host, String component) {
        DbHostHeartbeat hb = host.getHeartbeat();
        if (hb == null) return false;

        // CDH4 hosts are rejected before the component scan, so kms is never checked there even
        // when hadoop-kms is active.
        if (hb.getHostCDHVersion() == Enums.HostCDHVersion.CDH4) return false;
        List<ComponentInfo> components = hb.getActiveComponentInfo();
        if (components == null) return false;

        for (final ComponentInfo componentInfo : components) {
        if (componentInfo.getName().equalsIgnoreCase(HADOOP_KMS)) {
            return true;
          }
        }
        return false;
      }
    };

  /**
   * Special checkers. Users can optionally define checkers which have custom logic
   * for checking.
   */

  /** hdfs, mapred and yarn need to be in the hadoop group. */
  private static final UserGroupInspectionChecker CHECK_HADOOP =
      new UserGroupInspectionChecker() {
        @Override
        public void checkInspectionResult(UserDataMap userData,
                                          GroupDataMap groupData,
                                          Multimap<MessageWithArgs, String> hostsByError,
                                          String hostname) {
          // Group.checkInspectionResult calls this only after the hadoop group is found, so hadoop
          // is non-null on that path. Its member list includes users whose primary gid matches,
          // added by parseGroupData.
          GroupData hadoop = groupData.byName.get("hadoop");
          if (!groupContainsUser(hadoop, "hdfs")) {
            hostsByError.put(MessageWithArgs
                             .of(I18nKeys.HDFS_NOT_IN_HADOOP_GROUP.key), hostname);
          }
          if (!groupContainsUser(hadoop, "mapred")) {
            hostsByError.put(MessageWithArgs
                             .of(I18nKeys.MAPRED_NOT_IN_HADOOP_GROUP.key), hostname);
          }
          if (!groupContainsUser(hadoop, "yarn")) {
            hostsByError.put(MessageWithArgs
                             .of(I18nKeys.YARN_NOT_IN_HADOOP_GROUP.key), hostname);
          }
        }

        // No per-user logic; this checker is attached only to the hadoop group entry, and Group
        // never calls the custom method.
        @Override
        public void checkInspectionResultCustom(UserData userData,
                                                GroupDataMap groupData,
                                                Multimap<MessageWithArgs, String> hostsByError,
                                                String hostname) {
        }
      };

  /** Impala and Kudu need to be in the group of their own name and the hive group. */
  private static final class ImpalaOrKuduUserChecker implements UserGroupInspectionChecker {
    /**
     * Name of the service account and of its own group; messages mix this field with
     * userData.username, which are equal because User passes the record stored under this same
     * name.
     */
    private final String username;

    private ImpalaOrKuduUserChecker(String username) {
      this.username = username;
    }

    /**
     * Empty: every rule here needs the single user's record, so all checks are in
     * checkInspectionResultCustom.
     */
    @Override
    public void checkInspectionResult(UserDataMap userData,
                                      GroupDataMap groupData,
                                      Multimap<MessageWithArgs, String> hostsByError,
                                      String hostname) {
    }

    @Override
    public void checkInspectionResultCustom(UserData userData,
                                            GroupDataMap groupData,
                                            Multimap<MessageWithArgs, String> hostsByError,
                                            String hostname) {
      // User calls this only after confirming the user exists, so a null record means a direct
      // caller skipped that step.
      Preconditions.checkNotNull(userData);
      GroupData hiveGroup = groupData.byName
                            .get("hive");
      // If the hive group is absent, groupContainsUser returns true, so hiveGroup.groupName is
      // read only when the group exists.
      if (!groupContainsUser(hiveGroup, userData.username)) {
        hostsByError
          .put(MessageWithArgs.of(I18nKeys.USER_NOT_IN_CORRECT_GROUP.key,
                                  username,
                                  hiveGroup.groupName),
               hostname);
      }

      // A missing own group is reported here; the membership check below then gets null and
      // passes, so one missing group produces one message, not two.
      if (!groupData.byName.containsKey(username)) {
        hostsByError
          .put(MessageWithArgs.of(I18nKeys.USER_MISSING_OWN_GROUP.key, userData.username),
               hostname);
      }
      GroupData userGroup = groupData.byName
                            .get(username);
      if (!groupContainsUser(userGroup, userData.username)) {
        hostsByError
          .put(MessageWithArgs.of(I18nKeys.USER_NOT_IN_CORRECT_GROUP.key,
                                  username,
                                  userGroup.groupName),
               hostname);
      }
    }
  }
  private static final UserGroupInspectionChecker CHECK_IMPALA =
      new ImpalaOrKuduUserChecker("impala");
  private static final UserGroupInspectionChecker CHECK_KUDU =
      new ImpalaOrKuduUserChecker("kudu");

  /** Sqoop and sqoop2 need to be in the sqoop group. */
  private static final UserGroupInspectionChecker CHECK_SQOOP =
      new UserGroupInspectionChecker() {
        @Override
        public void checkInspectionResult(UserDataMap userData,
                                          GroupDataMap groupData,
                                          Multimap<MessageWithArgs, String> hostsByError,
                                          String hostname) {
          // Attached only to the sqoop2 user, so it runs only when sqoop2 exists on a CDH4 or CDH5
          // host, yet it also checks the sqoop user from the full map. A missing sqoop group makes
          // groupContainsUser return true, so sqoopGroup.groupName is read only when the group
          // exists.
          UserData sqoopUser = userData.byName.get("sqoop");
          GroupData sqoopGroup = groupData.byName.get("sqoop");
          if (sqoopUser != null) {
            if (!groupContainsUser(sqoopGroup, sqoopUser.username)) {
              hostsByError
                .put(MessageWithArgs
                     .of(I18nKeys.SQOOP_NOT_IN_CORRECT_GROUP.key, sqoopGroup.groupName),
                     hostname);
            }
          }
          UserData sqoop2User = userData.byName.get("sqoop2");
          if (sqoop2User != null) {
            if (!groupContainsUser(sqoopGroup, sqoop2User.username)) {
              hostsByError
                .put(MessageWithArgs
                     .of(I18nKeys.SQOOP2_NOT_IN_CORRECT_GROUP.key, sqoopGroup.groupName),
                     hostname);
            }
          }
        }

        // No per-user logic; the membership checks above cover both accounts.
        @Override
        public void checkInspectionResultCustom(UserData userData,
                                                GroupDataMap groupData,
                                                Multimap<MessageWithArgs, String> hostsByError,
                                                String hostname) {
        }
      };

  /** Basic user-group relationship. */
  private static final UserGroupInspectionChecker CHECK_SELF =
      new UserGroupInspectionChecker() {
        // Nothing map-wide to check; the per-user rule is in the custom method.
        @Override
        public void checkInspectionResult(UserDataMap userData,
                                          GroupDataMap groupData,
                                          Multimap<MessageWithArgs, String> hostsByError,
                                          String hostname) {
        }

        @Override
        public void checkInspectionResultCustom(UserData userData,
                                                GroupDataMap groupData,
                                                Multimap<MessageWithArgs, String> hostsByError,
                                                String hostname) {
          // Finds a group named after the user and compares its gid with the user's primary gid.
          // Example: user hbase with gid 120 passes only if group hbase exists with gid 120; a
          // hbase group with gid 121, or no such group, both report USER_MISSING_OWN_GROUP.
          GroupData group = groupData.byName.get(userData.username);
          if (group == null) {
            hostsByError
              .put(MessageWithArgs.of(I18nKeys.USER_MISSING_OWN_GROUP.key, userData
                                                                            .username),
                   hostname);
          } else if (userData.gid != group.gid) {
            hostsByError
              .put(MessageWithArgs.of(I18nKeys.USER_MISSING_OWN_GROUP.key, userData
                                                                            .username),
                   hostname);
          }
        }
      };
  /**
   * Includes metadata for performing checks on users.
   */
  private static class User {

    /**
     * Account name, used as the getent key and passed as the component name to checkResult.
     */
    private String userName;
    /**
     * Host predicate gather consults before calling checkInspectionResult for this user.
     */
    private CheckInspectionResult checkResult;
    /**
     * Optional; null means only the user's existence is checked.
     */
    private UserGroupInspectionChecker checker;

    /**
     * Returns the command to be used to retrieve passwd information for this user.
     *
     * @return the getent command as a list of strings
     */
    private List<String> getCommand() {
      // getent passwd prints the matching entry as one colon-separated seven-field line, the
      // format parseUserData requires.
      return ImmutableList.of("getent", "passwd", userName);
    }

    /**
     * Performs checks for this user on the given host's user and group data.
     */
    void checkInspectionResult(final UserDataMap userData,
                               final GroupDataMap groupData,
                               final Multimap<MessageWithArgs, String> hostsByError,
                               final String hostname) {
      // A missing user is reported and its checker is skipped, so relationship checks never see a
      // missing record.
      if (!userData.byName.containsKey(userName)) {
        hostsByError.put(MessageWithArgs.of(I18nKeys.MISSING_USER.key, userName),
                         hostname);
      } else if (checker != null) {
        checker.checkInspectionResult(userData, groupData, hostsByError, hostname);
        // Called after the map-wide check with this user's own record, which is non-null because
        // of the branch above.
        checker.checkInspectionResultCustom(userData.byName.get(userName), groupData,
                                            hostsByError, hostname);
      }
    }

    private String getComponentName() {
      return userName;
    }
  }

  /**
   * Includes metadata for performing checks on groups.
   */
  private static class Group {

    /**
     * Group name, used as the getent key and passed as the component name to checkResult.
     */
    private String groupName;
    private CheckInspectionResult checkResult;
    /**
     * Optional; only its map-wide method is ever called, never the per-user one.
     */
    private UserGroupInspectionChecker checker;


    /**
     * Returns the command to be used to retrieve group information for this group.
     *
     * @return the getent command as a list of strings
     */
    private List<String> getCommand() {
      // getent group prints name:password:gid:members, the four fields parseGroupData requires.
      return ImmutableList.of("getent", "group", groupName);
    }

    /**
     * Performs checks for this group on the given host's user and group data.
     */
    void checkInspectionResult(UserDataMap userData,
                               GroupDataMap groupData,
                               Multimap<MessageWithArgs, String> hostsByError,
                               String hostname) {
      // Reports MISSING_GROUP and skips the checker, so CHECK_HADOOP runs only when the hadoop
      // group exists.
      if (!groupData.byName.containsKey(groupName)) {
        hostsByError.put(MessageWithArgs.of(I18nKeys.MISSING_GROUP.key, groupName),
                         hostname);
      } else if (checker != null) {
        checker.checkInspectionResult(userData, groupData, hostsByError, hostname);
      }
    }

    private String getComponentName() {
      return groupName;
    }
  }

  /**
   * Builder for creating a list of {@link User}.
   */
  private static class UserListBuilder {
    /**
     * Keeps insertion order, which becomes the order of getent commands in run and of checks and
     * first-seen messages in gather.
     */
    private List<User> users = Lists.<User>newLinkedList();

    public static UserListBuilder builder() {
      return new UserListBuilder();
    }

    public UserListBuilder add(String name) {
      // Defaults to checking on every host with no relationship checker.
      return add(name, ALWAYS_CHECK);
    }

    public UserListBuilder add(String name, CheckInspectionResult checkResult) {
      return add(name, checkResult, null);
    }

    public UserListBuilder add(String name,
                               CheckInspectionResult checkResult,
                               UserGroupInspectionChecker checker) {
      User user = new User();
      user.userName = name;
      user.checkResult = checkResult;
      user.checker = checker;
      users.add(user);
      return this;
    }

    public List<User> build() {
      // Returns an immutable copy, so later adds to this builder do not change a list already
      // built.
      return ImmutableList.copyOf(users);
    }
  }

  /**
   * Builder for creating a list of {@link Group}.
   */
  private static class GroupListBuilder {
    private List<Group> groups = Lists.<Group>newLinkedList();

    public static GroupListBuilder builder() {
      return new GroupListBuilder();
    }

    public GroupListBuilder add(String name) {
      // Same defaults as the user builder: every host, no checker.
      return add(name, ALWAYS_CHECK);
    }

    public GroupListBuilder add(String name, CheckInspectionResult checkResult) {
      return add(name, checkResult, null);
    }

    public GroupListBuilder add(String name,
                                CheckInspectionResult checkResult,
                                UserGroupInspectionChecker checker) {
      Group group = new Group();
      group.groupName = name;
      group.checkResult = checkResult;
      group.checker = checker;
      groups.add(group);
      return this;
    }

    public List<Group> build() {
      return ImmutableList.copyOf(groups);
    }
  }

  @VisibleForTesting
  static class UserDataMap {
    /**
     * Keyed by account name; byUid is filled alongside, but within this class only byName is read.
     */
    Map<String, UserData> byName = Maps.newHashMap();
    Map<Integer, UserData> byUid = Maps.newHashMap();
  }

  @VisibleForTesting
  static class UserData {
    String username;
    int uid;
    int gid;
  }

  @VisibleForTesting
  static class GroupDataMap {
    /**
     * byGid lets parseGroupData attach users to their primary group; when two lines share a name
     * or gid, the later one replaces the earlier.
     */
    Map<String, GroupData> byName = Maps.newHashMap();
    Map<Integer, GroupData> byGid = Maps.newHashMap();
  }

  @VisibleForTesting
  static class GroupData {
    String groupName;
    int gid;
    /**
     * Explicit members from the group line plus users whose primary gid matches, appended by
     * parseGroupData.
     */
    List<String> members = Lists.newArrayList();
  }

  /** Interface for custom checking/error handling */
  interface UserGroupInspectionChecker {
    /**
     * Receives the host's full maps and adds message and hostname pairs to hostsByError;
     * implementations must tolerate groups absent from the map.
     */
    void checkInspectionResult(UserDataMap userData,
                               GroupDataMap groupData,
                               Multimap<MessageWithArgs, String> hostsByError,
                               String hostname);

    /**
     * Receives a single user's record; User always passes a non-null one and Group never calls
     * this.
     */
    void checkInspectionResultCustom(UserData userData,
                                     GroupDataMap groupData,
                                     Multimap<MessageWithArgs, String> hostsByError,
                                     String hostname);
  }

  /**
   * Interface for checking if we can run the inspector check on a given host.
   */
  interface CheckInspectionResult {
    /**
     * component is the entry's user or group name, and host is the DbHost matched by hostname in
     * gather.
     */
    boolean okToCheck(DbHost host, String component);
  }

  /** Users that need to exist. */
  private static final List<User> EXPECTED_USERS = UserListBuilder
      .builder()
      .add("hdfs", ALWAYS_CHECK, CHECK_SELF)
      .add("mapred", ALWAYS_CHECK, CHECK_SELF)
      .add("zookeeper", ALWAYS_CHECK, CHECK_SELF)
      .add("oozie", ALWAYS_CHECK, CHECK_SELF)
      .add("hbase", ALWAYS_CHECK, CHECK_SELF)
      .add("hue", ALWAYS_CHECK, CHECK_SELF)
      .add("cloudera-scm", ALWAYS_CHECK, CHECK_SELF)
      .add("sqoop", ALWAYS_CHECK, CHECK_SELF)
      .add("sqoop2", CDH4_UPTO_CDH5_VERSION_CHECK, CHECK_SQOOP)
      .add("impala", COMPONENT_INSTALLED_CHECK, CHECK_IMPALA)
      .add("yarn", CDH4_PLUS_VERSION_CHECK, CHECK_SELF)
      .add("httpfs", CDH4_PLUS_VERSION_CHECK, CHECK_SELF)
      .add("sentry", COMPONENT_INSTALLED_CHECK, CHECK_SELF)
      .add("solr", CDH5_PLUS_VERSION_CHECK, CHECK_SELF)
      .add("spark", CDH5_PLUS_VERSION_CHECK, CHECK_SELF)
      .add("kms", KMS_INSTALLED_CHECK, CHECK_SELF)
      .add("kudu", COMPONENT_INSTALLED_CHECK, CHECK_KUDU)
      .build();

  /** Groups that need to exist. */
  private static final List<Group> EXPECTED_GROUPS = GroupListBuilder
      .builder()
      .add("hdfs")
      .add("mapred")
      .add("zookeeper")
      .add("oozie")
      .add("hbase")
      .add("hue")
      .add("cloudera-scm")
      .add("hadoop", ALWAYS_CHECK, CHECK_HADOOP)
      .add("hive")
      .add("sqoop")
      .add("impala", COMPONENT_INSTALLED_CHECK)
      .add("yarn", CDH4_PLUS_VERSION_CHECK)
      .add("httpfs", CDH4_PLUS_VERSION_CHECK)
      .add("sentry", COMPONENT_INSTALLED_CHECK)
      .add("solr", CDH5_PLUS_VERSION_CHECK)
      .add("spark", CDH5_PLUS_VERSION_CHECK)
      .add("kms", KMS_INSTALLED_CHECK)
      .add("kudu", COMPONENT_INSTALLED_CHECK)
      .build();

  @Override
  public void run(InspectorInput input, InspectorOutput output) {
    // Null stdout leaves agentUserId unset here; a value such as "998" is stored and later makes
    // gather skip this host.
    CommandRunner.CommandResult userIdResult = CommandRunner
        .run(USER_ID_ARGS);
    if (userIdResult.stdout != null) {
      try {
        output.agentUserId = Long.parseLong(userIdResult.stdout.trim());
      } catch (NumberFormatException e) {
        LOG.warn("Could not parse agent user id: {}", userIdResult.stdout);
      }
    }

    // Null stdout, however the command ends, adds nothing; output is joined as is, and the parsers
    // split the combined text on newlines, so each record must arrive on its own line.
    StringBuilder interestingUserData = new StringBuilder();
    for (User user : EXPECTED_USERS) {
      CommandRunner.CommandResult r = CommandRunner.run(user.getCommand());
      if (r.stdout != null) {
        interestingUserData.append(r.stdout);
      }
    }

    StringBuilder interestingGroupData = new StringBuilder();
    for (Group group : EXPECTED_GROUPS) {
      CommandRunner.CommandResult r = CommandRunner.run(group.getCommand());
      if (r.stdout != null) {
        interestingGroupData.append(r.stdout);
      }
    }

    // Only raw text leaves the agent; all parsing and judgments happen in gather.
    output.userData = interestingUserData.toString();
    output.groupData = interestingGroupData.toString();
  }

  @Override
  public void gather(Collection<DbHost> hosts,
                     Collection<InspectorOutput> outputs,
                     InspectorMerge merge) {
    // LinkedHashMultimap keeps messages in first-reported order and stores a given hostname once
    // per message, even if several checks raise the same message for it.
    Multimap<MessageWithArgs, String> multimap = LinkedHashMultimap.create();

    // Outputs carry only a hostname, so this map pairs them with heartbeat data for the
    // predicates; a later host with the same name replaces an earlier one.
    Map<String, DbHost> hostByName = Maps.newHashMap();
    for (DbHost host : hosts) {
      hostByName.put(host.getName(), host);
    }

    for (final InspectorOutput o : outputs) {
      // Skip non-root agent users.
      if (o.agentUserId != ROOT_USER_ID) {
        continue;
      }

      // Group parsing needs the parsed users to add primary-group members, so users must be parsed
      // first.
      final UserDataMap userData = parseUserData(o.userData);
      final GroupDataMap groupData = parseGroupData(o.groupData, userData);

      final DbHost host = hostByName.get(o.hostname);

      // For each output all users are checked before any group, and each entry is skipped when its
      // predicate rejects this host.
      for (final User user : EXPECTED_USERS) {
        if (user.checkResult.okToCheck(host, user.getComponentName())) {
          user.checkInspectionResult(userData, groupData, multimap, o.hostname);
        }
      }

      for (Group group : EXPECTED_GROUPS) {
        if (group.checkResult.okToCheck(host, group.getComponentName())) {
          group.checkInspectionResult(userData, groupData, multimap, o.hostname);
        }
      }
    }

    // Each distinct message becomes one merge entry listing every host that reported it, e.g.
    // MISSING_USER for kudu on hosts a and b yields one entry with both hosts.
    for (Map.Entry<MessageWithArgs, Collection<String>> e : multimap.asMap().entrySet
        ()) {
      InspectorMerge.MessageWithArgsForHosts m = new InspectorMerge.MessageWithArgsForHosts();
      m.messageWithArgs = e.getKey();
      m.hosts = e.getValue();
      merge.userGroupErrors.add(m);
    }
  }

  static boolean groupContainsUser(GroupData group, String username) {
    // Null counts as containing every user, so membership rules pass silently when the group is
    // missing; missing groups are reported by the MISSING_GROUP or own-group checks instead.
    return group == null || group.members.contains(username);
  }

  @VisibleForTesting
  UserDataMap parseUserData(String userData) {
    UserDataMap ret = new UserDataMap();
    // Parses passwd-format text; a trailing newline yields no extra row, but an empty input yields
    // one empty row, which is logged as invalid and skipped.
    for (String userRow : userData.split("\n")) {
      // Limit -1 keeps trailing empty fields, so a line such as "hdfs:x:101:102:::" still has
      // seven fields.
      String[] data = userRow.split(":", -1);
      if (data.length != 7) {
        LOG.warn("Invalid passwd line: {}", userRow);
        continue;
      }

      UserData d = new UserData();
      d.username = data[0];
      try {
        // uid and gid are fields 2 and 3; a non-numeric value skips the whole line, so no partial
        // record enters the maps.
        d.uid = Integer.parseInt(data[2]);
        d.gid = Integer.parseInt(data[3]);
      } catch (NumberFormatException e) {
        LOG.warn("Invalid passwd line: {}", userRow, e);
        continue;
      }

      // A repeated user name or uid replaces the earlier record.
      ret.byName.put(d.username, d);
      ret.byUid.put(d.uid, d);
    }
    return ret;
  }

  @VisibleForTesting
  GroupDataMap parseGroupData(String groupData, UserDataMap userData) {
    GroupDataMap ret = new GroupDataMap();
    // Fields are name, password, gid and a comma-separated member list; "hadoop:x:500:hdfs,yarn"
    // gives gid 500 with members hdfs and yarn.
    for (String groupRow : groupData.split("\n")) {
      String[] data = groupRow.split(":", -1);
      if (data.length != 4) {
        LOG.warn("Invalid group line: {}", groupRow);
        continue;
      }

      GroupData d = new GroupData();
      d.groupName = data[0];
      try {
        d.gid = Integer.parseInt(data[2]);
      } catch (NumberFormatException e) {
        LOG.warn("Invalid group line: {}", groupRow, e);
        continue;
      }
      // An empty member field splits into a list holding one empty string rather than an empty
      // list; the list is mutable so primary members can be appended below.
      d.members = Lists.newArrayList(data[3].split(","));
      ret.byName.put(d.groupName, d);
      ret.byGid.put(d.gid, d);
    }
    // Primary membership comes from the user's passwd gid rather than the group line, so each user
    // is appended to the group with that gid, whatever its name; e.g. hdfs with gid 102 joins the
    // group with gid 102.
    for (UserData user : userData.byName.values()) {
      GroupData group = ret.byGid.get(user.gid);
      // Users whose primary gid is not among the fetched groups are logged and left out of every
      // member list.
      if (group == null) {
        THROTTLED_LOG.warn("User {} has a primary group {} that doesn't exist.",
                           user.username, user.gid);
        continue;
      }
      group.members.add(user.username);
    }

    return ret;
  }
}
