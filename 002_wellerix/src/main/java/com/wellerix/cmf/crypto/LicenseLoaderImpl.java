package com.wellerix.cmf.crypto;

import com.wellerix.cmf.LicenseData.State;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.license.LicenseEventListener;
import com.wellerix.cmf.license.LicenseExpirationWatcher;
import com.wellerix.server.cmf.CommandLineOptionsConfiguration;
import com.wellerix.server.cmf.TrialManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the commercial license. By default, the implementation checks the license file and otherwise the database
 * to try to find a way to load the license. If an InputStream is manually specified, this will attempt to load that
 * as a new license instead.
 *
 */
public class LicenseLoaderImpl implements LicenseLoader {
  /**
   * Daemon threads keep the scheduled retry from blocking JVM shutdown.
   */
  private static final ThreadFactory tf = new ThreadFactoryBuilder()
      .setNameFormat("LicenseLoaderImpl-%d").setDaemon(true).build();
  private static final Logger LOG = LoggerFactory.getLogger(LicenseLoaderImpl.class);
  private ScheduledExecutorService execSvc;
  private ScheduledFuture loadLicenseTask;
  private final EntityManagerFactory emf;
  private final TrialManager trialMgr;
  private final CommandLineOptionsConfiguration ccOptions;

  public LicenseLoaderImpl(CommandLineOptionsConfiguration commandLineOptions,
                           EntityManagerFactory emf,
                           TrialManager trialMgr) {
    this(commandLineOptions, emf, trialMgr, true);
  }

  @VisibleForTesting
  LicenseLoaderImpl(CommandLineOptionsConfiguration commandLineOptions,
                           EntityManagerFactory emf,
                           TrialManager trialMgr,
                           boolean load) {
    this.emf = emf;
    this.trialMgr = trialMgr;
    this.ccOptions = commandLineOptions;
    // Single thread: at most one delayed license retry runs at a time.
    this.execSvc = Executors.newScheduledThreadPool(1, tf);
    // Trial start and expiry both re-evaluate installed licenses, so a real license wins over the
    // trial and an expired trial drops back to whatever else is installed.
    this.trialMgr.addListener(new TrialManager.TrialEventListener() {
      @Override
      public void began() {
        initFromInstalledLicenses();
      }

      @Override
      public void durationReduced(int remainingDays) {}

      @Override
      public void expired() {
        initFromInstalledLicenses();
      }

      @Override
      public void aborted() {}
    });

    this.licenseWatcher = new LicenseExpirationWatcher();
    this.licenseWatcher.addListener(new LicenseEventListener() {
      public void licenseDurationReduced(int remainingDays) {
        // Do nothing
      }

      public void licenseExpired() {
        // Do Nothing
      }

      // Only hard expiry changes the state; soft expiry and countdown events are left to other
      // listeners.
      public void licenseHardExpired() {
        synchronized (licenseLock) {
          state = State.EXPIRED;
          LOG.info("The product license is now expired");
        }
      }
    });

    // Tests pass false to avoid touching the file or database during construction.
    if (load) {
      initFromInstalledLicenses();
    }
  }

  /**
   * Field initializers run before the constructor body, so this lock exists before the listeners
   * above can use it.
   */
  private final Object licenseLock = new Object();

  private License license = null;
  private State state = State.UNLICENSED;
  private boolean fromFile = false;
  private final LicenseExpirationWatcher licenseWatcher;

  /**
   * Initializes the license from the license file if it exists, otherwise from the database. Falls back to the
   * trial license if no license could be loaded and the trial is on.
   */
  @VisibleForTesting
  public void initFromInstalledLicenses() {
    synchronized (licenseLock) {
      // Reset first so a failed read leaves the state UNLICENSED rather than keeping a stale
      // license.
      license = null;
      state = State.UNLICENSED;

      File licenseFile = ccOptions.getLicenseFile();
      // A license file, when present, takes precedence and the database is never consulted.
      if (licenseFile != null && licenseFile.exists()) {
        InputStream is = null;
        try {
          is = new BufferedInputStream(new FileInputStream(licenseFile));
          loadLicense(is);
        } catch (IOException e) {
          LOG.error("Could not read license file " + licenseFile.getAbsolutePath());
        } finally {
          IOUtils.closeQuietly(is);
        }
      } else {
        loadLicenseFromDB();
      }

      // The trial is applied only when no license loaded; any error state set by a failed read is
      // kept instead.
      if (state == State.UNLICENSED && trialMgr.isOn()) {
        license = trialMgr.getLicense();
        state = State.TRIAL;
      }
      LOG.info("The license state of the product is " + state);
    }
  }

  @VisibleForTesting
  void loadLicenseFromDB() {
    try {
      License license = LicenseLoaderHelper.readLicenseFromDB(emf);
      loadLicense(license, false);
    } catch(LicenseReadingException e) {
      LOG.error("Cannot load license from DB", e);

      // Reset the load state of the license
      synchronized (licenseLock) {
        unloadLicense();
        state = e.getErrorState();
      }
    }
  }

  /**
   * Loads a new license from the input stream. This will unload the currently installed license, even if the load of
   * a new license fails.
   */
  @Override
  public void loadLicense(InputStream in) {
    try {
      License license = LicenseLoaderHelper.readLicense(in);
      // Only real streams count as file-sourced; in-memory byte arrays are treated as not from
      // file.
      loadLicense(license, in != null && !(in instanceof ByteArrayInputStream));
    } catch(LicenseReadingException e) {
      LOG.error("Cannot load license from input stream", e);

      // Reset the load state of the license
      synchronized (licenseLock) {
        unloadLicense();
        state = e.getErrorState();
      }
    }
  }

  /**
   * Loads a license into the server. This will automatically unload any license that it may already have installed.
   */
  void loadLicense(License license, boolean fromFile) {
    // Unload runs outside the lock before the internal load, so another thread could briefly see
    // the UNLICENSED state between the two.
    unloadLicense();
    loadLicenseInternal(license, fromFile);
  }

  @VisibleForTesting
  void loadLicenseInternal(License license, boolean fromFile) {
    synchronized (licenseLock) {
      this.license = license;
      if (license != null) {
        // When license is null, state keeps whatever unloadLicense set.
        state = LicenseLoaderHelper.checkValidity(license);
      }
      this.fromFile = fromFile;

      if (license != null) {
        if (state == State.LICENSED) {
          licenseWatcher.licenseInstalled(license);
        } else if (state == State.UNLICENSED) {
          // License not yet effective: retry once its start date has been reached
          Duration duration = new Duration(DateTime.now().withTimeAtStartOfDay(), license.getStartDate());
          final long delaySecs = Math.max(0, duration.getStandardSeconds()) + 5; /* Buffer of 5 secs */
          // The retry reuses this same method, so it reschedules again if the license is still not
          // effective.
          loadLicenseTask = execSvc.schedule(() -> loadLicenseInternal(license, fromFile), delaySecs, TimeUnit.SECONDS);
        }
      }
    }
  }

  /**
   * Unloads the currently installed license so that subsequent calls to initFromInstalledLicenses get a fresh
   * copy instead. However, this method does nothing about installed InputStream resources or about trial users.
   */
  @Override
  public void unloadLicense() {
    synchronized (licenseLock) {
      license = null;
      state = State.UNLICENSED;

      if (loadLicenseTask != null) {
        // Interrupts any pending retry so it cannot install a license after an unload.
        loadLicenseTask.cancel(true);
      }
      licenseWatcher.licenseUninstalled();
    }
  }

  @Override
  public void addLicenseEventListener(LicenseEventListener listener) {
    licenseWatcher.addListener(listener);
  }

  /**
   * Read without the lock, so a caller may see license and state from different updates.
   */
  public License getLicense() {
    return license;
  }

  public State getState() {
    return state;
  }

  public boolean isFromFile() {
    return fromFile;
  }

  @VisibleForTesting
  public void checkLicenseExpiration() {
    licenseWatcher.checkLicenseEffectiveness();
  }
}
