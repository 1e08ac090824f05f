/*
 * Produces the text lists and lookups used by the add-service wizard for the KEYTRUSTEE_SERVER
 * service type. Each step's list mixes localized descriptions with shell command blocks joined by
 * Util.joinRegularCommands, in the order the page shows them. Host names come from the first role
 * of the active or passive server type. Whether a passive host exists decides which HA, TLS and
 * entropy entries appear. The class holds no instance state, so the controller and the wizard
 * options each keep one shared instance.
 */
package com.wellerix.server.web.cmf.wizard.service.keytrustee_server;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Utility functions for KeyTrustee Server specific data for the add service wizard.
 */
public class AddKeyTrusteeServerHelper {
  private static final String I18N_PREFIX = "message.wizard.service.keytrustee_server.";

  /**
   * Shortcut for I18n keys with prefix {@code message.wizard.service.keytrustee_server.}.
   */
  String t(String key, String... args) {
    // Casting to Object[] passes args as the varargs array itself, so each string becomes a
    // separate message argument after the prefixed key.
    return I18n.t(I18N_PREFIX + key, (Object[]) args);
  }

  /**
   * @return a list of {@link KeyTrusteeServerInfo} objects for existing KTS
   * services; returned list could be empty.
   */
  public List<KeyTrusteeServerInfo> getKeyTrusteeServerInfos(CmfEntityManager cmfEM) {
    // Yields one info object per existing service of this type, in the order the query returns
    // them; the list is empty when there are none.
    List<DbService> allKTSServices = cmfEM.findServicesByType("KEYTRUSTEE_SERVER");
    List<KeyTrusteeServerInfo> ktsInfos = Lists.newLinkedList();
    for (DbService ktsService : allKTSServices) {
      ktsInfos.add(new KeyTrusteeServerInfo(ktsService));
    }
    return ktsInfos;
  }
  
 /**
   * @return a list of empty KeyTrustee compatible clusters that do not have KEYTRUSTEE_SERVER service.
   */
  public List<DbCluster> getEmptyKeyTrusteeServerClusters(CmfEntityManager cmfEM) {
    List<DbCluster> result = Lists.newLinkedList();
    // The returned list keeps the order produced by Humanize.sortClusters; the raw Collection cast
    // only adapts the type for that call.
    List<DbCluster> allClusters = Humanize.sortClusters((Collection) cmfEM.findAllClusters());
    for (DbCluster cluster : allClusters) {
      if (isEmptyKeyTrusteeServerCluster(cmfEM, cluster)) {
        result.add(cluster);
      }
    }
    return result;
  }
  
  private boolean isEmptyKeyTrusteeServerCluster(CmfEntityManager cmfEM, DbCluster cluster) {
    // The per-cluster service query runs only for clusters that pass the Util check, because &&
    // short-circuits.
    return Util.couldBeKeyTrusteeServerCluster(cluster) && cmfEM.findServicesInClusterByType(cluster, "KEYTRUSTEE_SERVER").isEmpty();
  }

  List<String> getTextsInWelcomeStep() {
    String desc = t("welcome.desc");
    return ImmutableList.of(desc);
  }
  
  List<String> getWarningTextsInWelcomeStep() {
    String desc = t("welcome.warning");
    return ImmutableList.of(desc);
  }
  
  /**
   * With hosts a1 and p1, the list has six entries: desc1, the commands "ssh root@a1" and "ktadmin
   * init", desc2, the rsync to p1, desc3, then "ssh root@p1" and "ktadmin init". With no passive
   * host, it holds only the notRequired text.
   */
  List<String> getTextsInHAStep(DbService service) {
    String activeServer = getActiveServer(service);
    String passiveServer = getPassiveServer(service);
    
    // If there is no passiveServer, HA is not required
    if (passiveServer == null) {
      String desc1 = t("setupHA.notRequired");
      return ImmutableList.of(desc1);
    }

    String sshCmd = String.format("ssh root@%s", activeServer);
    String ktInitCmd = String.format("ktadmin init");
    // The rsync copies the active host's keytrustee directory to the same location on the passive
    // host and leaves out the .ssl entries.
    String rsyncCmd = String.format("rsync -zav --exclude .ssl /var/lib/keytrustee/.keytrustee %s:/var/lib/keytrustee/", passiveServer);
    String desc1 = t("setupHA.desc1");
    String cmds1 = Util.joinRegularCommands(sshCmd, ktInitCmd); 
    String desc2 = t("setupHA.desc2"); 
    String cmds2 = Util.joinRegularCommands(rsyncCmd); 
    String desc3 = t("setupHA.desc3");
    String sshCmd2 = String.format("ssh root@%s", passiveServer);
    String ktInitCmd2 = String.format("ktadmin init");
    String cmds3 = Util.joinRegularCommands(sshCmd2, ktInitCmd2);
    return ImmutableList.of(desc1, cmds1, desc2, cmds2, desc3, cmds3);
  }
  
  public String getDisplayServiceType() {
    return Humanize.humanizeServiceType("KEYTRUSTEE_SERVER");
  }

  /**
   * Entries appear in this order: the two intro texts, an ssh block for the active host if there
   * is one, the doc-link text, a passive-host block if there is one, and a closing text. With both
   * hosts that makes six entries; with neither it makes four.
   */
  List<String> getTextsInTLSStep(DbService service) {
    List<String> allCmds = Lists.newArrayList();
    allCmds.add(t("tls.desc"));
    allCmds.add(t("tls.desc0"));
    
    List<String> ktsCmds = Lists.newLinkedList();
    
    String activeServer = getActiveServer(service);
    if (activeServer != null) {
      ktsCmds.add(String.format("ssh root@%s", getActiveServer(service)));
      allCmds.add(Util.joinRegularCommands(ktsCmds)); 
    }

    String docUrl = CmfPath.Help.generateTinyUrlWithMajorMinor("cm-kts-ssl");
    allCmds.add(t("tls.desc1", docUrl)); 

    // Check for passive server
    String passiveServer = getPassiveServer(service);
    if (passiveServer != null) {
      // This reuses the entropy step's setupEntropy.desc3 key with the passive host name, and
      // wraps it as a command block.
      allCmds.add(Util.joinRegularCommands(t("setupEntropy.desc3", passiveServer)));
    }
    allCmds.add(t("tls.desc2"));    
    return allCmds;
  }
  
  /**
   * Entries appear in this order: the intro with a doc link, a check of entropy_avail on the
   * active host if there is one, the rng-tools install, a RHEL 6 block, a RHEL 7 block, and
   * finally a passive-host note when a passive server exists.
   */
  List<String> getTextsInEntropyStep(DbService service) {
    String activeServer = getActiveServer(service);
    String passiveServer = getPassiveServer(service);
    String docUrl = CmfPath.Help.generateTinyUrlWithMajorMinor("cm-entropy");
    List<String> descs = Lists.newLinkedList();
    descs.add(t("setupEntropy.desc") + " " + I18n.t("message.viewMoreDetails", docUrl));
    descs.add(t("setupEntropy.desc1"));
    if (activeServer != null) {
      List<String> cmds = Lists.newLinkedList();
      cmds.add(String.format("ssh root@%s",activeServer));
      cmds.add("cat /proc/sys/kernel/random/entropy_avail");
  
      descs.add(Util.joinRegularCommands(cmds)); 
    }
    descs.add(t("setupEntropy.desc2")); 
    descs.add(t("setupEntropy.desc2.installRNGTools")); 

    String cmd0 = "yum install rng-tools"; 
    descs.add(Util.joinRegularCommands(cmd0));

    // Build the rhel6-related part of the list of commands
    descs.add(t("setupEntropy.desc2.rhel6"));
    // EXTRAOPTIONS="-r /dev/urandom" >> /etc/sysconfig/rngd
    String cmd3 = "echo 'EXTRAOPTIONS=\"-r /dev/urandom\"' >> /etc/sysconfig/rngd"; 
    // service rngd start
    String cmd4 = "service rngd start"; 
    // chkconfig rngd on
    String cmd5 = "chkconfig rngd on";
    // cat /proc/sys/kernel/random/entropy_avail
    String cmd6 = "cat /proc/sys/kernel/random/entropy_avail"; 
    // The RHEL 6 block appends an EXTRAOPTIONS line to the rngd config, starts the service and
    // enables it, then reads entropy_avail again to show the effect.
    descs.add(Util.joinRegularCommands(cmd3, cmd4, cmd5, cmd6));

    // Build the rhel-7-related part of the list of commands
    descs.add(t("setupEntropy.desc2.rhel7"));
    String cmd7 = "cp /usr/lib/systemd/system/rngd.service /etc/systemd/system/"; 
    String cmd8 = "sed -i -e 's/ExecStart=\\/sbin\\/rngd -f/ExecStart=\\/sbin\\/rngd -f -r \\/dev\\/urandom/' /etc/systemd/system/rngd.service"; 
    String cmd9 = "systemctl daemon-reload"; 
    String cmd10 = "systemctl start rngd"; 
    String cmd11 = "systemctl status rngd"; 
    String cmd12 = "systemctl enable rngd";

    // The RHEL 7 block starts by reading entropy_avail (cmd6). It copies the unit file, and the
    // sed edits the copy's ExecStart to add "-r /dev/urandom". A localized status note sits
    // between the status and enable commands.
    descs.add(Util.joinRegularCommands(cmd6, cmd7, cmd8, cmd9, cmd10, cmd11, t("setupEntropy.desc2.rhel7.status"), cmd12)); 

    // Check for passive server
    if (passiveServer != null) {
      descs.add(Util.joinRegularCommands(t("setupEntropy.desc3", passiveServer)));
    }
    
    return descs;
  }
  
  /**
   * @return Active server hostName, null if does not exist.
   */
  String getActiveServer(DbService service) {
    return getFirstHostName(service, "KEYTRUSTEE_ACTIVE_SERVER");
  }
  /**
   * @return Passive server hostName, null if does not exist.
   */
  String getPassiveServer(DbService service) {
    return getFirstHostName(service, "KEYTRUSTEE_PASSIVE_SERVER");
  }
  
  /**
   * Takes the first role in the set's iteration order and returns null when there is none; the
   * callers test for that null.
   */
  private String getFirstHostName(DbService service, String roleType) {
    Set<DbRole> roles = service.getRolesWithType(roleType);
    DbRole firstRole = Iterables.getFirst(roles, null);
    return firstRole != null ? firstRole.getHost().getPublicNameIfAvailable() : null;  
  }
}
