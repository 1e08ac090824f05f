/*
 * Builds the localized texts and shell command snippets for the KeyTrustee KMS wizard steps that
 * cover TLS, entropy and post-setup key syncing. Each instance is bound to one service type and
 * one KMS role type. The role type selects the role config groups, and through them the hosts,
 * that are named in the ssh, rsync and repeat instructions. All message keys pass through t(),
 * which adds the keytrustee wizard prefix.
 */
package com.wellerix.server.web.cmf.wizard.service.keytrustee;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * General helper class for Add KeyTrustee Wizard
 */
public class AddKeyTrusteeHelper {

  private static final String I18N_PREFIX = "message.wizard.service.keytrustee.";

  private String serviceType;
  /**
   * Passed to service.getRoleConfigGroups, so it decides which roles count as KMS roles for every
   * host-based text.
   */
  private String kmsRoleType;

  public AddKeyTrusteeHelper(String serviceType, String kmsRoleType) {
    this.serviceType = serviceType;
    this.kmsRoleType = kmsRoleType;
  }

  public String getServiceType() {
    return serviceType;
  }

  public String getDisplayServiceType() {
    return Humanize.humanizeServiceType(getServiceType());
  }

  /*
   * Call I18n.t(String, Object... )
   */
  String t(String key, String... args) {
    // Prefixes the key, so "tls.desc" is looked up as
    // "message.wizard.service.keytrustee.tls.desc"; the cast passes args as the varargs array
    // rather than as one Object element.
    return I18n.t(I18N_PREFIX + key, (Object[])args);
  }

  /**
   * Returns seven fixed messages and then a view-more-details line with a help link; it reads no
   * service state, so a caller needs no database to use it.
   */
  public List<String> getTextsInTLSStep() {
    String desc = t("tls.desc");
    String desc1 = t("tls.desc1");
    String desc2 = t("tls.desc2");
    String desc3 = t("tls.desc3");
    String desc4 = t("tls.desc4");
    String desc5 = t("tls.desc5");
    String desc6 = t("tls.desc6");

    String docUrl = CmfPath.Help.generateTinyUrlWithMajorMinor("cm-kt-ssl");
    String desc7 = I18n.t("message.viewMoreDetails", docUrl);

    return ImmutableList.of(
        desc, desc1, desc2, desc3, desc4, desc5, desc6, desc7);
  }

  /**
   * With no other roles, returns only one message, since there is nothing to copy. Otherwise
   * returns three entries: two messages, then one command block that starts with ssh to the first
   * role's host and has one rsync per other role pushing the .keytrustee directory. Example: with
   * hosts a, b and c, and a first, it gives ssh root@a, then rsync lines to b and c. The service
   * argument is not read.
   */
  List<String> getTextsInPostSetupStep(
      DbService s, DbRole firstKmsRole, List<DbRole> otherKmsRoles) {
    if (otherKmsRoles.isEmpty()) {
      // Only one KMS role. Needn't sync.
      String desc = t("postSetup.desc");
      return ImmutableList.of(desc);
    } else {
      String desc = t("postSetup.desc1");
      List<String> cmds = Lists.newLinkedList();
      cmds.add(getSSHCmdFromRole(firstKmsRole));
      String desc1 = t("postSetup.desc2");
      for(DbRole r : otherKmsRoles) {
        String h = getHostName(r);
        cmds.add(String.format(
              "rsync -zavc /var/lib/kms-keytrustee/keytrustee/.keytrustee %s:/var/lib/kms-keytrustee/keytrustee/", h));
      }
      return ImmutableList.of(
          desc, desc1, Util.joinRegularCommands(cmds));
    }
  }

  List<String> getTextInEntropyStep(DbService keyTrusteeService) {
    List<DbRole> kmsRoles = getKMSRoles(keyTrusteeService);

    String docUrl = CmfPath.Help.generateTinyUrlWithMajorMinor("cm-entropy");

    List<String> descs = Lists.newLinkedList();
    descs.add(t("setupEntropy.desc") + " " + I18n.t("message.viewMoreDetails", docUrl));
    descs.add(t("setupEntropy.desc1"));
    // The two opening messages are always present; the command blocks are added only when the
    // service has at least one KMS role.
    if (kmsRoles.size() > 0) {
      // The first role is used for examples.
      DbRole firstRole = kmsRoles.remove(0);
      String sshCmd = getSSHCmdFromRole(firstRole);
      String entropyCmd = "cat /proc/sys/kernel/random/entropy_avail";
      descs.add(Util.joinRegularCommands(sshCmd, entropyCmd));
      descs.add(t("setupEntropy.desc2"));
      descs.add(t("setupEntropy.desc2.installRNGTools"));
      String cmd0 = "yum install rng-tools                       # For Centos/RHEL 6, 7+ systems";
      String cmd1 = "apt-get install rng-tools                   # For Debian systems";
      String cmd2 = "zypper install rng-tools                    # For SLES systems";

      descs.add(Util.joinRegularCommands(cmd0, cmd1, cmd2));

      descs.add(t("setupEntropy.desc2.rhel6andOthers"));
      String cmd3 = "echo 'EXTRAOPTIONS=\"-r /dev/urandom\"' >> /etc/sysconfig/rngd";
      String cmd4 = "service rngd start";
      String cmd5 = "chkconfig rngd on";
      String cmd6 = "cat /proc/sys/kernel/random/entropy_avail";
      descs.add(Util.joinRegularCommands(cmd3, cmd4, cmd5, cmd6));

      descs.add(t("setupEntropy.desc2.rhel7"));
      String cmd7 = "cp /usr/lib/systemd/system/rngd.service /etc/systemd/system/";

      // The '/' characters are escaped with '\' because slash is a special character in sed cmds
      String cmd8 = "sed -i -e 's/ExecStart=\\/sbin\\/rngd -f/ExecStart=\\/sbin\\/rngd -f -r \\/dev\\/urandom/' " +
          "/etc/systemd/system/rngd.service";
      String cmd9 = "systemctl daemon-reload";
      String cmd10 = "systemctl start rngd";
      String cmd11 = "systemctl status rngd";
      String cmd12 = "systemctl enable rngd";
      // The systemd block checks entropy again first, and puts the translated status note on its
      // own line between the status and enable commands.
      descs.add(Util.joinRegularCommands(cmd6, cmd7, cmd8, cmd9, cmd10, cmd11, t("setupEntropy.desc2.rhel7.status"),
          cmd12));

      // Add the repeat for the rest of the roles
      List<String> repeatCmds = Lists.newLinkedList();
      // Adds one translated repeat line per remaining host; with a single KMS role nothing is
      // added, but the empty list is still joined and added as the last entry.
      for(DbRole role : kmsRoles) {
        repeatCmds.add(t("setupEntropy.desc3", getHostName(role)));
      }
      descs.add(Util.joinRegularCommands(repeatCmds));
    }

    return descs;
  }

  String getHostName(DbRole role) {
    return role.getHost().getPublicNameIfAvailable();
  }

  String getSSHCmdFromRole(DbRole role) {
    return String.format("ssh root@%s", getHostName(role));
  }

  /**
   * Collects the roles of every KMS role config group into a set, so a role reached twice counts
   * once, then returns them sorted by display name; callers remove(0) from the returned list, so
   * it is changed in place.
   */
  List<DbRole> getKMSRoles(DbService keyTrusteeService) {
    Set<DbRoleConfigGroup> kmsGroups = getKMSRoleConfigGroups(keyTrusteeService);
    Set<DbRole> allRoles = Sets.newHashSet();
    for (DbRoleConfigGroup group : kmsGroups) {
      allRoles.addAll(group.getRoles());
    }
    return Humanize.sortRolesByDisplayName(allRoles);
  }

  public Set<DbRoleConfigGroup> getKMSRoleConfigGroups(DbService service) {
    return service.getRoleConfigGroups(kmsRoleType);
  }

}
