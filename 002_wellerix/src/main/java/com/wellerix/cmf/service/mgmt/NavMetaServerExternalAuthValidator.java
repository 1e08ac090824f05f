/*
 * Checks that the external-authentication settings are filled in whenever the auth backend order
 * is anything other than CM_ONLY. The base validator parses the backend order parameter and passes
 * it in as abo, along with the raw string map. Each remaining setting is extracted from that map
 * for the service's release. Each missing setting yields an error tied to its own parameter, and a
 * run with no errors returns a single passing check instead of an empty list.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class NavMetaServerExternalAuthValidator
    extends AbstractParamSpecValidator<NavMetaServerParams.AuthBackendOrder> {

  private static final String PARAM_REQUIRED_MSG = "message.nav.metaserver.external_auth.required";
  private static final String EITHER_DN_OR_USER_SEARCH_REQUIRED = "message.nav.metaserver.external_auth.dn_or_user_search_required";

  public NavMetaServerExternalAuthValidator(
      ParamSpec<NavMetaServerParams.AuthBackendOrder> paramSpec) {
    // The third argument names this validator.
    super(paramSpec, false, "navigator_metaserver_external_authentication_validator");
  }

  @Override
  protected Collection<Validation> performValidation(
      ServiceHandlerRegistry shr, ValidationContext vc, Release serviceVersion,
      Map<String, String> stringMap, NavMetaServerParams.AuthBackendOrder abo)
      throws ParamParseException {
    // CM_ONLY returns no validations at all, not even a passing check.
    if (NavMetaServerParams.AuthBackendOrder.CM_ONLY.equals(abo)) {
      return Collections.emptyList();
    }
    Collection<Validation> validations = Lists.newArrayList();
    NavMetaServerParams.ExternalAuthType externalAuthType =
        NavMetaServerParams.EXTERNAL_AUTH_TYPE.extractFromStringMap(stringMap, serviceVersion);
    // One message naming the selected auth type is reused for every missing-field error except the
    // DN-or-user-search one.
    MessageWithArgs msg = MessageWithArgs.of(PARAM_REQUIRED_MSG, externalAuthType.name());

    // URL, bind DN and bind password are required for every external auth type;
    // StringUtils.isEmpty treats null and "" alike as missing.
    String ldapUrl = NavMetaServerParams.LDAP_URL.extractFromStringMap(stringMap, serviceVersion);
    if (StringUtils.isEmpty(ldapUrl)) {
      ValidationContext detail = vc.detail(NavMetaServerParams.LDAP_URL, (DbConfig) null);
      validations.add(Validation.error(detail, msg));
    }
    String bindUser = NavMetaServerParams.LDAP_BIND_DN.extractFromStringMap(stringMap, serviceVersion);
    if (StringUtils.isEmpty(bindUser)) {
      ValidationContext detail = vc.detail(NavMetaServerParams.LDAP_BIND_DN, (DbConfig) null);
      validations.add(Validation.error(detail, msg));
    }
    String bindUserPw = NavMetaServerParams.LDAP_BIND_PW.extractFromStringMap(stringMap, serviceVersion);
    if (StringUtils.isEmpty(bindUserPw)) {
      ValidationContext detail = vc.detail(NavMetaServerParams.LDAP_BIND_PW, (DbConfig) null);
      validations.add(Validation.error(detail, msg));
    }

    // Auth types other than ACTIVE_DIRECTORY and LDAP get only the three common checks above.
    if (NavMetaServerParams.ExternalAuthType.ACTIVE_DIRECTORY.equals(externalAuthType)) {
      String ntDomain = NavMetaServerParams.NT_DOMAIN.extractFromStringMap(stringMap, serviceVersion);
      if (StringUtils.isEmpty(ntDomain)) {
        ValidationContext detail = vc.detail(NavMetaServerParams.NT_DOMAIN, (DbConfig) null);
        validations.add(Validation.error(detail, msg));
      }
    } else if (NavMetaServerParams.ExternalAuthType.LDAP.equals(externalAuthType)) {
      String groupsSearchFilter =
          NavMetaServerParams.LDAP_GROUPS_SEARCH_FILTER.extractFromStringMap(stringMap, serviceVersion);
      if (StringUtils.isEmpty(groupsSearchFilter)) {
        ValidationContext detail = vc.detail(NavMetaServerParams.LDAP_GROUPS_SEARCH_FILTER, (DbConfig) null);
        validations.add(Validation.error(detail, msg));
      }
      String dnPattern = NavMetaServerParams.LDAP_DN_PATTERN.extractFromStringMap(stringMap, serviceVersion);
      String userSearchBase =
          NavMetaServerParams.LDAP_USER_SEARCH_BASE.extractFromStringMap(stringMap, serviceVersion);
      String userSearchFilter =
          NavMetaServerParams.LDAP_USER_SEARCH_FILTER.extractFromStringMap(stringMap, serviceVersion);
      // User search counts only when both base and filter are set. For example, a base set with an
      // empty filter and no DN pattern gives false here and then the error below.
      boolean isUserSearch = StringUtils.isNotEmpty(userSearchBase) && StringUtils.isNotEmpty(userSearchFilter);
      if (StringUtils.isEmpty(dnPattern) && !isUserSearch) {
        // This error is attached to the auth type parameter, not to any one of the three settings
        // that could satisfy it.
        ValidationContext detail = vc.detail(NavMetaServerParams.EXTERNAL_AUTH_TYPE, (DbConfig) null);
        validations.add(Validation.error(detail, MessageWithArgs.of(EITHER_DN_OR_USER_SEARCH_REQUIRED)));
      }
    }
    if (validations.isEmpty()) {
      validations.add(Validation.check(vc));
    }
    return validations;
  }

}
