package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.security.CmfKeyStore;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.config.transform.CredentialProviderConfigTransform;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diffs old and new versions of config files.
 *
 */
public class ConfigFilesDiffer implements ProcessDiffer, ClientConfigDiffer {

  /**
   * Used for any file present in only one archive, so a missing side diffs as empty content.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ConfigFilesDiffer.class);
  private static final byte[] EMPTY_BYTE_ARRAY = new byte[] {};
  private static final DiffHelper DIFF_HELPER = new DiffHelper();

  /**
   * Files with these extensions are reported as a generic binary-change message instead of a text
   * diff.
   */
  private static final Set<String> BINARY_EXTENSIONS = ImmutableSet.of(
      "keytab", "jceks", "localjceks", "bcfks", "localbcfks");

  private static final Set<String> BINARY_FILENAMES = ImmutableSet.of(
      "http-auth-signature-secret"
  );
  @VisibleForTesting
  static final String KRB5_CONF_FULL_PATH = "krb-conf/krb5.conf";

  @Override
  public ConfigStalenessStatus isStale(DaemonRoleHandler drh, DbRole role,
      DbProcess currentProcess, DbProcess recalculatedProcess) {
    return isStale(drh, role, currentProcess.getConfigurationData(),
            recalculatedProcess.getConfigurationData());
  }

  @Override
  public List<ConfigDiff> diff(DaemonRoleHandler drh, DbRole role,
      DbProcess currentProcess, DbProcess recalculatedProcess) {
    return diff(drh, role, currentProcess.getConfigurationData(),
            recalculatedProcess.getConfigurationData(),
            drh.getNonIdempotentConfigFiles(role), null);
  }

  @Override
  public ConfigStalenessStatus isStale(DbClientConfig currentClientConfig,
          DbClientConfig regeneratedClientConfig) {
    return isStale(null, null,
            currentClientConfig.getConfigArchive(),
            regeneratedClientConfig.getConfigArchive());
  }

  @Override
  public List<ConfigDiff> diff(DbClientConfig currentClientConfig,
          DbClientConfig regeneratedClientConfig) {
    return diff(null, null,
            currentClientConfig.getConfigArchive(),
            regeneratedClientConfig.getConfigArchive(),
            ImmutableSet.<String>of(),
            null);
  }

  /**
   * Determines the staleness of new config files.
   * First checks if the config files have the same names.
   * Then checks each file's contents and orders checking by the most expensive operation last in order
   * to cut down on unnecessary checks. File contents are checked in the following order:
   *   1) CRC values - this is cheap
   *   2) Credential provider file contents (decrypted) - this is expensive
   * @param drh the {@link DaemonRoleHandler}
   * @param role the role to check
   * @param oldFiles the old zipped config files
   * @param newFiles the new zipped config files
   * @return whether the new config files are stale
   */
  public ConfigStalenessStatus isStale(DaemonRoleHandler drh, DbRole role,
                                       byte[] oldFiles, byte[] newFiles) {
    // CRCs come from the zip entries, so this first pass never decompresses any file.
    Map<String, Long> oldCRCs = ZipUtil.getZipCRCs(oldFiles);
    Map<String, Long> newCRCs = ZipUtil.getZipCRCs(newFiles);
    MapDifference<String, Long> difference = Maps.difference(oldCRCs, newCRCs);

    // If difference is non empty return STALE status by default
    if (!(difference.entriesOnlyOnLeft().isEmpty() && difference.entriesOnlyOnRight().isEmpty()) &&
        !isOnlyEmptyKeytabDifference(difference, oldFiles, newFiles)) {
      return ConfigStalenessStatus.STALE;
    }

    Set<String> nonIdempotentFiles;
    Set<String> refreshableFiles;
    // When functions below are called from client config file staleness check
    // we don't have drh and role params, only the generated config files. In
    // that case return empty set for nonIdempotentFiles.
    if (drh == null) {
      nonIdempotentFiles = ImmutableSet.of();
      refreshableFiles = ImmutableSet.of();
    } else {
      nonIdempotentFiles = drh.getNonIdempotentConfigFiles(role);
      refreshableFiles = Sets.newHashSet(drh.getRefreshableConfigFiles());
    }

    ConfigStalenessStatus stalenessStatus = ConfigStalenessStatus.FRESH;
    // Only files present in both archives with different CRCs reach this loop; a removed empty
    // keytab never does.
    for (String file : difference.entriesDiffering().keySet()) {
      // Non-idempotent files change on every regeneration, so a CRC mismatch for them says
      // nothing.
      if (nonIdempotentFiles.contains(file)) {
        // We can detect idempotency for the credential provider case below so
        // honor the passed in idempotency flag.
        continue;
      }

      // Handle credential provider files
      CredentialProviderConfigTransform cpct = new CredentialProviderConfigTransform("password");
      // The keystore is compared decrypted because re-encrypting the same entries yields different
      // bytes.
      if (file.equals(cpct.keyStoreFileName)) {
        if (!equalCredProvContent(drh, role, oldFiles, newFiles, file, cpct.keyStoreType)) {
          return ConfigStalenessStatus.STALE;
        }
      } else if (isKerberosKeytabFile(file)) {
        if (!equalKeytabContent(drh, role, oldFiles, newFiles, file)) {
          return ConfigStalenessStatus.STALE;
        }
      } else if (file.equals(KRB5_CONF_FULL_PATH)) {
        if (!equalConfFileContent(oldFiles, newFiles, file)) {
          return ConfigStalenessStatus.STALE;
        }
        LOG.info("Detected non-substantial difference in krb5.conf. Not triggering staleness.");
      } else if (refreshableFiles.contains(file)) {
        stalenessStatus = ConfigStalenessStatus.STALE_REFRESHABLE;
      } else {
        // Unknown file is different.
        return ConfigStalenessStatus.STALE;
      }
    }
    // FRESH unless some differing file was refreshable, since every other difference returned
    // early.
    return stalenessStatus;
  }

  /**
   * Determine whether two configuration files differ substantially.
   */
  @VisibleForTesting
  static boolean equalConfFileContent(byte[] oldFiles,
      byte[] newFiles, String filename) {
    try {
      byte[] bytesOldData = ZipUtil.unzipFileByName(oldFiles, filename);
      byte[] bytesNewData = ZipUtil.unzipFileByName(newFiles, filename);
      // A missing entry is logged and treated as unequal, so the caller reports STALE.
      if (bytesOldData == null) {
        throw new IOException("Entry missing from oldFiles: " + filename);
      }
      if (bytesNewData == null) {
        throw new IOException("Entry missing from newFiles: " + filename);
      }
      // Decoded with the platform default charset, which only has to match on both sides.
      String oldData = new String(bytesOldData);
      String newData = new String(bytesNewData);
      oldData = removeEmptyConfSections(oldData);
      newData = removeEmptyConfSections(newData);
      return oldData.equals(newData);
    } catch (IOException e) {
      LOG.warn("error in equalConfFileContent", e);
      return false;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Remove empty sections from a kerberos configuration.
   */
  @VisibleForTesting
  static String removeEmptyConfSections(String confFile) {
    // Empty lines are dropped, and a section header is only kept if at
    // least one entry line follows it before the next header or the end
    // of the file. Empty sections (e.g. a trailing header, or two headers
    // in a row) therefore don't cause differences.
    StringBuilder newContents = new StringBuilder(); // everything so far
    // Holds the pending header and its entry lines until we know the section is non-empty.
    StringBuilder currentSection = new StringBuilder();
    int currentLines = 0;
    // Example: "[a]\n[b]\nx=1\n" yields "[b]\nx=1\n", because [a] has no entry lines.
    for (String line : confFile.split("\n")) {
      if (!StringUtils.isEmpty(line)) {
        if (line.startsWith("[") && line.endsWith("]")) {
          // The previous section is emitted only if it had at least one entry line.
          if (currentLines > 0) {
            newContents.append(currentSection);
          }
          currentSection.setLength(0);
          currentSection.append(line).append("\n");
          currentLines = 0;
        } else {
          currentSection.append(line).append("\n");
          currentLines++;
        }
      }
    }
    // Flushes the last section, which no following header would otherwise emit.
    if (currentLines > 0) {
      newContents.append(currentSection);
    }
    return newContents.toString();
  }

  /**
   * Checks if the old and new versions of the keystore are the same. The keystore content must be
   * encrypted with the same password and have the same keystore type to be considered equal.
   * @param drh the {@link DaemonRoleHandler} of the service that owns the credential provider cfg.
   * @param role the role that owns the credential provider cfg.
   * @param oldFiles the old zipped config files
   * @param newFiles the new zipped config files
   * @param filename the jceks/bcfks file
   * @param keyStoreType the type of the keystore (e.g. jceks or bcfks).
   * @return whether the new and old versions are equal according to the rules mentioned above.
   */
  private boolean equalCredProvContent(DaemonRoleHandler drh, DbRole role,
                                       byte[] oldFiles, byte[] newFiles, String filename, String keyStoreType) {
    // Client config checks pass a null handler and role, so a keystore found there fails here.
    Preconditions.checkNotNull(drh,
            "null role handler (are you checking for keystore file in client configs?)");
    Preconditions.checkNotNull(role, "null role (are you checking for keystore file in client configs?)");
    // The same role password opens both versions, so a password change makes them unequal.
    String password = drh.getJceksPassword(role);
    try {
      byte[] oldData = ZipUtil.unzipFileByName(oldFiles, filename);
      byte[] newData = ZipUtil.unzipFileByName(newFiles, filename);
      return equalKeystore(oldData, newData, password, keyStoreType);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  private static boolean isKerberosKeytabFile(String filename) {
    return filename.endsWith(".keytab");
  }

  /**
   * True only when every added or removed file is an empty keytab; an unreadable one counts as a
   * difference.
   */
  private static boolean isOnlyEmptyKeytabDifference(MapDifference<String, Long> difference,
          byte[] oldFiles, byte[] newFiles) {
    try {
      for (String file : difference.entriesOnlyOnLeft().keySet()) {
        if (isKerberosKeytabFile(file)) {
          if (KerberosKeytabGenerator.isKeytabEmpty(
                  ZipUtil.unzipFileByName(oldFiles, file))) {
            continue;
          }
        }
        return false;
      }

      for (String file : difference.entriesOnlyOnRight().keySet()) {
        if (isKerberosKeytabFile(file)) {
          if (KerberosKeytabGenerator.isKeytabEmpty(
                  ZipUtil.unzipFileByName(newFiles, file))) {
            continue;
          }
        }
        return false;
      }
    } catch (IOException ignored) {
      return false;
    }
    return true;
  }

  private boolean equalKeytabContent(DaemonRoleHandler drh, DbRole role,
                                     byte[] oldFiles, byte[] newFiles, String filename) {
    Preconditions.checkNotNull(drh,
            "null role handler (are you checking for keystore file in client configs?)");
    Preconditions.checkNotNull(role, "null role (are you checking for keystore file in client configs?)");
    try {
      byte[] oldData = ZipUtil.unzipFileByName(oldFiles, filename);
      byte[] newData = ZipUtil.unzipFileByName(newFiles, filename);
      return KerberosKeytabGenerator.isKeytabContentEqual(oldData, newData);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Checks if the old and new versions of bcfks or jceks are the same. Old and new bcfks or jceks
   * keystore content must be encrypted using the same password and be of the same type
   * (e.g. jceks or bcfks) to be considered equal.
   * @param oldData old keystore content
   * @param newData new keystore content
   * @param password password which must be the same between old and new for keystore to be
   *                considered equal
   * @param keyStoreType the type of the keystore (e.g. jceks or bcfks).
   * @return true if the bcfks/jceks files are equal
   */
  @VisibleForTesting
  boolean equalKeystore(byte[] oldData, byte[] newData, String password, String keyStoreType) {
    // Null data on either side, or exactly one empty side, counts as unequal.
    try {
      if (oldData == null || newData == null) {
        return false;
      }

      // Two empty keystores are equal without being decrypted.
      if (oldData.length == 0 && newData.length == 0) {
        return true;
      } else if (oldData.length == 0 || newData.length == 0) {
        return false;
      }

      CmfKeyStore oldKeystore = new CmfKeyStore(password, keyStoreType, oldData);
      CmfKeyStore newKeystore = new CmfKeyStore(password, keyStoreType, newData);
      return oldKeystore.equalsDecrypted(newKeystore);
    } catch (IOException ioe) {
      return false;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Diff files. If file is non-null, only diff that file.
   */
  public List<ConfigDiff> diff(DaemonRoleHandler drh, DbRole role,
          byte[] oldArchive, byte[] newArchive,
          Set<String> exclude, String filename) {

    Map<String, byte[]> oldFiles, newFiles;
    try {
      oldFiles = ZipUtil.unzipToBytes(oldArchive);
      newFiles = ZipUtil.unzipToBytes(newArchive);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }

    List<ConfigDiff> diffs = Lists.newArrayList();

    Set<String> filesOfInterest;
    if (filename == null) {
      // All names from both archives minus the excluded ones, so added and removed files are
      // diffed against empty content.
      filesOfInterest = Sets.difference(
              Sets.union(oldFiles.keySet(), newFiles.keySet()), exclude);
    } else {
      // A single requested file bypasses the exclude set.
      filesOfInterest = Sets.newHashSet(filename);
    }
    for (String file : filesOfInterest) {
      byte[] oldFile = getFileCoercingNull(oldFiles, file);
      byte[] newFile = getFileCoercingNull(newFiles, file);

      CredentialProviderConfigTransform cpct = new CredentialProviderConfigTransform("password");
      // Keystores count as unchanged when their decrypted entries match, even if the bytes differ.
      if (file.equals(cpct.keyStoreFileName)) {
        Preconditions.checkNotNull(drh, "checking for keystore file in client configs");
        Preconditions.checkNotNull(role, "checking for keystore file in client configs");
        String password = drh.getJceksPassword(role);
        if (equalKeystore(oldFile, newFile, password, cpct.keyStoreType)) {
          continue;
        }
      } else if (Arrays.equals(oldFile, newFile)) {
        continue;
      }
      // Binary files show a fixed message, since a UTF-8 text diff of them is meaningless.
      boolean isBinaryChange =
          BINARY_FILENAMES.contains(file) || BINARY_EXTENSIONS.contains(Files.getFileExtension(file));

      String diff;
      if (isBinaryChange) {
        diff = I18n.t("message.config.diff.binaryChange");
      } else {
        diff = DIFF_HELPER.generateDiff(file,
                new String(oldFile, Charsets.UTF_8),
                new String(newFile, Charsets.UTF_8));
      }
      ConfigDiff d = ConfigDiff.of(I18n.t("label.staleness.file", file), diff);
      diffs.add(d);
    }

    return diffs;
  }

  private byte[] getFileCoercingNull(Map<String, byte[]> files, String filename) {
    byte[] file = files.get(filename);
    return file == null ? EMPTY_BYTE_ARRAY : file;
  }
}
