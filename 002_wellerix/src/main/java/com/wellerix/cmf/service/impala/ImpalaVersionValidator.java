package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Checks that the Impala installed on the hosts of the Impala roles belongs to the CDH major
 * version of the service, so that Impala works with the Hive metastore and HDFS of that version.
 * Hosts that report no Impala component, or no known version of it, are not judged. A cluster
 * upgrade brings the two back in line, so the upgrade does not stop on this error.
 */
public class ImpalaVersionValidator extends AbstractValidator {

  private static final String MESSAGE_KEY_PREFIX = "message.impala.versionValidator.validation";

  @VisibleForTesting
  static final String COMPONENT_NAME = "impala";

  /** The versions that name a CDH major version; the others tell why none is known. */
  private static final Set<CDHVersion> KNOWN_VERSIONS = ImmutableSet.of(
      CDHVersion.CDH3, CDHVersion.CDH4, CDHVersion.CDH5, CDHVersion.CDH6, CDHVersion.CDH7);

  public ImpalaVersionValidator() {
    super(false, "impala_version_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return Collections.emptyList();
    }
    DbService impala = context.getService();
    String expected = "CDH" + impala.getServiceVersion().major();
    Set<DbHost> hosts = Sets.newHashSet();
    for (DbRole role : impala.getRoles()) {
      hosts.add(role.getHost());
    }
    boolean judged = false;
    for (DbHost host : hosts) {
      for (ComponentInfo c : host.safeGetActiveComponents()) {
        if (!COMPONENT_NAME.equals(c.getName()) || !KNOWN_VERSIONS.contains(c.getCdhVersion())) {
          continue;
        }
        judged = true;
        if (!expected.equals(c.getCdhVersion().name())) {
          return ImmutableList.of(Validation.error(context, makeFailureMessage()));
        }
      }
    }
    if (!judged) {
      return Collections.emptyList();
    }
    return ImmutableList.of(Validation.check(context,
        MessageWithArgs.of(MESSAGE_KEY_PREFIX + "Success")));
  }

  public static MessageWithArgs makeFailureMessage() {
    return MessageWithArgs.of(MESSAGE_KEY_PREFIX + "Failure");
  }
}
