package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.List;
import java.util.Set;

/**
 * Upgrade lifecycle for a service of a particular type is (in order): - call
 * #getDbsToBackup and if needed backup the listed databases - call
 * #getBackupMessages and display the list of messages to the user, with the
 * links to backup information where relevant. - call #getConfirmations and
 * display modal dialogs for each of the confirmations. The User must explicitly
 * say yes for the upgrade to continue. - execute any pre-upgrade commands on
 * the service specified from #getPreUpgradeCommandNames - upgrade the service
 * parcel for the required CDH version. - call #convertConfigs to convert config
 * keys/values. The upgrade handler may need to read in several keys whose
 * values would change as part of the upgrade and then apply the conversion. -
 * execute any post-upgrade command steps specified in the list from
 * #getPostUpgradeCommandNames. - start the service - call
 * #getPostUpgradePostStartCommandNames and after each service in the list is
 * started, execute any post-upgrade-post-start steps for that service. -
 * displays the list of messages from #getPostUpgradeMessages, to notify users
 * if anything else needs to be done.
 *
 * For some changes, the #getPreUpgradeValidations method can be used to declare
 * config-related validations that need to be performed after config conversion.
 * If any of them fail, the upgrade is broken and cannot proceed until the
 * violations are cleared.
 */
public interface UpgradeHandler extends RegisteredVersionAware<Release> {
  /**
   * The service type this handler applies to, matched together with the registered release.
   */
  public String getServiceType();

  @Override
  public Release getRegisteredVersion();

  /**
   * A method to return command names that check the service before upgrade.
   */
  public List<String> getPreUpgradeCheckCommandNames(DbService service);

  /**
   * A method to get a set of Db for which backup is needed.
   */
  public Set<MessageWithArgs> getDbsToBackup();

  /**
   * A method to get a set of messages displayed to user before running the
   * upgrade.
   */
  public List<MessageWithArgs> getBackupMessages();

  /**
   * A method to get a list of user confirmations required for this upgrade.
   */
  public List<ConfirmInfo> getConfirmations(DbService service);

  /**
   * A method to get a set of messages displayed to user after running the
   * upgrade.
   */
  public List<MessageWithArgs> getPostUpgradeMessages();

  /**
   * A method that returns a list of validations for pre-upgrade, which need to
   * be performed after all config conversion is complete.
   */
  public ValidationCollection getPreUpgradeValidations(DbService service,
    CmfEntityManager em);

  /**
   * A method to return commands names that should run before the service is
   * upgraded. The underlying assumption is that this step is executed while the
   * service is offline, before the new CDH parcel is active. The service
   * shutdown and parcel activation is not a part of the command steps
   * implemented in the upgrade logic.
   *
   * @param service The service for which pre-upgrade commands have to be
   * executed.
   * @param forRollingUpgrade If true, only return pre-upgrade commands which
   * can be executed when service is online. If false, return all pre-upgrade
   * commands.
   *
   * NOTE: Make sure that if you add a command in your implementation of
   * UpgradeHandler for some service, that command is not already added as
   * target steps of another upgrade handler. Otherwise, that command may run
   * twice during an upgrade.
   */
  public List<String> getPreUpgradeCommandNames(DbService service,
    boolean forRollingUpgrade);

  /**
   * A method to fill in any new configuration or convert any existing values.
   * This may include reading in config values and adding conversion.
   *
   * NOTE: Make sure that if you convert any config values in your implementation
   * of UpgradeHandler for some service, you do *not* do it in
   * getPostUpgradeCommandNames or else it may be run twice.
   */
  public void convertConfigs(CmfEntityManager em, DbService service);

  /**
   * For configs that are dependent on assignments (e.g.
   * mapred__local_dir_on_tt__trt for TT is dependent on the TT assignments),
   * conversion to the new model may need config from the new parcel. Therefore,
   * this has to happen after the new parcel is activated.
   */
  public void convertPostVersionChange(CmfEntityManager em, DbService service);

  /**
   * A method that specifies a list of commands that need to be executed after
   * config conversion but before upgrades validations.
   */
  public List<String> getPostUpgradePreValidationCommandNames(DbService service);

  /**
   * A method that specifies a list of commands that need to be executed after
   * config conversion and validations, but before starting a service.
   *
   * @param service The service for which this is invoked.
   * @param isRollingUpgrade If true, then this is upgrading on a version which
   * supports rolling upgrade and hence the role config update may be deferred.
   * Else, this needs to be incorporated in a command to restart the roles.
   */
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em,
    DbService service, boolean isRollingUpgrade);

  /**
   * A method that specifies a list of commands that need to be executed after
   * config conversion, validations, post-upgrade commands and starting a
   * service.
   */
  public List<String> getPostUpgradePostStartCommandNames(CmfEntityManager em,
    DbService service);

  /**
   * A method that specifies a list of validation commands that need to be
   * executed after upgrade is complete.
   */
  public List<String> getPostUpgradePostValidationCommandNames(
    DbService service);
}
