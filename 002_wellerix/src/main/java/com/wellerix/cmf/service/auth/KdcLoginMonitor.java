/*
 * Times Kerberos logins against the KDC as a login monitor registered with the base class under
 * the name "KDC". initLoginCredentials reads the admin credentials and fills the shared option
 * map. In password mode it also builds a callback handler, and it moves to READY_TO_MEASURE only
 * when all of that succeeds. Each measure call builds a fresh Krb5LoginModule from that shared
 * state and hands it to the base class's measureLoginTime. finalizeMonitoring deletes a temporary
 * admin keytab when the credentials ask for it.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.security.KerberosCredentialsNotAvailableRuntimeException;
import com.wellerix.cmf.security.KerberosCredentialsReader;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.collect.Maps;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.File;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.apache.commons.io.FileUtils;

public class KdcLoginMonitor extends AbstractExternalServerLoginMonitor {
  /**
   * Filled once during initialization and reused unchanged by every measurement.
   */
  private final Map<String, String> kerberosLoginOptions = Maps.newHashMap();
  private final KerberosCredentialsReader kerberosCredentialsReader;
  /**
   * Stays null in keytab mode, where the module takes the key from the keytab instead of
   * prompting.
   */
  private CallbackHandler callbackHandler = null;
  private Map<String, String> krbCredentials;

  public KdcLoginMonitor(FeatureManager featureManager, KerberosCredentialsReader kerberosCredentialsReader) {
    super(featureManager, "KDC");
    this.kerberosCredentialsReader = kerberosCredentialsReader;
  }

  @Override
  protected void initLoginCredentials() {
    try {
      boolean isKerberosAvailable = featureManager.hasFeature(ProductState.Feature.KERBEROS);
      if (!isKerberosAvailable) {
        // Without the Kerberos feature, the monitor is told to stop rather than retry.
        initState = InitializationState.STOP_RUNNING;
        THROTTLED_LOGGER.info("Kerberos feature is not available.");
        return;
      }
      krbCredentials = kerberosCredentialsReader.readAdminCredentials();
      String kerberosKeytabLocation = krbCredentials.get("CMF_KEYTAB_FILE");
      String kerberosPrincipal = krbCredentials.get("CMF_PRINCIPAL");
      String kerberosPassword = krbCredentials.get("SIMPLE_AUTH_PASSWORD_KEY");
      // Only the text "true" selects password mode. A missing value parses as false and selects
      // the keytab.
      Boolean useKeytab = !Boolean.parseBoolean(krbCredentials.get("USE_SIMPLE_AUTH"));
      kerberosLoginOptions.put("refreshKrb5Config", TRUE);
      // With the ticket cache and stored key off, each measured login fetches new credentials from
      // the KDC instead of reusing cached ones.
      kerberosLoginOptions.put("useTicketCache", FALSE);
      kerberosLoginOptions.put("renewTGT", FALSE);
      // Prompting is disabled only in keytab mode. In password mode the module prompts through the
      // callback handler below, which answers with the principal and password.
      kerberosLoginOptions.put("doNotPrompt", useKeytab.toString());
      kerberosLoginOptions.put("storeKey", FALSE);
      kerberosLoginOptions.put("isInitiator", TRUE);
      kerberosLoginOptions.put("useKeyTab", useKeytab.toString());
      kerberosLoginOptions.put("principal", kerberosPrincipal);
      if (useKeytab) {
        kerberosLoginOptions.put("keyTab", kerberosKeytabLocation);
      } else {
        callbackHandler = callbacks -> {
          for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
              ((NameCallback) callback).setName(kerberosPrincipal);
            }
            if (callback instanceof PasswordCallback) {
              char[] pw = kerberosPassword.toCharArray();
              ((PasswordCallback) callback).setPassword(pw);
            }
          }
        };
      }
      initState = InitializationState.READY_TO_MEASURE;
    } catch (KerberosCredentialsNotAvailableRuntimeException e) {
      THROTTLED_LOGGER.info("KDC Login Monitor is not initialized, missing kerberos credentials.");
    } catch (Exception e) {
      THROTTLED_LOGGER.info("KDC Login Monitor initialization failed:", e);
    }
  }

  @Override
  protected void measure() {
    // A new module per measurement keeps one login's subject and state out of the next.
    Krb5LoginModule kerberosLoginModule = new Krb5LoginModule();
    kerberosLoginModule.initialize(
            new Subject(),
            callbackHandler,
            null,
            kerberosLoginOptions);
    measureLoginTime(kerberosLoginModule);
  }

  @Override
  protected void finalizeMonitoring() {
    try {
      // Deletes the keytab only when the credentials flag it with the base class's TRUE value.
      // deleteQuietly does not throw if the file is absent.
      if (krbCredentials != null && TRUE.equals(krbCredentials.get("DELETE_ADMIN_KEYTAB_AT_END"))) {
        File f = new File(krbCredentials.get("CMF_KEYTAB_FILE"));
        FileUtils.deleteQuietly(f);
        LOGGER.debug("Temporary keytab file removed successfully.");
      }
    } catch (Exception e) {
      LOGGER.error("Error during deleting temporary keytab file:", e);
    }
  }

}
