/*
 * Service-level check of the LDAP authentication settings, applied only when the backend is
 * LdapBackend. It requires an LDAP URL. When search bind is off or unset, it also requires exactly
 * one of the NT domain and the username pattern. Problems each add an error, a fully valid setup
 * adds one success check, and any exception collapses the result into a single error.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class LDAPAuthBackendValidator extends AbstractValidator {

  public static final String I18N_PREFIX = "message.hueLdapAuthValidator.";

  /**
   * Message keys are the prefix plus the lowercase constant name; for example NO_URL_PRESENT maps
   * to message.hueLdapAuthValidator.no_url_present. None of them take arguments.
   */
  enum I18nKeys implements I18nKey {
    SUCCESS, NO_URL_PRESENT, NO_DB_PARAMS_PRESENT, BOTH_DB_PARAMS_PRESENT;

    @Override
    public String getKey() {
      return I18N_PREFIX + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public LDAPAuthBackendValidator() {
    super(false, "hue_ldap_authentication_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry srh,
      ValidationContext context) {
    // Role and role config group scopes return no validations.
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return Collections.emptyList();
    }
    List<Validation> validations = Lists.newLinkedList();
    DbService service = context.getService();
    Release version = service.getServiceVersion();
    // Rebinds the context to the configuration category, so every validation below, including the
    // one from the catch block, uses it.
    context = context.detail(ValidationContext.Category.CONFIGURATION);
    try {
      // check authorization backend.
      Map<String, String> hueServerConfigsMap = service.getServiceConfigsMap();
      String authBackend = HueParams.AUTH_BACKEND.extractFromStringMap(
        hueServerConfigsMap, version);

      // Any backend other than LdapBackend leaves the list empty. If the extracted value is null,
      // equals throws and the catch below turns that into the single error.
      if (authBackend.equals("desktop.auth.backend.LdapBackend")) {

        // Retrieve params
        String ldapUrl = HueParams.LDAP_URL.extractFromStringMap(
          hueServerConfigsMap, version);

        String ntDomain = HueParams.NT_DOMAIN.extractFromStringMap(
          hueServerConfigsMap, version);
        String userPattern = HueParams.LDAP_USERNAME_PATTERN
          .extractFromStringMap(hueServerConfigsMap, version);
        Boolean searchBindAuth = HueParams.SEARCH_BIND_AUTHENTICATION
          .extractFromStringMap(hueServerConfigsMap, version);

        // Unset or false search bind means direct bind, so the domain and pattern are checked. For
        // example, null gives true, false gives true, and true gives false.
        boolean checkForDirectBindParams = searchBindAuth == null ? true : !searchBindAuth;

        // Enters the error branch when any rule fails. With search bind on and a URL set, it also
        // enters this branch because checkForDirectBindParams is false, yet adds nothing, so the
        // result is then empty instead of a success check.
        if ((ldapUrl == null)
            || !checkForDirectBindParams
            || (ntDomain == null && userPattern == null)
            || (ntDomain != null && userPattern != null)) {

          if (ldapUrl == null) {
            validations.add(Validation.error(context,
              MessageWithArgs.of(I18nKeys.NO_URL_PRESENT.getKey())));
          }
          // The domain and pattern rules apply only in direct bind mode. Setting both is an error,
          // just as setting neither is.
          if (checkForDirectBindParams) {
            if (ntDomain == null && userPattern == null) {
              validations.add(Validation.error(context,
                MessageWithArgs.of(I18nKeys.NO_DB_PARAMS_PRESENT.getKey())));
            }
            if (ntDomain != null && userPattern != null) {
              validations.add(Validation.error(context,
                MessageWithArgs.of(I18nKeys.BOTH_DB_PARAMS_PRESENT.getKey())));
            }
          }
        } else {
          // Reached only with a URL and exactly one of the domain or pattern in direct bind mode.
          validations.add(Validation.check(context,
            MessageWithArgs.of(I18nKeys.SUCCESS.getKey())));
        }
      }
    } catch (Exception e) {
      // Any failure while reading or checking the settings replaces all gathered validations with
      // this one error.
      return Collections.singleton(Validation.error(context,
        MessageWithArgs.of("Could not check authorization backend details")));
    }
    return validations;
  }
}
