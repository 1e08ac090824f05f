/*
 * Checks, for host-level validation, that the Supervisord version a host reports in its heartbeat
 * fits the running server release. validate ignores other scopes and hosts with no heartbeat or no
 * status. It takes the Supervisord entry from the active components and cuts its version at the
 * first hyphen. It then looks that version up in the static table and returns one check if the
 * server release falls in the mapped range, otherwise one warning. If no Supervisord entry is
 * present, it returns nothing.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class SupervisordVersionValidator extends AbstractValidator {
  protected SupervisordVersionValidator() {
    super(true, "supervisord_version_matched_with_cm_validator");
  }

  /**
   * Maps a Supervisord version, without its hyphen suffix, to the server releases it pairs with;
   * for example release 7.0.2 is outside the "3.0" range because its upper end is open, and falls
   * in "3.2.0" instead.
   */
  public static final Map<String, Range> SUPERVISORTOSCMMATCHINGRANGE =
      new ImmutableMap.Builder<String, Range>()
          .put("3.0a9",  Range.closed(Release.of("CM", 3L, 6L, 0L), Release.of("CM", 3L, 7L, 2L)))
          .put("3.0a12", Range.closed(Release.of("CM", 3L, 7L, 3L), Release.of("CM", 4L, 9L, 9L)))
          .put("3.0",    Range.closedOpen(Release.of("CM", 5L, 0L, 0L), Release.of("CM", 7L, 0L, 2L)))
          .put("3.2.0",  Range.closedOpen(Release.of("CM", 7L, 0L, 2L), Release.of("CM", 7L, 2L, 1L)))
          .put("3.4.0",    Range.atLeast(Release.of("CM", 7L, 2L, 1L)))
          .build();

  /**
   * Get the version of SCM Server for the validation.
   */

  public Release getScmVersion() {
    // Public and non-final, so a subclass can supply a different release for the range comparison
    // in validate.
    return VersionData.getRelease();
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.HOST) {
      // This validation only applies to hosts.
      return Collections.emptyList();
    }

    Validation v = null;
    Release cmRelease = getScmVersion();
    DbHostHeartbeat heartbeat =
        context.getHost().getHeartbeat();
    if (heartbeat == null || heartbeat.getHostStatus() == null) {
      // no heartbeat available.
      return Collections.emptyList();
    }
    // The loop returns on the first Supervisord entry it reaches, so at most one validation is
    // produced per host.
    Iterator<ComponentInfo> iterator =
        ImmutableSet.copyOf(heartbeat.getActiveComponentInfo()).iterator();

    while (iterator.hasNext()) {
      ComponentInfo info = iterator.next();
      if (!"Supervisord".equals(info.getName())) {
        continue;
      }
      String fullVersion = info.getComponentVersion();
      // For example "3.4.0-1" has its hyphen at index 5, giving "3.4.0"; a version with no hyphen,
      // such as "3.0a12", is used whole.
      int pos = fullVersion.indexOf('-');
      String supVersion = null;
      if (pos == -1) {
        supVersion = fullVersion;
      } else {
        supVersion = fullVersion.substring(0, pos);
      }

      // A version missing from the table gets the same warning as one whose range excludes the
      // release; the warning formats the release as major.minor.patch.
      if (SUPERVISORTOSCMMATCHINGRANGE.get(supVersion)!=null && SUPERVISORTOSCMMATCHINGRANGE.get(supVersion).contains(cmRelease)) {
        v = Validation.check(context,
            MessageWithArgs.of("message.inspector.version.supervisorConsistent"));
      } else{
        v = Validation.warning(context,
            MessageWithArgs.of("message.inspector.version.supervisorMismatchServer", supVersion.toString(), String.format("%d.%d.%d", cmRelease.major(),cmRelease.minor(),cmRelease.patch())));
      }
      return Collections.singleton(v);
    }
    // Reached only when no active component is named "Supervisord".
    return Collections.emptyList();
  }
}
