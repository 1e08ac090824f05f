package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.mgmt.FirehoseServerRoleHandler;
import com.wellerix.cmon.WorkAggregatesConfig;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The JSON list of the work aggregates (metrics aggregated over the queries or applications of
 * a service) to compute. A value must parse into aggregates of the work type of the context's
 * service (see {@link WorkAggregatesConfig#fromJson}).
 */
public class WorkAggregatesParamSpec extends ParagraphParamSpec {

  public static final String INVALID_CONFIG_MESSAGE = "message.workAggregatesParamSpec.invalid";

  protected WorkAggregatesParamSpec(Builder<?> builder) {
    super(builder);
  }

  public static class Builder<S extends Builder<S>> extends ParagraphParamSpec.Builder<S> {
    protected Builder() {
      valueFormat(ValueFormat.JSON);
    }

    @Override
    public WorkAggregatesParamSpec build() {
      return new WorkAggregatesParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  /**
   * Metadata of the attributes the work type has beyond its own, e.g. the MapReduce counters of
   * YARN applications.
   */
  @VisibleForTesting
  Map<String, AttributeMetadata> getAdditionalMetadata(Work.WorkType workType)
      throws ParamParseException {
    if (workType == Work.WorkType.YARN_APPLICATION) {
      return FirehoseServerRoleHandler.getYarnMapreduceCountersMetadataMap(
          CmfEntityManager.currentCmfEntityManager());
    }
    return ImmutableMap.of();
  }

  private static Work.WorkType getWorkType(DbService service) {
    for (Work.WorkType type : Work.WorkType.values()) {
      if (type.getServiceType().equals(service.getServiceType())) {
        return type;
      }
    }
    return null;
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    if (value == null || ((String) value).isEmpty() || context.getService() == null) {
      return super.validate(shr, context, value);
    }
    DbService service = context.getService();
    Work.WorkType workType = getWorkType(service);
    if (workType == null) {
      return super.validate(shr, context, value);
    }
    try {
      Long clusterId = service.getCluster() == null ? null : service.getCluster().getId();
      // A value that is no JSON list is refused before the counters are read from the database.
      JsonUtil.valueFromString(List.class, (String) value);
      WorkAggregatesConfig.fromJson((String) value, workType,
          Strings.nullToEmpty(service.getName()),
          clusterId, getAdditionalMetadata(workType));
    } catch (WorkAggregatesConfigException | ParamParseException
        | JsonUtil.JsonRuntimeException e) {
      return ImmutableList.of(Validation.error(context,
          MessageWithArgs.of(INVALID_CONFIG_MESSAGE, e.getMessage())));
    }
    return ImmutableList.of(Validation.check(context));
  }
}
