/*
 * Produces the parts of the key ACL setup step: its explanatory texts, the role config groups of
 * the key-management service, and the ACL XML. generateXML loads kms_acls_template.xml from the
 * classpath beside this class and keeps or strips its KEYTRUSTEE-only sections. It then fills the
 * {{keyAdminUserAndGroup}} and {{hdfsUserAndGroup}} placeholders, plus {{keySpecificAcls}} when
 * the cluster has HDFS. The per-key properties come from KeyAcls, which gathers the users and
 * groups of the services that use each key.
 */
package com.wellerix.server.web.cmf.wizard.service.acls;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.service.ClusterHelper;
import com.wellerix.server.web.cmf.wizard.service.keytrustee.AddKeyTrusteeHelper;
import com.wellerix.server.web.cmf.wizard.service.kms.AddKMSHelper;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Resources;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class KmsAclsHelper {

  /**
   * Built per instance from the service and role types passed to the constructor. It answers role
   * config group lookups when its service type matches the service's type.
   */
  private final AddKMSHelper KMS_HELPER;

  /**
   * Shared by all instances and used for KEYTRUSTEE services that the per-instance helper does not
   * claim.
   */
  private static final AddKeyTrusteeHelper KEYTRUSTEE_KMS_HELPER =
      new AddKeyTrusteeHelper("KEYTRUSTEE", "KMS_KEYTRUSTEE");

  private static final String I18N_PREFIX = "message.wizard.service.acls.";

  /**
   * Markers around KEYTRUSTEE-only template content; replaceKT only removes a marker that is
   * followed by a newline.
   */
  static final String BEGIN_KEYTRUSTEE_TAG = "<!-- BEGIN KEYTRUSTEE ONLY -->";
  static final String END_KEYTRUSTEE_TAG = "<!-- END KEYTRUSTEE ONLY -->";

  /**
   * Each description begins with a newline and is placed verbatim inside a property's description
   * element.
   */
  private static final String HIVE_KEY_DESC = "\n" +
      "    Gives the hive user and the hive group access to the key named \"hive-key\".\n" +
      "    This allows the hive service to read and write files in /user/hive/.\n" +
      "    Also note that the impala user ought to be a member of the hive group\n" +
      "    in order to enjoy this same access.\n";
  private static final String HIVE_KEY_READ_DESC = "\n" +
      "    Required because hive compares key strengths when joining tables.\n";
  private static final String HBASE_KEY_DESC =  "\n" +
      "    Gives the hbase user and hbase group access to the key named \"hbase-key\".\n" +
      "    This allows the hbase service to read and write files in /hbase.\n";
  private static final String SOLR_KEY_DESC =  "\n" +
      "    Gives the solr user and solr group access to the key named \"solr-key\".\n" +
      "    This allows the solr service to read and write files in /solr.\n";
  private static final String MAPRED_KEY_DESC = "\n" +
      "    Gives the mapred user and mapred group access to the key named \"mapred-key\".\n" +
      "    This allows mapreduce to read and write files in /user/history.\n" +
      "    This is required by YARN.\n";
  private static final String HUE_KEY_DESC = "\n" +
      "    Gives the appropriate users and groups access to the key named \"hue-key\".\n" +
      "    This allows hue and oozie to read and write files in /user/hue.\n" +
      "    Oozie is required here because it will attempt to access workflows in\n" +
      "    /user/hue/oozie/workspaces.\n";

  public KmsAclsHelper(String serviceType, String kmsRoleType) {
    this.KMS_HELPER = new AddKMSHelper(serviceType, kmsRoleType);
  }

  public String t(String key, String... args) {
    // The cast passes args as the varargs array itself, so each string becomes its own message
    // argument instead of the whole array counting as one.
    return I18n.t(I18N_PREFIX + key, (Object[]) args);
  }

  List<String> getTextsInACLStep(DbService service) {
    // The help URL goes into the first two messages; the last two take no arguments. The page
    // receives them in list order.
    String docUrl = CmfPath.Help.generateTinyUrlWithMajorMinor("cm-kt-acl");
    String desc = t("setupACL.desc", docUrl);
    String desc1 = t("setupACL.desc1", docUrl);
    String desc2 = t("setupACL.desc2");
    String desc3 = t("setupACL.desc3");
    return ImmutableList.of(desc, desc1, desc2, desc3);
  }

  // Get the active groups for this KMS service
  Set<DbRoleConfigGroup> getKMSRoleConfigGroups(DbService service) {
    // The per-instance helper wins whenever it reports the service's own type. Otherwise only
    // KEYTRUSTEE services get an answer, and any other type yields null.
    if (KMS_HELPER.getServiceType().equals(service.getServiceType())) {
      return KMS_HELPER.getKMSRoleConfigGroups(service);
    } else if ("KEYTRUSTEE".equals(service.getServiceType())) {
      return KEYTRUSTEE_KMS_HELPER.getKMSRoleConfigGroups(service);
    } else {
      return null;
    }
  }

  /*
    For a KMS template, this function removes all configuration snippets related to KeyTrustee.
    For Key trustee, this function simply takes out the tags from the template, keeping the key
      trustee configuration snippets which are in the tagged section.
  */
  private String replaceKT(String template, DbService kms) {
    // A non-KEYTRUSTEE service loses each tagged section. DOTALL lets .* cross line breaks, so a
    // multi-line section matches, and the newline after the end tag is removed with it.
    if (!"KEYTRUSTEE".equals(kms.getServiceType())) {
      String pattern = BEGIN_KEYTRUSTEE_TAG + ".*" + END_KEYTRUSTEE_TAG + "\n";
      Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
      return p.matcher(template).replaceAll("");
    } else {
      // KEYTRUSTEE keeps the tagged content and drops only the two marker lines along with their
      // newlines.
      return template.replaceAll(BEGIN_KEYTRUSTEE_TAG + "\n", "").
          replaceAll(END_KEYTRUSTEE_TAG + "\n", "");
    }
  }

  /**
   * One key ACL entry: the service types whose users and groups get the ACL, the key name, the ACL
   * operation and the description text.
   */
  private class KeyAcls {

    private Set<String> serviceTypes;
    private String keyName;
    private String acl;
    private String description;

    public KeyAcls(String description, Set<String> serviceTypes, String keyName, String acl) {
      this.description = description;
      this.serviceTypes = serviceTypes;
      this.keyName = keyName;
      this.acl = acl;
    }

    private Set<String> getUsersForService(DbService service, ServiceHandlerRegistry shr) {
      Set<String> users = new HashSet<String>();
      // Starts from the service-level HDFS user and adds the HDFS user of each daemon role;
      // non-daemon roles are skipped. The set drops duplicates, so a service whose roles all run
      // as one user contributes one name.
      users.add(shr.get(service).getHdfsUser(service));

      for(DbRole role : service.getRoles()) {
        RoleHandler rh = shr.getRoleHandler(role);
        if (rh instanceof DaemonRoleHandler) {
          DaemonRoleHandler drh = (DaemonRoleHandler) rh;
          users.add(drh.getHdfsUser(role));
        }
      }
      return users;
    }

    private Set<String> getGroupsForService(DbService service, ServiceHandlerRegistry shr, ServiceDataProvider sdp) {
      Set<String> groups = new HashSet<String>();
      Map<String, String> configs = service.getServiceConfigsMap();
      // Groups are read from the service's own config map, for the service handler and for every
      // daemon role handler alike; duplicates collapse in the set.
      groups.add(shr.get(service).getProcessGroupFromStringMap(configs));

      for(DbRole role : service.getRoles()) {
        RoleHandler rh = shr.getRoleHandler(role);
        if (rh instanceof DaemonRoleHandler) {
          DaemonRoleHandler drh = (DaemonRoleHandler) rh;
          groups.add(drh.getProcessGroupFromStringMap(configs));
        }
      }
      return groups;
    }

    String generateXmlAcl(CmfEntityManager cmfEM, ServiceHandlerRegistry shr, ServiceDataProvider sdp, DbCluster cluster) {
      Set<String> users = new HashSet<String>();
      Set<String> groups = new HashSet<String>();

      // Only the first service of each type in the cluster is consulted, and a type with no
      // service adds nothing.
      for(String serviceType : serviceTypes) {
        DbService service = ClusterHelper.getFirstServiceInClusterWithType(cmfEM, cluster, serviceType);
        if(service != null) {
          users.addAll(getUsersForService(service, shr));
          groups.addAll(getGroupsForService(service, shr, sdp));
        }
      }

      // No users means no property, so a key whose services are all absent is left out of the XML
      // entirely.
      if(users.isEmpty()) {
        return "";
      }

      String name = "key.acl." + keyName + "." + acl;
      // The value is the comma-joined users, a space, then the comma-joined groups; the space is
      // dropped when there are no groups. If HIVE yields user hive and group hive, the name is
      // key.acl.hive-key.DECRYPT_EEK and the value is "hive hive". Because both are HashSets, the
      // order within each list is not fixed.
      String sep = groups.isEmpty() ? "" : " ";
      String value = Joiner.on(",").join(users) + sep + Joiner.on(",").join(groups);
      return "<property>\n" +
             "  <name>" + name + "</name>\n" +
             "  <value>" + value + "</value>\n" +
             "  <description>" + description + "  </description>\n" +
             "</property>\n\n";
    }
  }

  /**
   * Generate XML for installing into KMS.
   */
  String generateXML(CmfEntityManager cmfEM,
      DbCluster cluster,
      DbService kmsService,
      String keyAdminUser,
      String keyAdminGroup,
      ServiceHandlerRegistry shr,
      ServiceDataProvider sdp) {

    // All three must be non-null, or a NullPointerException is thrown before any template work.
    Preconditions.checkNotNull(keyAdminUser);
    Preconditions.checkNotNull(keyAdminGroup);
    Preconditions.checkNotNull(kmsService);

    String template = "";
    try {
      // The template is read as UTF-8. Any failure is rethrown unchecked by Throwables.propagate,
      // so the method never continues with an empty template.
      template = Resources.toString(Resources.getResource(
          KmsAclsHelper.class,
          "kms_acls_template.xml"), Charsets.UTF_8);
    } catch (Exception e) {
      // We could also throw a json-generating error here
      Throwables.propagate(e);
    }
    // This is where the KT-specific stuff will be stripped out or left in, depending on what is
    // passed in as "kms."
    template = replaceKT(template, kmsService);

    // KEYTRUSTEE stripping has already run, so placeholders inside a removed section are never
    // filled. replace substitutes every literal occurrence, with one space between user and group.
    template = template.replace("{{keyAdminUserAndGroup}}", keyAdminUser + " " + keyAdminGroup);

    DbService hdfsService = ClusterHelper.getFirstHdfsServiceInCluster(cmfEM, cluster);
    if (hdfsService != null) {
      try {
        String hdfsUser = shr.get(hdfsService).getHdfsUser(hdfsService);
        String hdfsGroup = HdfsParams.HDFS_SUPERUSER_GROUP.extractFromStringMap(hdfsService.getServiceConfigsMap(), hdfsService.getServiceVersion());
        // A failure reading the HDFS user or superuser group is rethrown unchecked, which aborts
        // the whole generation.
        template = template.replace("{{hdfsUserAndGroup}}", hdfsUser + " " + hdfsGroup);
      } catch (Exception e) {
        // We could also throw a json-generating error here
        Throwables.propagate(e);
      }

      // Entries are written in this list order. hue-key gathers users and groups from both HUE and
      // OOZIE, and hive-key gets both a DECRYPT_EEK and a READ entry.
      List<KeyAcls> keyAcls = ImmutableList.of(
          new KeyAcls(
              HIVE_KEY_DESC,
              ImmutableSet.of("HIVE"),
              "hive-key",
              "DECRYPT_EEK"),
          new KeyAcls(
              HIVE_KEY_READ_DESC,
              ImmutableSet.of("HIVE"),
              "hive-key",
              "READ"),
          new KeyAcls(
              HBASE_KEY_DESC,
              ImmutableSet.of("HBASE"),
              "hbase-key",
              "DECRYPT_EEK"),
          new KeyAcls(
              SOLR_KEY_DESC,
              ImmutableSet.of("SOLR"),
              "solr-key",
              "DECRYPT_EEK"),
          new KeyAcls(
              MAPRED_KEY_DESC,
              ImmutableSet.of("YARN"),
              "mapred-key",
              "DECRYPT_EEK"),
          new KeyAcls(
              HUE_KEY_DESC,
              ImmutableSet.of("HUE", "OOZIE"),
              "hue-key",
              "DECRYPT_EEK")
      );

      StringBuilder keyAclsXmlBuilder = new StringBuilder();
      for (KeyAcls keyAcl: keyAcls) {
        keyAclsXmlBuilder.append(keyAcl.generateXmlAcl(cmfEM, shr, sdp, cluster));
      }

      // An entry whose services are all missing adds an empty string. If none of these services
      // are present, the placeholder is replaced with nothing.
      return template.replace("{{keySpecificAcls}}", keyAclsXmlBuilder.toString());
    } else {
      // If no HDFS in cluster, fall back to the default hdfs user and supergroup
      template = template.replace("{{hdfsUserAndGroup}}", "hdfs supergroup");
    }
    // Don't add in the KeySpecificAcls because these are for HDFS (leave the template as-is)
    return template;
  }
}
