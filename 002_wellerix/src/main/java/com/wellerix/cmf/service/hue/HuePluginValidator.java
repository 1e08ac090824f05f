package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Checks that the plugins Hue talks to are loaded: the Hue plugin of the JobTrackers when Hue
 * submits jobs to MapReduce (MR1; YARN needs none), and on CDH 3 also the Thrift plugin of the
 * NameNodes that Hue's file browser used.
 */
public class HuePluginValidator extends AbstractValidator {

  private static final String MESSAGE_KEY_PREFIX = "message.huePluginValidator.validation";

  /** The last major version whose Hue reaches HDFS through the NameNode plugin. */
  private static final long LAST_NAMENODE_PLUGIN_MAJOR = 3;

  private final ServiceDataProvider sdp;

  public HuePluginValidator(ServiceDataProvider sdp) {
    super(false, "hue_plugin_validator");
    this.sdp = sdp;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return Collections.emptyList();
    }
    DbService hue = context.getService();
    List<Validation> validations = Lists.newArrayList();

    DbService mr = HueServiceHandler.getMRDependency(hue, sdp);
    if (mr != null && MapReduceServiceHandler.SERVICE_TYPE.equals(mr.getServiceType())) {
      validations.add(check(context, mr, MapReduceServiceHandler.RoleNames.JOBTRACKER.name(),
          MapReduceParams.HUE_JOBTRACKER_PLUGIN));
    }

    if (hue.getServiceVersion().major() <= LAST_NAMENODE_PLUGIN_MAJOR) {
      DbService hdfs = DependencyUtils.getDependencyTypeFromChain(hue, shr,
          CmfEntityManager.currentCmfEntityManager(), HdfsServiceHandler.SERVICE_TYPE);
      if (hdfs != null) {
        validations.add(check(context, hdfs, HdfsServiceHandler.RoleNames.NAMENODE.name(),
            HdfsParams.HUE_NAMENODE_PLUGIN));
      }
    }
    return validations;
  }

  /** An error if a role of the given type doesn't load the plugin, else a check. */
  private Validation check(ValidationContext context, DbService service, String roleType,
      BooleanParamSpec pluginParam) {
    String[] args = getValidationMessageArgs(service);
    for (DbRole role : service.getRolesWithType(roleType)) {
      Boolean enabled;
      try {
        enabled = pluginParam.extract(role);
      } catch (ParamParseException e) {
        enabled = null;
      }
      if (!Boolean.TRUE.equals(enabled)) {
        return Validation.error(context,
            MessageWithArgs.of(MESSAGE_KEY_PREFIX + "Failure", args));
      }
    }
    return Validation.check(context, MessageWithArgs.of(MESSAGE_KEY_PREFIX + "Success", args));
  }

  /**
   * The message arguments for a service: its name, and the plugin parameter that Hue needs on it.
   */
  @VisibleForTesting
  String[] getValidationMessageArgs(DbService service) {
    BooleanParamSpec plugin = MapReduceServiceHandler.SERVICE_TYPE.equals(service.getServiceType())
        ? MapReduceParams.HUE_JOBTRACKER_PLUGIN : HdfsParams.HUE_NAMENODE_PLUGIN;
    return new String[] { service.getDisplayName(), plugin.getDisplayName() };
  }
}
