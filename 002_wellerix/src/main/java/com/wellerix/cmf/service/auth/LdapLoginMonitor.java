/*
 * Checks that the configured LDAP servers can be logged into, by building a JDK LdapLoginModule
 * from the stored SCM settings and handing it to the inherited monitoring flow.
 * initLoginCredentials opens a short read-only database session and decides whether monitoring
 * applies at all. It picks the bind credentials, filters the server URLs and initializes the
 * module. Each early exit sets initState to STOP_RUNNING, and success sets READY_TO_MEASURE.
 * measure then passes the prepared module to measureLoginTime, so it depends on a successful
 * initialization having run first.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmConfigValueProvider;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.sun.security.auth.module.LdapLoginModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.apache.commons.lang.StringUtils;

/** LDAP monitoring */
public class LdapLoginMonitor extends AbstractExternalServerLoginMonitor {
    /**
     * Maximum time to wait when trying to connect to the LDAP server.
     */
    private static final String LDAP_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";

    /**
     * Maximum time to wait for the response.
     */
    private static final String LDAP_READ_TIMEOUT = "com.sun.jndi.ldap.read.timeout";

    /** 30 sec in millis. Specifies LDAP connect timeout value to prevent endless wait on msg. */
    private static final String LDAP_CONNECT_TIMEOUT_VALUE = "30000";

    /** Read timeout of LDAP. */
    private static final String LDAP_READ_TIMEOUT_VALUE = "30000";

    /** Secure LDAP protocol. */
    private static final String LDAP_SECURE_PROTOCOL = "ldaps://";

    /**
     * Supplies a new entity manager for each initialization; initLoginCredentials owns it and
     * closes it in its finally block.
     */
    private final CmfEntityManagerHelper cmfEntityManagerHelper;

    private final ScmConfigValueProvider scmConfigValueProvider;

    /**
     * Set only by initLoginCredentials once the configuration passes every check. It stays null
     * when initialization stops early or fails before construction, and measure hands whatever is
     * stored here to the base class.
     */
    private LdapLoginModule ldapLoginModule;

    public LdapLoginMonitor(
            FeatureManager featureManager,
            ScmConfigValueProvider scmConfigValueProvider,
            CmfEntityManagerHelper cmfEntityManagerHelper) {
        super(featureManager, "LDAP");
        this.scmConfigValueProvider = scmConfigValueProvider;
        this.cmfEntityManagerHelper = cmfEntityManagerHelper;
    }

    @Override
    protected void initLoginCredentials() {
        // Starts as null so the finally block can tell whether the entity manager was ever
        // obtained before closing it.
        CmfEntityManager cmfEntityManager = null;
        try {
            cmfEntityManager = cmfEntityManagerHelper.getCmfEntityManager();
            cmfEntityManager.beginForRollbackAndReadonly();
            DbConfigContainerConfigProvider provider = cmfEntityManager.getScmConfigProvider();

            boolean isLdapAvailable = featureManager.hasFeature(ProductState.Feature.LDAP);
            ScmParams.AuthBackendOrder authOrder =
                    scmConfigValueProvider.getScmConfigValue(ScmParams.AUTH_BACKEND_ORDER, provider);

            // Monitoring is turned off when authentication uses the database only or when the
            // feature manager lacks the LDAP feature. In either case no further settings are read.
            if (authOrder == ScmParams.AuthBackendOrder.DB_ONLY || !isLdapAvailable) {
                THROTTLED_LOGGER.info("LDAP is not in use, there is no monitoring for it.");
                initState = InitializationState.STOP_RUNNING;
                return;
            }

            String ldapServerUrlInput = scmConfigValueProvider.getScmConfigValue(ScmParams.LDAP_URL, provider);
            List<String> ldapServerUrls = splitLdapServerUrl(ldapServerUrlInput);
            String bindUserDistinguishedName =
                    scmConfigValueProvider.getScmConfigValue(ScmParams.LDAP_BIND_DN, provider);
            String bindPassword = scmConfigValueProvider.getScmConfigValue(ScmParams.LDAP_BIND_PW, provider);

            String bindUserDnMonitoring =
                    scmConfigValueProvider.getScmConfigValue(ScmParams.LDAP_BIND_DN_MONITORING, provider);
            String bindPasswordMonitoring =
                    scmConfigValueProvider.getScmConfigValue(ScmParams.LDAP_BIND_PW_MONITORING, provider);
            boolean monBindDnMissing = StringUtils.isEmpty(bindUserDnMonitoring);
            boolean monBindPasswordMissing = StringUtils.isEmpty(bindPasswordMonitoring);

            // A monitoring password without a monitoring DN is rejected. The opposite case is
            // allowed: a monitoring DN with a blank monitoring password falls back to the main
            // bind password.
            if (monBindDnMissing && !monBindPasswordMissing) {
                THROTTLED_LOGGER.info(
                        "LDAP configuration is incomplete for monitoring. Please specify bind DN for monitoring or "
                                + "leave password for monitoring blank.");
                initState = InitializationState.STOP_RUNNING;
                return;
            }
            // Each credential falls back on its own to the main bind value. For example, with
            // monitoring DN "cn=mon" and a blank monitoring password, the module binds as "cn=mon"
            // using the main bind password. When both monitoring values are blank, the main DN and
            // password are used.
            String bindUserDnToUse;
            String bindPasswordToUse;
            if (monBindDnMissing) {
                bindUserDnToUse = bindUserDistinguishedName;
            } else {
                bindUserDnToUse = bindUserDnMonitoring;
            }
            if (monBindPasswordMissing) {
                bindPasswordToUse = bindPassword;
            } else {
                bindPasswordToUse = bindPasswordMonitoring;
            }

            // The chosen DN and password may still be empty if the main bind settings are unset.
            // An empty URL list comes from a blank LDAP URL setting.
            if (ldapServerUrls.isEmpty()
                    || StringUtils.isEmpty(bindUserDnToUse)
                    || StringUtils.isEmpty(bindPasswordToUse)) {
                THROTTLED_LOGGER.info(
                        "LDAP configuration is incomplete for monitoring. Please check LDAP URL and monitoring bind user settings.");
                initState = InitializationState.STOP_RUNNING;
                return;
            }

            // A new module is created on every initialization, so the one left by an earlier run
            // is replaced.
            ldapLoginModule = new LdapLoginModule();
            Map<String, String> options = Maps.newHashMap();

            // The filtered list is passed, so with mixed URLs only the ldaps URLs reach the module,
            // matching useSSL.
            options.put("userProvider", StringUtils.join(ldapServerUrls, " "));
            options.put("authIdentity", bindUserDnToUse);
            // splitLdapServerUrl returns either only ldaps URLs or only non-ldaps ones, so this
            // flag is true exactly when the list holds ldaps URLs.
            options.put("useSSL", String.valueOf(useSSL(ldapServerUrls)));
            options.put(LDAP_CONNECT_TIMEOUT, LDAP_CONNECT_TIMEOUT_VALUE);
            options.put(LDAP_READ_TIMEOUT, LDAP_READ_TIMEOUT_VALUE);

            // Module debug output follows this class's debug log level.
            if (LOGGER.isDebugEnabled()) {
                options.put("debug", TRUE);
            }

            // The callback handler supplies the bind credentials; no shared state is passed.
            ldapLoginModule.initialize(
                    new Subject(),
                    callbacks -> {
                        // Each name callback receives the chosen bind DN and each password
                        // callback the chosen password. Any other callback type is ignored.
                        for (Callback callback : callbacks) {
                            if (callback instanceof NameCallback) {
                                ((NameCallback) callback).setName(bindUserDnToUse);
                            }
                            if (callback instanceof PasswordCallback) {
                                // A new char array is built from the password string for every
                                // password callback.
                                char[] pw = bindPasswordToUse.toCharArray();

                                ((PasswordCallback) callback).setPassword(pw);
                            }
                        }
                    },
                    null,
                    options);

            // Reached only if initialize returned without throwing.
            initState = InitializationState.READY_TO_MEASURE;
        } catch (Exception e) {

            // On any exception the failure is logged at warn level and initState is not changed
            // here.
            THROTTLED_LOGGER.warn("LDAP Login Monitor initialization failed:", e);
        } finally {
            // Closed on every path, including the early returns above and the exception path.
            if (cmfEntityManager != null) {
                cmfEntityManager.close();
            }
        }
    }

    @Override
    protected void measure() {
        // Uses the module built by initLoginCredentials; nothing here checks whether it was set.
        measureLoginTime(ldapLoginModule);
    }

    @Override
    protected void finalizeMonitoring() {
        LOGGER.debug("LDAP monitoring ended.");
    }

    @VisibleForTesting
    List<String> splitLdapServerUrl(String ldapUrlInput) {
        // Blank or null input yields an empty list, which initLoginCredentials treats as
        // incomplete configuration.
        if (StringUtils.isBlank(ldapUrlInput)) {
            return new ArrayList<>();
        }

        List<String> ldapList = new ArrayList<>();
        List<String> ldapsList = new ArrayList<>();

        String[] tokens = StringUtils.split(ldapUrlInput, " ");
        for (String token : tokens) {
            if (StringUtils.startsWith(token.toLowerCase(), LDAP_SECURE_PROTOCOL)) {
                ldapsList.add(token);
            } else {
                ldapList.add(token);
            }
        }

        if (!ldapList.isEmpty() && !ldapsList.isEmpty()) {
            THROTTLED_LOGGER.warn(
                    "Mixed URLs are present, so only LDAPS URLs are being monitored.");
        }

        return ldapsList.isEmpty() ? ldapList : ldapsList;
    }

    @VisibleForTesting
    boolean useSSL(List<String> ldapUrls) {
        for (String ldapUrl : ldapUrls) {
            if (StringUtils.startsWith(ldapUrl.toLowerCase(), LDAP_SECURE_PROTOCOL)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates a new CmfEntityManager over the stored factory on each call, and the caller is
     * responsible for closing it.
     */
    public static class CmfEntityManagerHelper {
        private final EntityManagerFactory emf;

        public CmfEntityManagerHelper(EntityManagerFactory emf) {
            this.emf = emf;
        }

        @VisibleForTesting
        CmfEntityManager getCmfEntityManager() {
            return new CmfEntityManager(emf);
        }
    }
}
