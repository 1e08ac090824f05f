package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractModelValidator;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ParcelRepoPathValidator;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.NotificationParams;
import com.wellerix.cmf.service.config.NotificationSuppressionParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.actionables.ActionableMetadata;
import com.wellerix.server.cmf.components.ScmDbValueStore;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the configuration of the server itself: its parameters ({@link ScmParams}), the
 * suppression parameters of its validations and actionables, and the validation of the SCM
 * config container.
 */
public class ScmHandler extends AbstractModelValidator {
  private static final Logger LOG = LoggerFactory.getLogger(ScmHandler.class);

  private static final String DEFAULT_AUTHORITY = "ROLE_ADMIN";

  private final ServiceDataProvider sdp;

  public ScmHandler(ServiceDataProvider sdp) {
    this(sdp, createValidators(sdp));
  }

  private ScmHandler(ServiceDataProvider sdp, List<Validator> validators) {
    super(createConfigSpec(validators), validators);
    this.sdp = sdp;
  }

  private static List<Validator> createValidators(ServiceDataProvider sdp) {
    List<Validator> validators = Lists.newArrayList();
    validators.add(new AutoTLSValidator());
    validators.add(new CmUserPasswordValidator());
    validators.add(new KerberosWithTLSValidator());
    validators.add(new KeystoreValidator());
    validators.add(new SAMLValidator());
    validators.add(new ParcelRepoPathValidator());
    validators.add(new ReporterValidator(sdp));
    return validators;
  }

  private static ConfigSpec createConfigSpec(List<Validator> validators) {
    // A linked set keeps the catalogue order; suppression params follow the params they suppress.
    Set<ParamSpec<?>> paramSpecs = Sets.newLinkedHashSet();
    paramSpecs.addAll(ScmParams.SCM_PARAMS);
    paramSpecs.addAll(NotificationParams.createSuppressionParamSpecs(
        NotificationUtils.NotificationEntityType.SCM, ScmParams.SCM_PARAMS));
    paramSpecs.addAll(NotificationParams.createSuppressionParamSpecs(
        NotificationUtils.NotificationEntityType.SCM, ProductState.NO_FEATURE,
        DEFAULT_AUTHORITY, validators));
    paramSpecs.addAll(NotificationParams.createSuppressionParamSpecs(
        NotificationUtils.NotificationEntityType.SCM, ProductState.NO_FEATURE,
        DEFAULT_AUTHORITY, ActionableMetadata.ACTIONABLE_METADATA));
    return new ConfigSpecImpl(paramSpecs, Collections.emptySet(), null);
  }

  public ServiceDataProvider getServiceDataProvider() {
    return sdp;
  }

  /**
   * Validates the SCM config container with every validator and (visible) parameter.
   */
  public ValidationCollection validateModel(ServiceHandlerRegistry shr,
      DbConfigContainerConfigProvider scmConfigProvider) {
    ValidationCollection vc = new ValidationCollection();
    ValidationContext context = ValidationContext.of(scmConfigProvider.getConfigContainer());
    for (Validator v : getValidators()) {
      vc.add(validate(shr, v, context));
    }
    return vc;
  }

  /**
   * @return whether the user suppressed the notifications of the producer (e.g. an actionable)
   *     in the SCM config.
   */
  public boolean isSuppressed(NotificationProducer producer,
      DbConfigContainerConfigProvider scmConfigProvider) {
    Preconditions.checkNotNull(producer);
    DbConfig config = scmConfigProvider.getConfigContainerConfig(
        NotificationUtils.getNotificationSuppressionTemplateName(
            NotificationUtils.NotificationEntityType.SCM, producer));
    return config != null && NotificationSuppressionParamSpec.isSuppressed(config.getValue());
  }

  /**
   * Stores the CDP environment the server was started for, in its own transaction.
   */
  public void setCdpEnv(ScmParams.CdpEnv cdpEnv, CmfEntityManager cmfEM) {
    Preconditions.checkNotNull(cdpEnv);
    OperationsManager om = sdp.getOperationsManager();
    cmfEM.begin();
    try {
      om.beginConfigWork(cmfEM, "Set CDP environment to " + cdpEnv.name());
      om.setConfig(cmfEM, ScmParams.CDP_ENV, cdpEnv, null, null, null,
          cmfEM.getScmConfigProvider().getConfigContainer(), null);
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    }
  }

  /**
   * @return the value of an SCM parameter in the SCM config (its default when not set).
   */
  public static <T> T getScmConfigValue(ParamSpec<T> ps,
      DbConfigContainerConfigProvider provider) {
    Preconditions.checkNotNull(ps);
    Preconditions.checkNotNull(provider);
    try {
      return ps.extractFromStringMapNoVersion(provider.getConfigContainerConfigsMap());
    } catch (ParamParseException e) {
      throw new RuntimeException("Invalid value of " + ps.getTemplateName(), e);
    }
  }

  /**
   * Same as {@link #isConfigStale(DbConfigContainerConfigProvider, ScmDbValueStore)} with the
   * server's store.
   */
  public static boolean isConfigStale(DbConfigContainerConfigProvider provider) {
    return isConfigStale(provider, AppContext.getBeanByClass(ScmDbValueStore.class));
  }

  /**
   * @return whether SCM configs that need a server restart changed since the server started,
   *     i.e. the SCM config generation differs from the one the store read at start-up.
   */
  public static boolean isConfigStale(DbConfigContainerConfigProvider provider,
      ScmDbValueStore scmDbValueStore) {
    long current = provider.getConfigContainer().getConfigGeneration();
    return current != scmDbValueStore.getConfigGeneration();
  }

  /**
   * Reports the validations of the server's own reporters (CPU and GC usage ...).
   */
  static class ReporterValidator extends AbstractValidator {
    private final ServiceDataProvider sdp;

    ReporterValidator(ServiceDataProvider sdp) {
      super(false, "scm_reporter_validator");
      this.sdp = sdp;
    }

    @Override
    public Collection<Validation> validate(ServiceHandlerRegistry shr,
        ValidationContext context) {
      if (!ScmValidators.isScmContext(context) || sdp == null
          || sdp.getReporterRegistry() == null) {
        return ImmutableList.of();
      }
      return sdp.getReporterRegistry().getValidations(shr, context);
    }
  }
}
