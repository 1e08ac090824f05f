package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class KerberosEncTypesParamSpec extends StringListParamSpec {
  public static final Set<String> KERBEROS_ENCRYPTION_TYPES = ImmutableSet.of(
      "des-cbc-crc", "des-cbc-md4",
      "des-cbc-md5", "des-cbc-raw",
      "des3-cbc-raw", "des3-cbc-sha1",
      "des3-hmac-sha1", "des3-cbc-sha1-kd",
      "des-hmac-sha1", "aes256-cts-hmac-sha1-96",
      "aes256-cts", "AES-256",
      "aes128-cts-hmac-sha1-96", "aes128-cts",
      "AES-128", "arcfour-hmac",
      "rc4-hmac", "arcfour-hmac-md5",
      "arcfour-hmac-exp", "rc4-hmac-exp",
      "arcfour-hmac-md5-exp", "camellia256-cts-cmac",
      "camellia256-cts", "camellia128-cts-cmac",
      "camellia128-cts", "des",
      "des3", "aes",
      "rc4", "camellia",
      "DEFAULT");

  public static final Set<String> KERBEROS_KEYSALT_TYPES = ImmutableSet.of(
      "normal", "v4",
      "norealm", "onlyrealm",
      "afs3", "special");

  public static final Set<String> AD_KERBEROS_ENCRYPTION_TYPES = ImmutableSet.of(
      "rc4-hmac", "aes128-cts",
      "aes256-cts", "des-cbc-crc",
      "des-cbc-md5");

  /**
   * Validates a single kerberos encryption type specified in the property value.
   * @param context the validation context
   * @param value the value of single kerberos encryption type to validate
   * @param isADKerberos is Kerberos deployment type is Active Directory
   * @return Validation on error occurred, {@code null} otherwise
   */
  private static Validation validateKerberosEncType(
      ValidationContext context, String value, boolean isADKerberos) {
    // Active Directory only accepts whole names from its own set, with no salt or "+"/"-" prefix.
    if (isADKerberos) {
      return validateADKerberosEncType(context, value);
    } else {
      // non-AD Kerberos supports salt along with encryption type in the format of "enctype:salt"
      String[] components = value.split(":");
      // More than one ":" is rejected; the length-zero case arises only when split drops every
      // piece, as for ":".
      if (components.length == 0 || components.length > 2) {
        return Validation.warning(context,
            MessageWithArgs.of("error.adKerberos.encryptionTypesInvalid", new String[0]));
      }

      // An empty encryption type, such as from ":normal", fails the set check below.
      String encType = components[0];
      // a leading "+" or "-" is stripped before the encryption type is checked
      if (encType.startsWith("+") || encType.startsWith("-")) {
        encType = encType.substring(1);
      }

      // Set lookup is case-sensitive, so "AES-256" matches but "aes-256" does not.
      if (!KERBEROS_ENCRYPTION_TYPES.contains(encType)) {
        return Validation.warning(context,
            MessageWithArgs.of("error.kerberos.encryptionTypeInvalid",
                new String[]{Joiner.on(", ").join(KERBEROS_ENCRYPTION_TYPES)}));
      }

      if (components.length == 2) {
        String keysaltType = components[1];
        if (!KERBEROS_KEYSALT_TYPES.contains(keysaltType)) {
          return Validation.warning(context,
              MessageWithArgs.of("error.kerberos.keysaltTypeInvalid",
                  new String[]{Joiner.on(", ").join(KERBEROS_KEYSALT_TYPES)}));
        }
      }
    }

    return null;
  }

  private static Validation validateADKerberosEncType(
      ValidationContext context, String value) {
    if (!AD_KERBEROS_ENCRYPTION_TYPES.contains(value)) {
      return Validation.warning(context,
          MessageWithArgs.of("error.kerberos.encryptionTypeInvalid",
              new String[]{Joiner.on(", ").join(AD_KERBEROS_ENCRYPTION_TYPES)}));
    }
    return null;
  }

  /**
   * The Builder used by KerberosEncTypesParamSpec.
   */
  public static class Builder<S extends Builder<S>> extends
      StringListParamSpec.Builder<S> {

    /**
     * Builds an instance of KerberosEncTypesParamSpec.
     */
    @Override
    public KerberosEncTypesParamSpec build() {
      return new KerberosEncTypesParamSpec(this);
    }
  }

  /**
   * Returns the builder for a new KerberosEncTypesParamSpec.
   */
  public static Builder<?> builder() {
    return new KerberosEncTypesParamSpec.Builder<>();
  }

  protected KerberosEncTypesParamSpec(Builder<?> builder) {
    super(builder);
  }

  /**
   * Validates when setting a parameter's value, validates each
   * encryption type in the value
   *
   * @param shr a ServiceHandlerRegistry
   * @param context a ValidationContext for the parameter
   * @param valueList the String List value to validate
   * @return the list of validation objects
   */
  @Override
  public Collection<Validation> validate(
      ServiceHandlerRegistry shr,
      ValidationContext context,
      Object valueList) {
    // A null value skips the per-type checks and goes only to the parent validation.
    if (valueList == null) {
      return super.validate(shr, context, null);
    }

    boolean isADKerberos = false;
    DbConfigContainer configContainer = context.getConfigContainer();
    // Without a config container, or without a KDC type config, the non-AD rules apply.
    if (configContainer != null) {
      DbConfig kdcTypeConfig =
          configContainer.getConfigContainerConfig(
              ScmParams.KDC_TYPE.templateName);
      isADKerberos = kdcTypeConfig != null
          && kdcTypeConfig.getValue().equals("Active Directory");
    }

    List<String> values = (List<String>)valueList;
    List<Validation> errors = Lists.newArrayList();

    // Every invalid entry adds its own warning, so one value can return several.
    for (final String value : values) {
      final Validation validation =
          validateKerberosEncType(context, value, isADKerberos);

      if (validation != null) {
        errors.add(validation);
      }
    }

    if (errors.size() > 0) {
      return errors;
    } else {
      return Collections.singleton(Validation.check(context));
    }
  }
}
