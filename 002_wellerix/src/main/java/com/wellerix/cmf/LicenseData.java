package com.wellerix.cmf;

import com.wellerix.cmf.license.License;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The licence state of this server, as reported by the one registered
 * {@link LicenseDataProvider} (the licence loader). Without a provider the server is
 * unlicensed.
 */
public final class LicenseData {
  private static final Logger LOG = LoggerFactory.getLogger(LicenseData.class);

  /** The states of the licence. */
  public enum State {
    /** A valid licence is installed and in effect. */
    LICENSED,
    /** No licence is installed, or the installed one is not in effect yet. */
    UNLICENSED,
    /** The trial is running. */
    TRIAL,
    /** The installed licence has expired. */
    EXPIRED,
    /** The installed licence has been deactivated. */
    DISABLED,
    /** The licence's signature does not verify. */
    INVALID_SIGNATURE,
    /** The licence is of a version this server does not read. */
    INVALID_VERSION,
    /** The licence could not be read. */
    ERROR_LICENSE,
    /** The stored licence data could not be read. */
    ERROR_DATA
  }

  /** Supplies the installed licence and its state. */
  public interface LicenseDataProvider {
    License getLicense();

    State getState();

    /** Whether the licence was read from a file named at start-up (then it can't be replaced). */
    boolean isFromFile();
  }

  private static LicenseDataProvider provider;
  private static String providerOwner;
  /** The licence in effect when the provider was registered, i.e. since the start. */
  private static License startupLicense;
  private static int c6FreeNodeLimit = Integer.MAX_VALUE;

  private LicenseData() {
  }

  /**
   * Registers the provider.
   *
   * @param owner who registers it, for messages
   * @throws IllegalStateException if a provider is registered already
   */
  public static synchronized void setLicenseDataProvider(LicenseDataProvider p, String owner) {
    Preconditions.checkNotNull(p);
    Preconditions.checkState(provider == null,
        "License data provider already set by %s", providerOwner);
    provider = p;
    providerOwner = owner;
    startupLicense = p.getLicense();
    LOG.debug("License data provider set by {}", owner);
  }

  /** Registers the provider, naming its class as the owner. */
  public static void setLicenseDataProvider(LicenseDataProvider p) {
    setLicenseDataProvider(p, p.getClass().getName());
  }

  public static synchronized void clearLicenseDataProvider() {
    provider = null;
    providerOwner = null;
    startupLicense = null;
  }

  public static synchronized LicenseDataProvider getLicenseDataProvider() {
    return provider;
  }

  /** The installed licence, or null if there is none. */
  public static synchronized License getLicense() {
    return provider == null ? null : provider.getLicense();
  }

  public static synchronized State getState() {
    if (provider == null) {
      return State.UNLICENSED;
    }
    State s = provider.getState();
    return s == null ? State.UNLICENSED : s;
  }

  /** Whether the state lets licensed features be used: a licence or the trial is in effect. */
  public static boolean isLicensed(State state) {
    return state == State.LICENSED || state == State.TRIAL;
  }

  public static boolean isLicensed() {
    return isLicensed(getState());
  }

  /**
   * Whether the installed licence can no longer be used and must be replaced: it has expired,
   * been deactivated or could not be verified or read.
   */
  public static boolean needToUpdateLicense() {
    switch (getState()) {
    case EXPIRED:
    case DISABLED:
    case INVALID_SIGNATURE:
    case INVALID_VERSION:
    case ERROR_LICENSE:
    case ERROR_DATA:
      return true;
    default:
      return false;
    }
  }

  /** Whether a licence can be uploaded; not when it was read from a file named at start-up. */
  public static synchronized boolean isLicenseUpdatable() {
    return provider == null || !provider.isFromFile();
  }

  /**
   * Whether a licence other than the one in effect at start-up has been installed; it takes
   * full effect after a restart.
   */
  public static synchronized boolean isNewLicensePending() {
    if (provider == null) {
      return false;
    }
    License current = provider.getLicense();
    if (current == null || !isLicensed(provider.getState())) {
      return false;
    }
    return startupLicense == null
        || !Objects.equal(current.getUUID(), startupLicense.getUUID());
  }

  /** Most hosts that CDH 6 and later clusters may have without a licence. */
  public static synchronized void setC6FreeNodeLimit(int limit) {
    c6FreeNodeLimit = limit;
  }

  /** Most hosts that CDH 6 and later clusters may have in the current licence state. */
  public static synchronized int getC6NodeLimit() {
    return getState() == State.LICENSED ? Integer.MAX_VALUE : c6FreeNodeLimit;
  }
}
