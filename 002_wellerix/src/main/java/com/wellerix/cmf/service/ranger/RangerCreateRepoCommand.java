/*
 * Service command that creates a Ranger repository for a service on a compute cluster.
 * constructWork takes the first role of the configured role type. It evaluates the repository name
 * from the plugin type, repository strategy and name parameter against that role. It then returns
 * a RangerAdminCreateRepoCmdWork that runs the create script on that role with the target
 * service's id. The remaining methods supply a fixed name, event code, purpose and message keys,
 * and retries go through advancedRetry.
 */
package com.wellerix.cmf.service.ranger;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.RangerPluginConfigGenerators;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.csd.components.DependencyExtensionHelper;
import com.wellerix.csd.descriptors.dependencyExtension.RangerPluginExtension;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RangerCreateRepoCommand
    extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  private static final Logger LOG =
      LoggerFactory.getLogger(RangerCreateRepoCommand.class);

  public static final String COMMAND_NAME = "RangerAdmin";
  public static final String MSG_KEY_INFIX = "ranger.plugin.repo";

  private final RangerPluginParams.PluginType pluginType;
  private final RangerPluginExtension.RepositoryStrategy repoStrategy;
  private final String roleName;
  private final ParamSpec<String> repoNameParam;

  public RangerCreateRepoCommand(ServiceDataProvider sdp,
      String roleName,
      RangerPluginParams.PluginType pluginType,
      RangerPluginExtension.RepositoryStrategy repositoryStrategy,
      ParamSpec<String> repoNameParam) {
    super(sdp);
    this.pluginType = pluginType;
    this.repoStrategy = repositoryStrategy;
    this.roleName = roleName;
    this.repoNameParam = repoNameParam;
  }

  @Override
  public CmdWork constructWork(DbService target, SvcCmdArgs args) throws
      CmdNoopException {
    // Uses the first role of the given type in iteration order; iterator().next() throws
    // NoSuchElementException when the service has no role of that type.
    DbRole role = target.getRolesWithType(roleName).iterator().next();

    // The repository name depends on plugin type, strategy and name parameter together, and is
    // evaluated in the chosen role's context.
    ConfigEvaluator repoNameEvaluator =
        RangerPluginConfigGenerators.getRepoNameEvaluator(pluginType,
            repoStrategy, repoNameParam);
    String repoName = DependencyExtensionHelper
        .evaluateInline(repoNameEvaluator,
            ConfigEvaluationContext.of(sdp, role));

    // The plugin type travels as its toString form and is parsed back with PluginType.of in the
    // work, so the two forms must round-trip.
    return RangerAdminCreateRepoCmdWork
        .create(role, pluginType.toString(), target.getId(), repoName);
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_RANGER_CREATE_REPO;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    return null;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.RANGER_CREATE_REPO;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return advancedRetry(cmd, dryRun);
  }

  @Override
  public boolean isAvailable(DbService target) {
    // Offered only on compute clusters; checkAvailabilityImpl adds no further restriction.
    return target.getCluster().isCompute();
  }

  /**
   * I18n keys for this command.
   */
  enum I18nKeys implements I18nKey {
    NAME(0),
    UNAVAILABLE(0);

    /**
     * Number of message arguments each key expects; both keys take none.
     */
    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // Key built from the infix and the lower-cased constant name, e.g. NAME gives
      // config.common.ranger.plugin.repo.name and UNAVAILABLE gives
      // config.common.ranger.plugin.repo.unavailable.
      return String.format("config.common.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }
}
