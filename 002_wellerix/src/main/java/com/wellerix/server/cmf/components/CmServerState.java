package com.wellerix.server.cmf.components;

import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.web.cmf.wizard.express.ExpressAddHostsWizardState;
import com.wellerix.server.web.common.CurrentUser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.springframework.stereotype.Component;

/**
 * Used to maintain the state of the current CMServer instance. This is always managed via
 * the context of the application -- any class that needs to get or set CmServerState can
 * just @Autowire it.
 */
@Component
public class CmServerState implements TrialManager.TrialEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(CmServerState.class);

    /*
     * Session attribute key for the HTTP client.
     */
    public static final String HTTP_CLIENT = "com.wellerix.server.cmf.components.HTTP_CLIENT";

    @VisibleForTesting
    static final int COUNT_DOWN_DAYS = 7;

    /**
     * Listener for trial events; the constructor registers it and seeds the count-down flag from
     * the current trial.
     */
    private final TrialManager trialMgr;

    private final SessionRepository<Session> sessionRepository;

    private boolean showTrialCountDown;

    /**
     * Keyed by the current user's name, so each user keeps their own add-hosts wizard state; a
     * synchronized hash map, safe for concurrent request threads.
     */
    private Map<String, ExpressAddHostsWizardState> userToexpressAddHostsState =
        Collections.synchronizedMap(Maps.<String, ExpressAddHostsWizardState>newHashMap());

    // Indicate whether authentication configuration failed
    private boolean authConfigurationFailed = false;

    // Indicate whether TLS configuration failed
    private boolean tlsConfigurationFailed = false;

    @Autowired
    public CmServerState(TrialManager trialMgr, SessionRepository<Session> sessionRepository) {
        this.trialMgr = trialMgr;
        // Registration comes before the isOn() check, so an event fired after construction still
        // reaches this instance.
        trialMgr.addListener(this);
        if (trialMgr.isOn()) {
            // Applies the count-down rule once at startup; without it a trial already inside the
            // window would show nothing until the next event.
            durationReduced(trialMgr.getDaysLeft());
        }
        this.sessionRepository = sessionRepository;
    }

    @Override
    public void began() {
        // noop
    }

    @Override
    public void durationReduced(int remainingDays) {
        // Latches on: with COUNT_DOWN_DAYS = 7, a value of 7 or lower sets the flag, and a later
        // higher value never clears it. Only clearTrialCountDown() or aborted() turns it off.
        if (remainingDays <= COUNT_DOWN_DAYS) {
            this.showTrialCountDown = true;
        }
    }

    @Override
    public void expired() {
        // Treat an expired trial as having zero days left.
        durationReduced(0);
    }

    @Override
    public void aborted() {
        clearTrialCountDown();
    }

    public boolean showTrialCountDown() {
        return showTrialCountDown;
    }

    public void clearTrialCountDown() {
        this.showTrialCountDown = false;
    }

    public int getTrialDaysLeft() {
        return trialMgr.getDaysLeft();
    }

    public ExpressAddHostsWizardState getExpressAddHostsState() {
        return userToexpressAddHostsState.get(CurrentUser.getUsername());
    }

    /**
     * Passing null removes the current user's entry rather than storing null, so a later get
     * returns null either way.
     */
    public void setExpressAddHostsState(ExpressAddHostsWizardState expressAddHostsState) {
        if (expressAddHostsState != null) {
            this.userToexpressAddHostsState.put(CurrentUser.getUsername(),expressAddHostsState);
        } else {
            this.userToexpressAddHostsState.remove(CurrentUser.getUsername());
        }
    }

    public boolean isAuthConfigurationFailed() {
        return authConfigurationFailed;
    }

    /**
     * One-way flag: nothing here resets it to false.
     */
    public void setAuthConfigurationFailed() {
        this.authConfigurationFailed = true;
    }

    public boolean isTLSConfigurationFailed() {
        return tlsConfigurationFailed;
    }

    /**
     * One-way flag, like the auth one.
     */
    public void setTLSConfigurationFailed() {
        this.tlsConfigurationFailed = true;
    }

    /**
     * Gets the HTTP client attribute for the given session. Returns null if the session
     * or the attribute is not found.
     */
    public String getHttpClient(String sessionId) {
        return internalGetAttribute(sessionId, HTTP_CLIENT);
    }

    /**
     * Returns the attribute specified from the session. Returns null if the session or
     * attribute are not found.
     */
    @SuppressWarnings("unchecked")
    private <T> T internalGetAttribute(String sessionId, String attribute) {
        // A missing session is logged and yields null instead of throwing.
        Session sp = sessionRepository.getSession(sessionId);
        if (sp == null) {
            LOG.info(String.format("No session found with sessionId:%s", sessionId));
            return null;
        }
        // Unchecked cast; a stored value of the wrong type only fails where the caller uses the
        // result.
        T result = (T) sp.getAttribute(attribute);
        return result;
    }

}
