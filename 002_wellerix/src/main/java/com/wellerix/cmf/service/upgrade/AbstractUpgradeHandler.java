package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base implementation of {@link UpgradeHandler} that provides various
 * convenience methods and non-op implementations.
 */
public abstract class AbstractUpgradeHandler implements UpgradeHandler {
  private final String serviceType;

  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractUpgradeHandler.class);

  /*
   * Default length of generated random base64 strings.
   */
  private static final int DEFAULT_RANDOM_BASE64_STRING_LENGTH = 30;

  /**
   * @param serviceType The type of this service.
   */
  protected AbstractUpgradeHandler(String serviceType) {
    this.serviceType = serviceType;
  }

  @Override
  public String getHandlerId() {
    // Used by the registry to order handlers and detect duplicates, so two handlers of one class
    // must differ in service type.
    return getClass().getCanonicalName() + " " + getServiceType();
  }

  @Override
  public String getServiceType() {
    return serviceType;
  }

  @Override
  public Release getRegisteredVersion() {
    Class<?> clazz = getClass();
    RegisteredVersion version = clazz.getAnnotation(RegisteredVersion.class);

    Preconditions.checkNotNull(version, "Class has no RegisteredVersion: " +
        clazz.getCanonicalName());
    // The annotation value is parsed as a CDH release, so it must be a valid CDH version string.
    return Release.parse("CDH", version.value());
  }

  @Override
  public String toString() {
    return getHandlerId();
  }

  @Override
  public List<String> getPreUpgradeCheckCommandNames(DbService dbService) {
    return ImmutableList.of();
  }

  @Override
  public Set<MessageWithArgs> getDbsToBackup() {
    // Subclasses that return true get one backup entry named after the humanized service type.
    if (hasSingleDbToBackup()) {
      HumanizeBase.PreTranslatedResult humanized =
          Humanize.processServiceType(getServiceType());
      return ImmutableSet.of(MessageWithArgs.of(humanized.key,
          Arrays.stream(humanized.args).map(String::valueOf).toArray(String[]::new)));
    }
    return ImmutableSet.of();
  }

  protected boolean hasSingleDbToBackup() {
    return false;
  }

  @Override
  public List<MessageWithArgs> getBackupMessages() {
    return ImmutableList.of();
  }

  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {
    return ImmutableList.of();
  }

  @Override
  public List<MessageWithArgs> getPostUpgradeMessages() {
    return ImmutableList.of();
  }

  @Override
  public ValidationCollection getPreUpgradeValidations(DbService dbService,
                                                       CmfEntityManager cmfEm) {
    ValidationCollection col = new ValidationCollection();
    return col;
  }

  @Override
  public List<String> getPreUpgradeCommandNames(DbService service,
                                                boolean isRollableUpgrade) {
    return ImmutableList.of();
  }

  @Override
  public void convertConfigs(CmfEntityManager cmf, DbService service) {
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager cmf, DbService service) {
  }

  @Override
  public List<String> getPostUpgradePreValidationCommandNames(
      DbService dbService) {
    return ImmutableList.of();
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager cmf,
                                                 DbService fromService,
                                                 boolean isRollableUpgrade) {
    return ImmutableList.of();
  }

  @Override
  public List<String> getPostUpgradePostStartCommandNames(CmfEntityManager cmf,
                                                          DbService service) {
    return ImmutableList.of();
  }

  @Override
  public List<String> getPostUpgradePostValidationCommandNames(
      DbService dbService) {
    return ImmutableList.of();
  }

  /**
   * Used to migrate config parameters from a source version parameter (e.g.
   * CDH 4.1 param) to a target version parameter (e.g. CDH 4.5 param). If the
   * effective value of the source parameter differs from the target
   * parameter's default at the registered version, it is set on the target.
   * Otherwise the target config is deleted so it falls back to its default.
   *
   * @param cmf An entity manager.
   * @param op An operations manager.
   * @param service A CDH service config for the cluster in question.
   * @param sHandler The handler returning the CDH service config used at the
   *     config's source version.
   * @param sHandlerTarget The handler returning the CDH service config used at
   *     the config's target version.
   * @param id The parameter specification id of the parameter at the source
   *     version.
   * @param idTarget The parameter specification id of the parameter at the
   *     target version.
   *
   * @throws ParamParseException if a parameter set or get operation failed.
   */
  protected <T> void preserveServiceConfig(CmfEntityManager cmf,
                                           OperationsManager op,
                                           DbService service,
                                           ServiceHandler sHandler,
                                           ServiceHandler sHandlerTarget,
                                           ParamSpecId<? extends ParamSpec<T>> id,
                                           ParamSpecId<? extends ParamSpec<T>> idTarget)
      throws ParamParseException {
    // Get the right param spec at the source and target.
    ParamSpec<T> param = sHandler.getConfigSpec().getParam(id);
    ParamSpec<T> paramTarget = sHandlerTarget.getConfigSpec().getParam(idTarget);
    // A missing source parameter is logged and skipped, but the target is looked up first, so a
    // missing target still fails later with a NullPointerException.
    if (param == null) {
      LOG.warn("ignoring parameter: " + id);
      return;
    }

    // Extracts the effective value, which can include the default when nothing was set explicitly.
    T effectiveValue = param.extract(service);
    // The comparison uses the target default at this handler's registered version, not at the
    // cluster's current version. A null default throws here.
    if (!paramTarget.getDefaultValue(getRegisteredVersion()).equals(effectiveValue)) {
      // Effective config exists so set it in the target
      op.setConfig(cmf, paramTarget, effectiveValue, service, null, null, null,
          null);
    } else {
      // Effective value equals the default so reset the target to default.
      op.deleteConfig(cmf, paramTarget, service, null, null, null, null);
    }
  }

  /**
   * Used to migrate config parameters in role groups from an source version
   * parameter (e.g. CDH 4.1 param) to a target version parameter
   * (e.g. CDH 4.5 param). Copies configuration values specified in the source
   * version to the target version. See {@link #preserveServiceConfig} for
   * requirements.
   */
   protected void preserveGroupConfig(CmfEntityManager cmf, OperationsManager op,
       DbService service, DbRoleConfigGroup group, RoleHandler rh,
       RoleHandler rhTarget, String templateName, String targetTemplateName)
       throws ParamParseException
   {
    // Raw ParamSpec types are used because template names carry no value type, unlike the typed
    // ids in preserveServiceConfig.
    ParamSpec param = rh.getConfigSpec().getParam(templateName);
    ParamSpec paramTarget = rhTarget.getConfigSpec().getParam(targetTemplateName);
    if (param == null) {
      LOG.warn("ignoring parameter: " + templateName);
      return;
    }

    Object effectiveValue = param.extract(group);
    // Same rule as for service configs: set the target only when the value differs from the target
    // default at the registered version, otherwise delete it so it inherits.
    if (!paramTarget.getDefaultValue(getRegisteredVersion()).equals(
        effectiveValue)) {
      // Effective config exists so set it in the target.
      op.setConfig(cmf, paramTarget, effectiveValue, service, null, group,
          null, null);
    } else {
      // Effective value equals the default so reset the target to default.
      op.deleteConfig(cmf, paramTarget, service, null, group, null, null);
    }
  }

  /**
   * @return A base 64 String containing randomly generated data.
   */
  protected String getRandomBase64String() {
    return getRandomBase64String(DEFAULT_RANDOM_BASE64_STRING_LENGTH);
  }

  /**
   * @param len Requested length of the string.
   *
   * @return A base 64 String containing randomly generated data.
   */
  protected String getRandomBase64String(int len) {
    SecureRandom rand = new SecureRandom();
    // A zero or negative length falls back to 30.
    int bufferSize = (len <= 0) ? DEFAULT_RANDOM_BASE64_STRING_LENGTH : len;

    byte buffer[] = new byte[bufferSize];
    rand.nextBytes(buffer);

    // Base64 turns len bytes into about 4/3 as many characters, so truncating to len keeps the
    // requested length; for example, 30 bytes give 40 characters, cut to 30.
    return Base64.encodeBase64String(buffer).substring(0, bufferSize);
  }
}
