/*
 * Defines a port-number parameter spec whose range always ends at 65535 and whose lower bound
 * comes from allowNegativeOne, allowZero, an explicit minimum, or 1. Specs are built only through
 * builderForInboundPort or builderForOutboundPort, which set the outbound flag exactly once, and
 * build refuses a builder without it. For inbound ports, validation first runs the numeric checks.
 * When those yield a single CHECK result, it compares the port with the ephemeral port range
 * reported in the heartbeat of each relevant host, and replaces the result with a warning if the
 * port falls inside a range.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A subclass of {@link NumericParamSpec} that represents port numbers and
 * checks against hosts' ephemeral port ranges to warn about ports conflicts.
 */
public class PortNumberParamSpec extends NumericParamSpec {
  private static final Logger LOG = LoggerFactory.getLogger(PortNumberParamSpec.class);

  // Setting outbound to true will turn off validation that port is not in the eph port range
  private boolean outbound;
  /**
   * This flag matters only for releases at or after CDH6_0_0, because earlier releases are always
   * allowed an ephemeral port.
   */
  private boolean allowEphemeralPort;
  /**
   * Read only for SERVICE-scope validation, where the hosts of roles with these types are the ones
   * checked.
   */
  private List<String> roleTypes = Lists.newArrayList();

  public PortNumberParamSpec(PortNumberParamSpec.Builder<?> builder) {
    super(builder);
    this.outbound = builder.outbound;
    this.roleTypes.addAll(builder.roleTypes);
    this.allowEphemeralPort = builder.allowEphemeralPort;
  }

  public boolean isOutbound() {
    return outbound;
  }

  /**
   * @return List of roleTypes whose hosts are checked against their ephemeral
   * port ranges when validating at service level.
   */
  public List<String> getRoleTypes() {
    return roleTypes;
  }

  /**
   * Ephemeral ports are only allowed before CDH6, unless explicitly permitted.
   * @param version the release to check for
   *
   * @return true if port allowed to be in Ephemeral port range, false if not.
   */
  public boolean allowEphemeralPort(Release version) {
    // A release below CDH6_0_0 returns true whatever the flag is; at or above it, the result is
    // the builder flag, which defaults to false.
    return version.lessThan(CdhReleases.CDH6_0_0) || allowEphemeralPort;
  }

  public static PortNumberParamSpec.Builder<?> builderForInboundPort() {
    // outbound(false) marks the port as inbound, so validate runs the ephemeral-range check for
    // it.
    return (new PortNumberParamSpec.Builder()).outbound(false);
  }

  public static PortNumberParamSpec.Builder<?> builderForOutboundPort() {
    return (new PortNumberParamSpec.Builder()).outbound(true);
  }

  public static class Builder<S extends PortNumberParamSpec.Builder<S>> extends NumericParamSpec.Builder<S> {
    protected boolean allowZero;
    protected boolean allowNegativeOne;
    protected Boolean outbound;
    protected List<String> roleTypes = Lists.newArrayList();
    protected boolean allowEphemeralPort = false;

    private Builder() {
      // Every port spec starts in the common ports display group.
      super.displayGroupKey("config.common.ports.display_group");
    }

    public S allowZero(boolean allowZero) {
      this.allowZero = allowZero;
      return (S) this;
    }

    public S allowNegativeOne(boolean allowNegativeOne) {
      this.allowNegativeOne = allowNegativeOne;
      return (S) this;
    }

    private S outbound(boolean outbound) {
      // outbound is a Boolean so that null means unset; a second call fails, so a builder from
      // builderForInboundPort cannot be switched to outbound.
      Preconditions.checkState(this.outbound == null, "Trying to set outbound again. It's already set to " + this.outbound);
      this.outbound = outbound;
      return (S) this;
    }

    @Override
    public S max(Long val) {
      // The maximum is fixed in build, so any caller-supplied maximum is rejected.
      throw new IllegalStateException("Max not applicable to PortNumberParamSpec");
    }

    public S roleTypes(List<String> roleTypes) {
      this.roleTypes.addAll(roleTypes);
      return (S) this;
    }

    /**
     * Set the ParamSpec as AllowEphemeralPort.
     * @param allowEphemeralPort if true the rule allow an ephemeral port for a CDH6 cluster.
     * @return the builder
     */
    public S allowEphemeralPort(boolean allowEphemeralPort) {
      this.allowEphemeralPort = allowEphemeralPort;
      return (S) this;
    }

    @Override
    public PortNumberParamSpec build() {
      // allowNegativeOne takes precedence over allowZero, and each fails if an explicit minimum
      // was set; for example, allowZero(true) alone gives 0..65535, and setting nothing gives
      // 1..65535.
      if (this.allowNegativeOne) {
        Preconditions.checkState(this.min == null, "Can't allow -1 and specify a minimum");
        super.min(-1L);
      } else if (this.allowZero) {
        Preconditions.checkState(this.min == null, "Can't allow 0 and specify a minimum");
        super.min(0L);
      } else if (this.min != null) {
        super.min(this.min);
      } else {
        super.min(1L);
      }

      Preconditions.checkState(this.outbound != null, "You must specify whether this is an outbound port.");

      // Calls super.max directly because this builder's own max override throws.
      super.max(Long.valueOf(65535L));

      return new PortNumberParamSpec(this);
    }
  }

  @Override
  public boolean isSuppressible() {
    return true;
  }

  /**
   * Only hosts with a heartbeat, a host status and an ephemeral range of exactly two entries are
   * collected; any other host is logged and skipped, so it never produces a warning.
   */
  private void addHostIfHeartbeatIsValid(DbHost host, List<DbHost> hosts) {

    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(hosts);

    // To prevent null pointer errors, we check heartbeat and host status before following up.
    if (host.getHeartbeat() == null ||
        host.getHeartbeat().getHostStatus() == null ||
        host.getHeartbeat().getHostStatus().getEphemeralPortRange().size() != 2) {
      // Either heartbeat or host status is null
      // OR ephemeral port range has wrong number of entries.
      LOG.warn("Host " + host.getDisplayName() + " missing heartbeat/ephemeral port info, skipping check");
    } else {
      hosts.add(host);
    }

  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context, Object value, ParamSpec<Long> specRef) {
    Collection<Validation> validation = super.validate(shr, context, value, specRef);
    // Null values and outbound ports return the superclass results unchanged.
    if (value == null || this.isOutbound()) {
      return validation;
    } else {
      // The host check runs only when numeric validation produced exactly one CHECK result;
      // otherwise the superclass errors are returned as they are.
      if (validation.size() <= 1 && Iterables.getLast(validation).getState() == Validation.ValidationState.CHECK) {
        Long port = (Long)value;
        List<DbHost> hosts = Lists.newArrayList();

        // The scope decides both the release passed to allowEphemeralPort and which hosts are
        // collected; a scope other than these four collects no hosts, so the result stays
        // unchanged.
        if (context.getLevel() == Enums.ConfigScope.SERVICE) {
          DbService service = context.getService();
          if (allowEphemeralPort(service.getServiceVersion())) {
            return validation;
          }
          // The role types come from specRef, not from this instance, and a specRef of another
          // class fails this cast.
          PortNumberParamSpec pnps = (PortNumberParamSpec) specRef;

          for (String roleType : pnps.getRoleTypes()) {
            for (DbRole role : service.getRolesWithType(roleType)) {
              addHostIfHeartbeatIsValid(role.getHost(), hosts);
            }
          }
        } else if (context.getLevel() == Enums.ConfigScope.ROLE) {
          DbRole role = context.getRole();
          if (allowEphemeralPort(role.getConfigRelease())) {
            return validation;
          }
          addHostIfHeartbeatIsValid(role.getHost(), hosts);
        } else if (context.getLevel() == Enums.ConfigScope.ROLE_CONFIG_GROUP) {
          DbRoleConfigGroup rcg = context.getRoleConfigGroup();
          if (allowEphemeralPort(rcg.getConfigRelease())) {
            return validation;
          }
          for (DbRole role : rcg.getRoles()) {
            addHostIfHeartbeatIsValid(role.getHost(), hosts);
          }
        } else if (context.getLevel() == Enums.ConfigScope.HOST) {
          DbHost host = context.getHost();
          if (allowEphemeralPort(host.getConfigRelease())) {
            return validation;
          }
          addHostIfHeartbeatIsValid(host, hosts);
        }

        Collection<Validation> newValidation = Lists.newArrayList();
        // Use new Validation.
        for (DbHost host : hosts) {
          // The first element is the lower bound and the second the upper bound, both inclusive;
          // for example, with a range of 32768..60999, port 40000 warns and port 61000 does not.
          Long[] range=host.getHeartbeat().getHostStatus().getEphemeralPortRange().toArray(new Long[0]);
          if (port>=range[0] && port<=range[1]) {
            newValidation.add(
                Validation.warning(context, MessageWithArgs.of("message.configBound.ephemeralPort",
                    toUserDisplayString(port),
                    toUserDisplayString(range[0]),
                    toUserDisplayString(range[1]),
                    host.getDisplayName())));
            // The loop stops at the first conflicting host, so at most one warning is produced.
            break;
          }
        }
        // If no host conflicts, the CHECK result from the superclass is kept.
        if (newValidation.size()>0) {
          validation = newValidation;
        }
      }
    }
    return validation;
  }
}
