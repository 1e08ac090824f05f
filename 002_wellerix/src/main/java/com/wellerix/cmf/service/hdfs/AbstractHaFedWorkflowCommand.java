package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Set;

/**
 * Base class for a HDFS HA/fed commands run via the generic workflow based
 * infrastructure in {@link AbstractHaFedCommand}.
 */
public abstract class AbstractHaFedWorkflowCommand<A extends HaFedCommandArguments>
    extends AbstractHaFedCommand<A, HaFedCommandState<A>> {

  public AbstractHaFedWorkflowCommand(
      HdfsServiceHandler hdfsSH,
      ServiceDataProvider sdp) {
    super(hdfsSH, sdp);
  }

  @Override
  protected HaFedCommandState<A> createInternalState(DbService service,
      Set<DbRole> roles, A args, List<Step> steps) {
    return new HaFedCommandState<A>(service.getName(), args, steps);
  }

  /**
   * Checks the roles and arguments before running the command.
   */
  @Override
  protected final String checkArguments(Set<DbRole> roles, A args) {

    // Workflow commands target the whole service, so no explicit roles may be passed; null and an
    // empty set are both accepted.
    Preconditions.checkArgument(roles == null || roles.isEmpty());
    Preconditions.checkNotNull(args);

    // Role checks are done here; subclasses only validate their own arguments and return an error
    // message, or null when the arguments are valid.
    return checkArguments(args);
  }

  protected abstract String checkArguments(A args);

  /**
   * Workflow based HA/Fed commands are always available. Argument checking done
   * elsewhere.
   */
  @Override
  protected boolean isAvailable(A args) {
    return true;
  }

  @Override
  protected String getDescription(StepDesc stepDesc,
      HaFedCommandState<A> state) {
    // Step descriptions come straight from each step's message id; the command state is not used
    // to fill in arguments.
    return I18n.t(stepDesc.getMsgId());
  }
}
