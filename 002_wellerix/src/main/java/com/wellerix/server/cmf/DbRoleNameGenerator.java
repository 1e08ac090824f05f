package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import org.apache.commons.codec.digest.DigestUtils;

public class DbRoleNameGenerator {

  @VisibleForTesting
  public static String generate(String serviceName, String roleType, String hostId) {
    // The host ID is hashed to a fixed 32 hex characters, so only the service name and role type
    // vary the length.
    String hostIdHash = DigestUtils.md5Hex(hostId);
    String name = Joiner.on("-").join(serviceName, roleType, hostIdHash);
    // Names are capped at 64 characters.
    if (name.length() <= 64) {
      return name;
    }

    // Too long: shorten the service to at most 4 characters plus 8 hex characters of its hash to
    // keep distinct services apart. Example: "longservicename" becomes "long" plus 8 hash
    // characters.
    String serviceShortName =  serviceName.length() > 4 ? serviceName.substring(0, 4) : serviceName;
    String serviceMD5 = DigestUtils.md5Hex(serviceName).substring(0, 8);
    name = Joiner.on("-").join(serviceShortName + serviceMD5, roleType, hostIdHash);
    if (name.length() <= 64) {
      return name;
    }
    // Still too long only when the role type is long. The cut may drop part of the host hash,
    // which weakens uniqueness.
    return name.substring(0, 64);
  }

  public static String generate(DbService service, DbHost host, String roleType) {
    Preconditions.checkNotNull(service, "Service must not be null to generate role name");
    Preconditions.checkNotNull(service.getName(), "Service name must not be null to generate role name");
    Preconditions.checkNotNull(host, "Host must not be null to generate role name");
    Preconditions.checkNotNull(host.getHostId(), "Host ID must not be null to generate role name");
    Preconditions.checkNotNull(roleType, "Role type required to generate role name");

    return generate(service.getName(), roleType, host.getHostId());
  }

  public static void validate(String roleName, String serviceName, String roleType,
      String hostId, String hostName) {
    Preconditions.checkNotNull(roleName, "Can't validate a null role name");
    Preconditions.checkNotNull(serviceName, "Can't validate a role name using a null service name");
    Preconditions.checkNotNull(roleType, "Can't validate a role name using a null role type");
    Preconditions.checkNotNull(hostId, "Can't validate a role name using a null hostId");

    // See DbService.validateIdentifier. An invalid identifier is reported
    // as a MessageException.
    try {
      DbService.validateIdentifier("role", roleName);
    } catch (IllegalArgumentException e) {
      throw new MessageException(e);
    }

    // Check to see if there is a numerical suffix associated with this
    // role name (to ensure uniqueness in the case that multiple roles
    // of the same type are placed on the same host). We assume that if
    // a suffix is a number, the name is valid. If there is no numerical
    // suffix, we should have generated the same name.
    int numComponents = 3;
    // The limit of 3 keeps any dashes after the second in the last component. A name with fewer
    // than 3 parts skips the generated-name check entirely.
    String[] components = roleName.split("-", numComponents);
    if (components.length == numComponents) {
      try {
        // A numeric last part is accepted without comparing service or type.
        Integer.parseInt(components[numComponents-1]);
      } catch (NumberFormatException e) {
        String expectedRoleName = generate(serviceName, roleType, hostId);
        if (!roleName.equals(expectedRoleName)) {
          // try again, this time providing the host name.
          expectedRoleName = generate(serviceName, roleType, hostName);
          if (!roleName.equals(expectedRoleName)) {
            throw new IllegalArgumentException(
              I18n.t("error.invalidRoleName", roleName, expectedRoleName));
          }
        }
      }
    }
  }

  // Validate that a particular role has a legal name.
  public static void validate(DbRole role) {
    Preconditions.checkNotNull(role, "Can't validate a null role");
    Preconditions.checkNotNull(role.getService(), "Can't validate a role name with no service");
    Preconditions.checkNotNull(role.getHost(), "Can't validate a role name with no host");
    validate(role.getName(),
        role.getService().getName(),
        role.getRoleType(),
        role.getHost().getHostId(),
        role.getHost().getName());
  }
}
