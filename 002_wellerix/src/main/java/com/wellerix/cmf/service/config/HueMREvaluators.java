/*
 * Builds config values for a Hue service from a role of the MapReduce or YARN service that Hue
 * depends on. The shared base class checks that the service is Hue, looks up that dependency, and
 * takes its JobTracker or ResourceManager roles. It sorts them and picks the first or second one
 * by a fixed index. It then passes that one role to a subclass hook. One subclass emits the role's
 * host name; the other parses a param spec from the role's own config overrides.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.Util;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluators that get a configuration property from a mapreduce or yarn HA role associated with Hue.
 */
public class HueMREvaluators {
  private static final Logger LOG = LoggerFactory.getLogger(HueMREvaluators.class);

  private static abstract class AbstractHueMREvaluator extends AbstractConfigEvaluator {
    private final int index;
    private final Enum<?> haRoleType;

    protected AbstractHueMREvaluator(Enum<?> haRoleType, int index) {
      super(ImmutableSet.of(HueServiceHandler.RoleNames.HUE_SERVER,
                            HueServiceHandler.RoleNames.KT_RENEWER), null);
      // The index selects a position in the sorted list of HA roles: 0 is the first role and 1 is
      // the second.
      Preconditions.checkArgument(index == 0 || index == 1);
      // Only these two role types are accepted, so the later lookup by the enum's name() always
      // uses a JobTracker or ResourceManager role-type string.
      Preconditions.checkArgument(haRoleType == MapReduceServiceHandler.RoleNames.JOBTRACKER ||
                                  haRoleType == YarnServiceHandler.RoleNames.RESOURCEMANAGER);
      this.index = index;
      this.haRoleType = haRoleType;
    }

    @Override
    public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService evalService,
                                                DbRole evalRole, RoleHandler evalRH,
                                                Map<String, Object> configs,
                                                String propertyName) throws ConfigGenException {
      // Only Hue services can be evaluated; any other service type makes this throw
      // IllegalArgumentException.
      Preconditions.checkArgument(evalService.getServiceType().equals("HUE"));
      DbService mrService = HueServiceHandler.getMRDependency(evalService, sdp);
      // If Hue has no MapReduce-style dependency, this fails with a checked ConfigGenException
      // instead of returning an empty list.
      if (mrService == null) {
        throw new ConfigGenException("MR dependency not found.");
      }
      Set<DbRole> haRoles = mrService.getRolesWithType(haRoleType.name());
      // Sorting first makes the index pick the same role on every call. Iterables.get throws
      // IndexOutOfBoundsException when there are too few roles: for example, index 1 with a single
      // ResourceManager fails here.
      DbRole haRole = Iterables.get(Util.getSortedRoles(haRoles), index);
      return getEvaluatedConfigForRole(haRole);
    }


    /**
     * Uses the given paramSpec and map of config overrides to get the associated parameter value.
     */
    protected static <T> T getParamSpecValue(ParamSpec<T> spec, Map<String, String> configMap,
                                             Release version) {
      // A parse failure is logged with the version-specific property name and rethrown unchecked,
      // because getEvaluatedConfigForRole declares no checked exception.
      try {
        return spec.extractFromStringMap(configMap, version);
      } catch (ParamParseException e) {
        LOG.error("Unable to get value of property " + spec.getPropertyName(version), e);
        throw new RuntimeException(e);
      }
    }

    /**
     * Generates and returns a list of evaluated configs based on the role passed in.
     */
    protected abstract List<EvaluatedConfig> getEvaluatedConfigForRole(DbRole haRole);
  }


  /**
   * Hue config evaluator that determines the host name of a given MR role.
   */
  public static class HueMRHostEvaluator extends AbstractHueMREvaluator {
    private final String hostPropertyName;

    HueMRHostEvaluator(Enum<?> haRoleType, int index) {
      this("", haRoleType, index);
    }

    HueMRHostEvaluator(String hostPropertyName, Enum<?> haRoleType, int index) {
      super(haRoleType, index);
      this.hostPropertyName = hostPropertyName;
    }

    @Override
    protected List<EvaluatedConfig> getEvaluatedConfigForRole(DbRole haRole) {
      // Returns exactly one entry, which maps hostPropertyName to the host name of the selected HA
      // role.
      return ImmutableList.of(new EvaluatedConfig(hostPropertyName, haRole.getHost().getName()));
    }
  }


  /**
   * Hue config evaluator that determines a param spec property from a given MR role.
   */
  public static class HueMRParamSpecEvaluator<T> extends AbstractHueMREvaluator {
    private final ParamSpec<T> paramSpec;
    private final String propertyName;

    HueMRParamSpecEvaluator(ParamSpec<T> paramSpec, Enum<?> haRoleType, int index) {
      this(paramSpec, "", haRoleType, index);
    }

    HueMRParamSpecEvaluator(ParamSpec<T> paramSpec, String propertyName, Enum<?> haRoleType,
                            int index) {
      super(haRoleType, index);
      this.paramSpec = paramSpec;
      this.propertyName = propertyName;
    }

    @Override
    protected List<EvaluatedConfig> getEvaluatedConfigForRole(DbRole haRole) {
      // The value is read from the HA role's own config map and parsed against the version of that
      // role's service, not against Hue's version.
      T value = getParamSpecValue(paramSpec, haRole.getConfigsMap(),
                                  haRole.getService().getServiceVersion());
      // A null parsed value produces no entry at all, so the property is left out of the generated
      // output rather than written empty.
      if (value == null) {
        return ImmutableList.of();
      } else {
        // The typed value is turned back into text with the spec's own config-file formatting
        // before it is emitted.
        return ImmutableList.of(new EvaluatedConfig(propertyName, paramSpec.toConfigFileString(value)));
      }
    }
  }

}
