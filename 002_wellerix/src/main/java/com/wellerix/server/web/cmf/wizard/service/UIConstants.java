/*
 * Shared string constants for the service wizards. Some are request or model keys, such as the
 * role, assignment, HA and return-URL names. The others are shell command lines shown to the user,
 * where %s placeholders are filled with String.format. A few entries carry HTML or Knockout
 * markup, so they only display correctly when written unescaped.
 */
package com.wellerix.server.web.cmf.wizard.service;

public class UIConstants {
  public static final String ROLE_ID_FOR_MASTER = "roleIdForMaster";
  public static final String ZK_FOR_AUTO_FAILOVER = "zkForAutoFailover";
  public static final String ASSIGNMENT = "assignment";
  public static final String ROLE_TYPE = "roleType";
  public static final String ROLE_ID = "roleId";
  public static final String USE_KEYTRUSTEE = "useKeytrustee";
  public static final String KTS_CLUSTER_ID = "ktsClusterId";
  public static final String USE_HA = "useHA";
  public static final String RETURN_URL = "returnUrl";
  public static final String PRODUCT_KEYTRUSTEE_SERVER = "KEYTRUSTEE_SERVER";
  public static final String PRODUCT_KEYTRUSTEE = "KEYTRUSTEE";
  public static final String KEYTRUSTEE_SERVER_CLUSTER_DEFAULT_DISPLAY_NAME = "Key Trustee Server Cluster";
  /**
   * %s receives the host name when formatted.
   */
  public static final String COMMAND_LINE_SSH = "ssh root@%s";
  public static final String COMMAND_LINE_RNGD_INSTALL_YUM_ONLY = "yum install rng-tools";
  /**
   * The spaces and shell comment are part of the displayed line; when it is pasted into a shell,
   * everything after # is ignored.
   */
  public static final String COMMAND_LINE_RNGD_INSTALL_YUM = "yum install rng-tools" +
      "                       # For Centos/RHEL 6, 7+ systems";
  public static final String COMMAND_LINE_RNGD_INSTALL_APT = "apt-get install rng-tools" +
      "                   # For Debian systems";
  public static final String COMMAND_LINE_RNGD_INSTALL_SLES = "zypper install rng-tools" +
      "                    # For SLES systems";
  /**
   * Appends an option line that points rngd at /dev/urandom; running it twice appends the line
   * twice.
   */
  public static final String COMMAND_LINE_RNGD_CHANGE_RHEL6 = "echo 'EXTRAOPTIONS=\"-r /dev/urandom\"' " +
      ">> /etc/sysconfig/rngd";
  public static final String COMMAND_LINE_RNGD_START_RHEL6 = "service rngd start";
  public static final String COMMAND_LINE_RNGD_STARTUP_RHEL6 = "chkconfig rngd on";
  public static final String COMMAND_LINE_RNGD_INIT_RHEL7 = "cp /usr/lib/systemd/system/rngd.service /etc/systemd/system/";
  /**
   * Uses sed to add "-r /dev/urandom" to the copied unit's ExecStart line; the slashes are escaped
   * for the sed pattern and again for Java.
   */
  public static final String COMMAND_LINE_RNGD_EXEC_RHEL7 = "sed -i -e 's/ExecStart=\\/sbin\\/rngd -f/ExecStart=\\/sbin\\/rngd -f -r \\/dev\\/urandom/' /etc/systemd/system/rngd.service";
  public static final String COMMAND_LINE_RNGD_DAEMON_RELOAD_RHEL7 = "systemctl daemon-reload";
  public static final String COMMAND_LINE_RNGD_START_RHEL7 = "systemctl start rngd";
  public static final String COMMAND_LINE_RNGD_STATUS_RHEL7 = "systemctl status rngd";
  public static final String COMMAND_LINE_RNGD_ENABLE_RHEL7 = "systemctl enable rngd";
  /**
   * Prints the kernel's available entropy so the user can check the effect of rngd.
   */
  public static final String COMMAND_LINE_ENTROPY_CHECK = "cat /proc/sys/kernel/random/entropy_avail";
  public static final String COMMAND_LINE_KTADMIN_INIT = "ktadmin init";
  /**
   * Copies the keytrustee directory without its .ssl subdirectory to the host given by %s.
   */
  public static final String COMMAND_LINE_RSYNC_ACTIVE_PASSIVE = "rsync -zav --exclude .ssl /var/lib/keytrustee/.keytrustee %s:/var/lib/keytrustee/";
  public static final String COMMAND_LINE_RSYNC_KMS = "rsync -zavc /var/lib/kms-keytrustee/keytrustee/.keytrustee " +
      "%s:/var/lib/kms-keytrustee/keytrustee/";
  /**
   * The org and email spans are filled in the browser by Knockout bindings, so this string must be
   * rendered as raw HTML.
   */
  public static final String COMMAND_LINE_ORGTOOL_ADD = "keytrustee-orgtool add -n <span data-bind='text: orgWithQuotes'></span> -c <span data-bind='text: email'></span>";
  public static final String COMMAND_LINE_ORGTOOL_GET_AUTH_SECRET = "keytrustee-orgtool list";
  public static final String COMMAND_LINE_ORGTOOL_EXAMPLE_AUTH_SECRET_VALUE = "ABCDEF==";
  /**
   * Takes two %s arguments in order, the organization name and then the auth secret; the br tags
   * lay it out over several lines in HTML.
   */
  public static final String COMMAND_LINE_ORGTOOL_EXAMPLE_OUTPUT = "\"%s\": {<br/>" +
      "  \"auth_secret\": \"%s\",<br/>  ...<br/>}";
}
