package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.rules.ClusterAssignments;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks that, if the number of managed hosts reaches the extra-large
 * cluster threshold, then for the {@code MGMT} service
 * <ol>
 * <li>Each core role of the service (all but the event server, the alert
 * publisher and the telemetry publisher) is on a separate host.</li>
 * <li>None of the hosts assigned to the event server and to the alert
 * publisher is shared with one of those core roles.</li>
 * </ol>
 */
public class MgmtColocationValidator  extends AbstractValidator {
  /**
   * Below the extra-large cluster host count no colocation warning is produced.
   */
  private final static int THRESHOLD = ClusterAssignments.XLARGE.getLowerBound();

  /**
   * Filled once when the class loads and only read afterwards.
   */
  private static final HashSet<String> ROLES_WITH_SEPARATE_HOSTS = new HashSet<>();
  static {
    for (MgmtServiceHandler.RoleNames role :
        MgmtServiceHandler.RoleNames.values()) {
      // Roles EVENTSERVER and ALERTPUBLISHER can be co-located with each other.
      if (role != MgmtServiceHandler.RoleNames.EVENTSERVER &&
          role != MgmtServiceHandler.RoleNames.ALERTPUBLISHER &&
          role != MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER) {
        ROLES_WITH_SEPARATE_HOSTS.add(role.name());
      }
    }
  }

  public MgmtColocationValidator() {
    super(true, "mgmt_colocation_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    DbService service = context.getService();
    // All hosts are counted, not only those of this service's cluster.
    long totalHosts = CmfEntityManager.currentCmfEntityManager().countHosts();

    if (context.getLevel() != com.wellerix.cmf.model.Enums.ConfigScope.SERVICE ||
        (totalHosts < THRESHOLD)) {
       return ImmutableList.of();
    }

    context = context.detail(ValidationContext.Category.CASTING);
    // This validator must only be registered for the MGMT service.
    Preconditions.checkState("MGMT".equals(
        service.getServiceType()));
    ImmutableList.Builder<Validation> b = ImmutableList.builder();
    Set<DbRole> roles = service.getRoles();
    Set<Long> hosts = new HashSet<>();

    int countServices = 0;
    Set<Long> eventAlertHosts = new HashSet<>();
    for (DbRole role : roles) {
      String roleTypeName = role.getRoleType();
      // Hosts are compared by id, so two roles share a host only if they sit on the same host
      // record.
      Long host = role.getHost().getId();
      // All other mgmt services
      if (ROLES_WITH_SEPARATE_HOSTS.contains(roleTypeName)) {
        countServices++;
        // Core roles count as separate only when the number of distinct hosts equals the number of
        // core roles.
        hosts.add(host);
      } else if (roleTypeName.equals(MgmtServiceHandler.RoleNames.EVENTSERVER.name()) ||
          roleTypeName.equals(MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name())) {
          // Event server and alert publisher
          eventAlertHosts.add(host);
      }
    }

    // A single warning covers both rules, whichever one fails.
    if (!analyse(hosts, countServices, eventAlertHosts)) {
      b.add(Validation.warning(
          context,
          MessageWithArgs.of("message.mgmtColocationValidator.tooMany")));
    }

    return b.build();
  }

  /**
   * Analyses that the core roles are each on a separate host and that
   * eventServers or alertPublishers do not share hosts with any of them.
   * (Note: they can still share with each other.)
   *
   * @param hosts hosts of the core roles
   * @param countServices number of core roles
   * @param eventAlertHosts hosts of the event servers and alert publishers
   * @return true if the condition is met
   */
  private boolean analyse(
      Set<Long> hosts,
      int countServices,
      Set<Long> eventAlertHosts) {
    // With no core roles, both sides are 0 and the check passes, whatever the event server and
    // alert publisher hosts.
    if (hosts.size() == countServices) {
      //all roles on separate hosts. Good to go
      for (long host : eventAlertHosts) {
        if (hosts.contains(host)) {
          return false;
        }
      }
    } else {
      return false;
    }
    return true;
  }
}
