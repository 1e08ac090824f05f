package com.wellerix.parcel;

import com.wellerix.cmf.CDHResources;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class ParcelIdentity {
  public static final String SEP = "-";
  private static final Joiner SEP_JOINER = Joiner.on(SEP);
  private static final String EXTENSION_PARCEL = ".parcel";
  private static final String EXTENSION_DIFF = ".diff";
  /**
   * Regular parcels sort before diffs. Within each group the regenerated file names are compared.
   * It throws IllegalArgumentException for an invalid name.
   */
  public static final Comparator<String> FILENAMES_CMP = new Comparator<String>() {
    @Override
    public int compare(String lhs, String rhs) {
      ParcelIdentity lpid = ParcelIdentity.filename(lhs);
      ParcelIdentity rpid = ParcelIdentity.filename(rhs);
      if (lpid.isDiff() == rpid.isDiff()) {
        return lpid.getFileName().compareTo(rpid.getFileName());
      }
      return (lpid.isDiff()) ? 1 : -1;
    }
  };
  /**
   * The product is the text before the first dash and the distro is the text after the last dash.
   * Everything between them, dashes included, is the version.
   */
  private static final Pattern PARCEL_PATTERN =
    Pattern.compile("^(.*?)-(.*)-(.*?)\\.parcel$");
  private static final Pattern DIFF_PATTERN =
    Pattern.compile("^(.*?)-(.*)-(.*)-(.*?)\\.diff$");

  /**
   * A null or unparseable name, or an unknown distro suffix, gives false instead of an exception.
   */
  public static boolean isValid(String fileName) {
    if (fileName == null) {
      return false;
    }
    try {
      return filenameInternal(fileName) != null;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static ParcelIdentity filenameInternal(String fileName)
      throws IllegalArgumentException {
    final String product;
    final String baseVersion;
    final String version;
    final CDHResources.Distro distro;
    final boolean isParcelDiff;

    Matcher parcelMatcher = PARCEL_PATTERN.matcher(fileName);
    Matcher diffMatcher = DIFF_PATTERN.matcher(fileName);
    // The parcel pattern is tried first, so only names ending in ".parcel" reach it. The diff
    // branch handles ".diff".
    if (parcelMatcher.find()) {
      product = parcelMatcher.group(1);
      baseVersion = version = parcelMatcher.group(2);
      distro = CDHResources.Distro.valueOfSuffix(parcelMatcher.group(3));
      isParcelDiff = false;
    } else if (diffMatcher.find()) {
      // The name is split on every dash, so the versions can't be separated by the regex alone.
      // The middle tokens are halved instead.
      String[] parts = fileName.substring(0, fileName.length() - EXTENSION_DIFF.length()).split(SEP);
      product = parts[0];
      distro = CDHResources.Distro.valueOfSuffix(parts[parts.length - 1]);
      List<String> versionsList = Lists.newArrayList(parts).subList(1, parts.length - 1);
      // Both versions must have the same number of dash-separated tokens. For example,
      // "P-1-2-1-3-el6.diff" gives base "1-2" and version "1-3", while an odd count is rejected.
      if (versionsList.size() < 2 || versionsList.size() % 2 != 0) {
        return null;
      }
      baseVersion = SEP_JOINER.join(versionsList.subList(0, versionsList.size() / 2));
      version = SEP_JOINER.join(versionsList.subList(versionsList.size() / 2, versionsList.size()));
      isParcelDiff = true;
    } else {
      return null;
    }
    return new ParcelIdentity(isParcelDiff, product, version, baseVersion, distro);
  }

  /**
   * Parse a file name and returns the product-version-distro
   *
   * @param filename name of the parcel file
   * @return the product-version-distro specified by the filename
   * @throws IllegalArgumentException if the filename is not valid
   */
  public static ParcelIdentity filename(String filename) {
    ParcelIdentity ret = filenameInternal(filename);
    if (ret == null) {
      throw new IllegalArgumentException("Invalid parcel filename: " + filename);
    }

    return ret;
  }

  private final boolean isDiff;
  private final String product;
  private final String version;
  private final String baseVersion;
  private final CDHResources.Distro distro;

  /**
   * For a regular parcel, baseVersion equals version. The parcel factory and the parser both keep
   * this rule.
   */
  private ParcelIdentity(boolean isDiff, String product, String version, String baseVersion, CDHResources.Distro distro) {
    this.isDiff = isDiff;
    this.product = product;
    this.version = version;
    this.baseVersion = baseVersion;
    this.distro = distro;
  }

  /**
   * Gets whether this identity corresponds to a parcel diff.
   *
   * @return whether this identity corresponds to a parcel diff
   */
  public boolean isDiff() {
    return isDiff;
  }

  /**
   * Gets the product name
   *
   * @return the product name
   */
  public String getProduct() {
    return product;
  }

  /**
   * Gets the product version.
   *
   * @return the product version
   */
  public String getVersion() {
    return version;
  }

  /**
   * Gets the base product version. For non-diffs, this is always the same as {@link #getVersion()}. For diffs, this is
   * the starting point for the diff.
   *
   * @return the base product version
   */
  public String getBaseVersion() {
    return baseVersion;
  }

  /**
   * Gets the distribution suffix for the parcel
   *
   * @return the distribution suffix for the parcel
   */
  public CDHResources.Distro getDistro() {
    return distro;
  }

  /**
   * Gets the file name represented by this object
   *
   * @return the file name represented by this object
   */
  public String getFileName() {
    // This rebuilds the name from its parts and round-trips with filename(). A diff puts the base
    // version before the target version.
    if (isDiff) {
      return SEP_JOINER.join(product, baseVersion, version, distro.getSuffix()) + EXTENSION_DIFF;
    } else {
      return SEP_JOINER.join(product, version, distro.getSuffix()) + EXTENSION_PARCEL;
    }   
  }

  public ProductVersion getProductVersion() {
    return new ProductVersion(getProduct(), getVersion());
  }

  /**
   * Creates an identity for a regular parcel
   *
   * @param product the parcel product
   * @param version the parcel version
   * @param distro the parcel distribution
   * @return the identity of the parcel
   */
  public static ParcelIdentity parcel(String product, String version, CDHResources.Distro distro) {
    return new ParcelIdentity(false, product, version, version, distro);
  }

  /**
   * Creates an identity for a parcel diff
   *
   * @param product the parcel diff product
   * @param baseVersion the parcel diff base version (start point)
   * @param version the parcel diff version (end point)
   * @param distro the parcel diff distribution
   * @return the identity of the parcel diff
   */
  public static ParcelIdentity diff(String product, String baseVersion, String version, CDHResources.Distro distro) {
    return new ParcelIdentity(true, product, version, baseVersion, distro);
  }

  /**
   * Only the last path segment is parsed, so query strings and directories don't matter. A
   * malformed URL becomes IllegalArgumentException.
   */
  public static ParcelIdentity url(String url) {
    Preconditions.checkNotNull(url);

    String path;
    try {
      path = new URL(url).getPath();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Malformed parcel url : " + url);
    }

    String filename = FilenameUtils.getName(path);
    return filename(filename);
  }

  /**
   * This compares only product and version. The distro and diff flag are ignored.
   */
  public boolean match(String product, String version) {
    return getProduct().equals(product) && getVersion().equals(version);
  }

}
