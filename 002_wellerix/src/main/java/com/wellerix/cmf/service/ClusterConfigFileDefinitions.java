package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigSectionEvaluator;
import com.wellerix.cmf.service.config.ConfigSectionEvaluatorImpl;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.KerberosDomainRealmEvaluationPredicate;
import com.wellerix.cmf.service.config.KerberosDomainRealmEvaluator;
import com.wellerix.cmf.service.config.KerberosRealmsEvaluator;
import com.wellerix.cmf.service.config.KrbConfigFileGenerator;
import com.wellerix.cmf.service.config.KrbSafetyValveEvaluator;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;

/**
 * Holds the definitions of various configuration files of the cluster.
 */
public class ClusterConfigFileDefinitions {

  /**
   * Constants.
   */
  // The prefix of the directory name where all the Kerberos client configuration files live.
  public static final String KERBEROS_CONF_DIR_PREFIX = "krb-conf";

  // The name of the Kerberos configuration file.
  public static final String KRB5_CONF_FILENAME = "krb5.conf";

  /**
   * Sections.
   */
  // libdefaults section
  public static final ConfigSectionEvaluator KRB5_CONF_LIBDEFAULTS =
          ConfigSectionEvaluatorImpl.of(Sections.LIBDEFAULTS.getSectionName(),
                  ImmutableList.of(
                          (GenericConfigEvaluator) new ParamSpecEvaluator(
                                  ScmParams.SECURITY_REALM),
                          new ParamSpecEvaluator(ScmParams.KRB_DNS_LOOKUP_KDC),
                          new HardcodedConfigEvaluator("dns_lookup_realm",
                                  "false"),
                          new ParamSpecEvaluator(ScmParams.KRB_TICKET_LIFETIME),
                          new ParamSpecEvaluator(ScmParams.KRB_RENEW_LIFETIME),
                          new ParamSpecEvaluator(ScmParams.KRB_FORWARDABLE),
                          // For each key in this list, we distinguish between the SCM configuration name and the name as it should appear in krb5.conf.
                          new ParamSpecEvaluator(ScmParams.KRB_ENC_TYPES,
                                  null, "default_tgs_enctypes", null),
                          new ParamSpecEvaluator(ScmParams.KRB_ENC_TYPES,
                                  null, "default_tkt_enctypes", null),
                          new ParamSpecEvaluator(ScmParams.KRB_ENC_TYPES,
                                  null, "permitted_enctypes", null),
                          new HardcodedConfigEvaluator("udp_preference_limit",
                                  "1"),
                          ConditionalEvaluator.<GenericConfigEvaluator>builder()
                                  .checkCondition(ConditionalEvaluator.not(ConditionalEvaluator.paramEvaluatesToValue(
                                          ScmParams.KRB_KDC_TIMEOUT,
                                          0L))).
                                  evaluators(new ParamSpecEvaluator(
                                          ScmParams.KRB_KDC_TIMEOUT))
                                  .build(),
                          new KrbSafetyValveEvaluator(
                                  ScmParams.KRB_LIBDEFAULTS_SAFETY_VALVE)));

  // realms section
  public static final ConfigSectionEvaluator KRB5_CONF_REALMS =
          ConfigSectionEvaluatorImpl.of(Sections.REALMS.getSectionName(),
                  ImmutableList.<GenericConfigEvaluator>of(
                          new KerberosRealmsEvaluator(
                                  ScmParams.SECURITY_REALM,
                                  ScmParams.KDC_HOST,
                                  ScmParams.KDC_ADMIN_HOST,
                                  ScmParams.KRB_DOMAIN,
                                  ScmParams.KRB_REALMS_SAFETY_VALVE,
                                  ScmParams.KERBEROS_TRUSTED_REALMS
                          )));

  // domain_realm section
  public static final ConfigSectionEvaluator KRB5_CONF_DOMAIN_REALMS =
          ConfigSectionEvaluatorImpl.of(Sections.DOMAIN_REALM.getSectionName(),
                  // First try to see if the domain_realm is set in the safety valve.
                  // If so, we use that, rather than what we would auto-generate.
                  new KerberosDomainRealmEvaluationPredicate(
                          ScmParams.KRB_OTHER_SAFETY_VALVE,
                          Sections.DOMAIN_REALM.getSectionName()),
                  ImmutableList.<GenericConfigEvaluator>of(
                          new KerberosDomainRealmEvaluator(
                                  ScmParams.KRB_DOMAIN,
                                  ScmParams.SECURITY_REALM,
                                  ScmParams.KERBEROS_TRUSTED_REALMS)
                  ));

  // The sections included in the krb5.conf file.
  public static final List<ConfigSectionEvaluator> KRB5_CONF = ImmutableList.of(
          KRB5_CONF_LIBDEFAULTS,
          KRB5_CONF_REALMS,
          KRB5_CONF_DOMAIN_REALMS);

  // Generator of the krb5.conf file.
  public static final ConfigFileGenerator KRB5_CONF_GENERATOR = new KrbConfigFileGenerator(
          KRB5_CONF,
          new File(KERBEROS_CONF_DIR_PREFIX, KRB5_CONF_FILENAME).getPath(),
          new KrbSafetyValveEvaluator(ScmParams.KRB_OTHER_SAFETY_VALVE));

  // The sections of a krb5.conf file in their natural order.
  @VisibleForTesting
  public enum Sections {
    /**
     * Declared in the same order as the KRB5_CONF list. LIBDEFAULTS writes KRB_ENC_TYPES three
     * times under different key names, and writes the KDC timeout only when it isn't 0.
     */
    LIBDEFAULTS("libdefaults"),
    REALMS("realms"),
    /**
     * This name is also passed to KerberosDomainRealmEvaluationPredicate to find a domain_realm
     * section in the other safety valve. Renaming it changes both the emitted header and that
     * lookup.
     */
    DOMAIN_REALM("domain_realm");

    // Private members.
    private String sectionName;

    // Constructor
    private Sections(String sectionName) {
      this.sectionName = sectionName;
    }

    // Returns the name of the section.
    public String getSectionName() {
      return this.sectionName;
    }
  }

  /**
   * These strings are the standard krb5.conf relation names of a realm entry, so their spelling
   * must stay exact.
   */
  public enum KerberosRealm {
    // Kerberos Key Distribution Center.
    KDC("kdc"),

    // Kerberos admin server.
    ADMIN_SERVER("admin_server"),

    // Kerberos default domain.
    DEFAULT_DOMAIN("default_domain");

    // Name of the property.
    private String propertyName;

    // Constructor
    private KerberosRealm(String name) {
      this.propertyName = name;
    }

    // Returns the name of the property.
    public String getPropertyName() {
      return this.propertyName;
    }
  }
}
