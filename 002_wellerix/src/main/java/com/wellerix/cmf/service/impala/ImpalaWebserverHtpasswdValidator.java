/*
 * Validates, for a role or a role config group, that the web server user and password of its role
 * type are either both set or both empty. validate takes the config source and the role type from
 * the context level and finds that role type's pair of parameters in PARAMS. It reads each one
 * through value, which turns a parse failure into null. The service level and other levels, as
 * well as role types without an entry, yield no validations; any other case yields exactly one
 * error or one check.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Checks the basic authentication of the web server of an Impala daemon, StateStore or Catalog
 * Server (a role or a role config group): the user and the password are set together or not at
 * all.
 */
public class ImpalaWebserverHtpasswdValidator extends AbstractValidator {

  /**
   * Keys are built as this prefix plus "error" or "check".
   */
  private static final String MESSAGE_KEY_PREFIX = "message.impala.webserverHtpasswdValidator.";

  /** The user and password parameters of each role type with a web server. */
  private static final Map<String, List<ParamSpec<String>>> PARAMS =
      ImmutableMap.<String, List<ParamSpec<String>>>of(
          ImpalaServiceHandler.RoleNames.IMPALAD.name(), ImmutableList.<ParamSpec<String>>of(
              ImpalaParams.IMPALAD_WEBSERVER_HTPASSWORD_USER,
              ImpalaParams.IMPALAD_WEBSERVER_HTPASSWORD_PASSWD),
          ImpalaServiceHandler.RoleNames.STATESTORE.name(), ImmutableList.<ParamSpec<String>>of(
              ImpalaParams.STATESTORE_WEBSERVER_HTPASSWORD_USER,
              ImpalaParams.STATESTORE_WEBSERVER_HTPASSWORD_PASSWD),
          ImpalaServiceHandler.RoleNames.CATALOGSERVER.name(), ImmutableList.<ParamSpec<String>>of(
              ImpalaParams.CATALOGSERVER_WEBSERVER_HTPASSWORD_USER,
              ImpalaParams.CATALOGSERVER_WEBSERVER_HTPASSWORD_PASSWD));

  public ImpalaWebserverHtpasswdValidator() {
    super(false, "impala_webserver_htpasswd_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    ConfigValueProvider configs;
    String roleType;
    if (context.getLevel() == Enums.ConfigScope.ROLE) {
      configs = context.getRole();
      roleType = context.getRole().getRoleType();
    } else if (context.getLevel() == Enums.ConfigScope.ROLE_CONFIG_GROUP) {
      configs = context.getRoleConfigGroup();
      roleType = context.getRoleConfigGroup().getRoleType();
    } else {
      return Collections.emptyList();
    }
    // PARAMS is keyed by role type name, so a role type without an entry gets null here and is not
    // judged.
    List<ParamSpec<String>> params = PARAMS.get(roleType);
    if (params == null) {
      return Collections.emptyList();
    }
    // Index 0 is the user and index 1 the password, in the order each PARAMS list is built; an
    // empty string counts as unset, just like null.
    boolean hasUser = !Strings.isNullOrEmpty(value(configs, params.get(0)));
    boolean hasPassword = !Strings.isNullOrEmpty(value(configs, params.get(1)));
    // Example: user "admin" with an empty password gives true != false, which is an error naming
    // both parameters; both empty gives false == false and passes.
    if (hasUser != hasPassword) {
      return ImmutableList.of(Validation.error(context, MessageWithArgs.of(
          MESSAGE_KEY_PREFIX + "error", params.get(0).getDisplayName(),
          params.get(1).getDisplayName())));
    }
    return ImmutableList.of(Validation.check(context,
        MessageWithArgs.of(MESSAGE_KEY_PREFIX + "check")));
  }

  /**
   * A value that fails to parse is treated as unset, so a malformed entry counts as missing
   * instead of aborting validation.
   */
  private static String value(ConfigValueProvider configs, ParamSpec<String> param) {
    try {
      return param.extract(configs);
    } catch (ParamParseException e) {
      return null;
    }
  }
}
