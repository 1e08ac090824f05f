/*
 * Checks the local Kerberos configuration against the realm settings in the inspector input and
 * records one message per problem found. run returns at once when no realm is configured and
 * reports a missing /etc/krb5.conf. Otherwise it hands a KerberosUtil instance to runWithConfig
 * and turns any exception into a read-error message. runWithConfig compares the default realm,
 * then, when a trusted realm is given, checks for its kdc value and checks that domains map to it:
 * the listed trusted domains one by one, or, with none listed, any mapping in the domain_realm
 * stanza. gather concatenates every host's messages into the merge.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.krb5.KrbException;

/**
 * Verifies that the default and trusted realms in krb5.conf of cluster are
 * correct.
 */
public class EtcKrbConfInspection implements Inspection {

  private static final Logger LOG = LoggerFactory.getLogger(EtcKrbConfInspection.class);

  /**
   * Each key carries the argument count of its message, matching the arguments passed below, e.g.
   * three for a wrong default realm: host, expected realm and realm found.
   */
  public static enum I18nKeys implements I18nKey {
    DEFAULT_REALM_NOT_CORRECT("message.inspector.etcKrbConf.defaultRealmNotCorrect", 3),
    TRUSTED_REALM_NOT_FOUND("message.inspector.etcKrbConf.trustedRealmNotFound", 1),
    TRUSTED_DOMAIN_REALM_NOT_FOUND("message.inspector.etcKrbConf.trustedDomainRealmNotFound", 1),
    TRUSTED_DOMAIN_MAPPING_NOT_FOUND("message.inspector.etcKrbConf.trustedDomainMappingNotFound", 2),
    TRUSTED_DOMAIN_MAPPING_EXISTS("message.inspector.etcKrbConf.trustedDomainMappingExists", 3),
    FILE_NOT_FOUND("message.inspector.etcKrbConf.fileNotFound", 1),
    FILE_READ_ERROR("message.inspector.etcKrbConf.fileReadError", 2);

    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    public int getNumArgs() {
      return argc;
    }
  }

  @Override
  public void run(InspectorInput input, InspectorOutput output) {

    // A null or empty realm means the Kerberos checks do not apply, so nothing at all is reported.
    if (StringUtils.isEmpty(input.kerberosRealm)) {
      return;
    }

    File confFile = new File("/etc/krb5.conf");
    // Checking existence here gives a missing file its own message instead of the generic read
    // error.
    if (!confFile.exists()) {
      output.etcKrbConfMessages.add(MessageWithArgs.of(I18nKeys.FILE_NOT_FOUND,
          input.thisHost.hostname));
      return;
    }

    KerberosUtil kerberosUtil = null;
    // Any exception, from creating the helper or from the lookups in runWithConfig, is reported as
    // a read error carrying the exception text instead of propagating out of run.
    try {
      kerberosUtil = KerberosUtil.getInstance();
      runWithConfig(input, output, kerberosUtil);
    } catch (Exception e) {
      output.etcKrbConfMessages.add(MessageWithArgs.of(I18nKeys.FILE_READ_ERROR,
          input.thisHost.hostname, e.getMessage()));
    }
  }

  @VisibleForTesting
  void runWithConfig(InspectorInput input, InspectorOutput output,
      KerberosUtil kerberosUtil) throws KrbException, ClassNotFoundException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

    String defaultRealm = kerberosUtil.getDefaultRealm();

    // kerberosRealm is non-empty at this point, so a null default realm also counts as a mismatch.
    if (!input.kerberosRealm.equals(defaultRealm)) {
      output.etcKrbConfMessages.add(MessageWithArgs.of(I18nKeys.DEFAULT_REALM_NOT_CORRECT,
          input.thisHost.hostname, input.kerberosRealm, defaultRealm));
    }

    if (input.trustedRealm != null) {
      // A null kdc value is reported as the trusted realm not being found, but the domain checks
      // below still run.
      String kdcValue = kerberosUtil.getDefault("kdc", input.trustedRealm, "realms");
      LOG.info("Kdc value for realm {} is {}", input.trustedRealm, kdcValue);
      if (kdcValue == null) {
        output.etcKrbConfMessages.add(MessageWithArgs.of(I18nKeys.TRUSTED_REALM_NOT_FOUND,
            input.trustedRealm));
      }

      // With trusted domains listed, each one is checked on its own: an unmapped domain and a
      // domain mapped to another realm give different messages, and a domain mapped to the trusted
      // realm gives none.
      if (!CollectionUtils.isEmpty(input.trustedDomains)) {
        for (String domain : input.trustedDomains) {
          String realm = kerberosUtil.getDefault(domain, "domain_realm");
          if (realm == null) {
            output.etcKrbConfMessages.add(MessageWithArgs.of(I18nKeys.TRUSTED_DOMAIN_MAPPING_NOT_FOUND,
                domain, input.trustedRealm));
          } else if (!realm.equals(input.trustedRealm)) {
            output.etcKrbConfMessages.add(MessageWithArgs.of(I18nKeys.TRUSTED_DOMAIN_MAPPING_EXISTS,
                domain, realm, input.trustedRealm));
          }
        }
      } else {
        // No trusted domains given; check the domain_realm stanza of
        // krb5.conf to see if a mapping for the realm is there or not
        Hashtable stanzaTable = (Hashtable) kerberosUtil.getStanzaTable("domain_realm");
        LOG.info("Stanza table: {}", stanzaTable);
        Set<String> domainRealms = new HashSet<String>();
        // A stanza value may be a single realm string or a Vector of realms; both are flattened
        // into one set, and values of any other type are ignored.
        if (stanzaTable != null) {
          for (Object realms : stanzaTable.values()) {
            if (realms instanceof String) {
              domainRealms.add((String) realms);
            } else if (realms instanceof Vector) {
              domainRealms.addAll((Vector) (realms));
            }
          }
        }
        // A missing stanza and a stanza where no domain maps to the trusted realm produce the same
        // message.
        if (stanzaTable == null || !domainRealms.contains(input.trustedRealm)) {
          output.etcKrbConfMessages.add(MessageWithArgs.of(I18nKeys.TRUSTED_DOMAIN_REALM_NOT_FOUND,
                  input.trustedRealm));
        }
      }
    }
  }

  @Override
  public void gather(Collection<DbHost> hosts, Collection<InspectorOutput> outputs,
      InspectorMerge merge) {
    // Messages are appended host by host, so one problem present on several hosts appears once for
    // each of them.
    for (InspectorOutput o : outputs) {
      merge.etcKrbConfErrors.addAll(o.etcKrbConfMessages);
    }
  }
}
