package com.wellerix.csd;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Provides capability to query the contents of a CSD (jar file)
 */
public abstract class BundleData {

  /**
   * Outcome status codes for bundle data creation
   */
  public static enum BundleDataCreationResult {
    /**
     * Only CSD_CHECK_OK means success; each other value carries a message for its failure.
     */
    CSD_CHECK_OK("Success"),
    CSD_PATH_NULL("CSD bundle data directory or Jar file doesn't exist"),
    CSD_NO_JAR_EXTENSION("CSD file has no JAR extension"),
    CSD_NOT_READ_ACCESSIBLE("No read access");

    private final String detail;

    BundleDataCreationResult(String info) {
      detail = info;
    }

    public String getDetail() {
      return detail;
    }
  }

  /**
   * Directories whose files count as auxiliary data, read in this order by getAuxDataFiles.
   */
  private static final String[] AUX_DIRS = {"scripts", "aux"};

  /**
   * The implementation is free to cache values in this map in
   * {@link #initialize()}
   */
  protected Map<String, byte[]> data = Maps.newHashMap();

  /**
   * Passes over the file system (for directories) or jar file (for jar
   * files) accumulating data that can be loaded in memory. It populates {@link #data}
   * with the action result(s)
   *
   * @throws IOException in case of exception
   */
  public abstract void initialize() throws IOException;

  /**
   * Gets the data file contents converted into a string according to the specified charset
   * @param relativePath relative path to a data file
   * @param charset Charset to be used when creating the string
   * @return the string contents of a data file
   * @throws FileNotFoundException when the relativePath is unknown
   */
  public final String getDataFileAsString(String relativePath, Charset charset) throws FileNotFoundException {
    // Throws FileNotFoundException before decoding when the path is absent from the data map.
    byte[] data = getDataFile(relativePath);
    return new String(data, 0, data.length, charset);
  }

  /**
   * Gets the data file contents converted into a string according to UTF-8
   * @param relativePath relative path to a data file
   * @return the string contents of a data file
   * @throws FileNotFoundException when the relativePath is unknown
   */
  public final String getDataFileAsString(String relativePath) throws FileNotFoundException {
    return getDataFileAsString(relativePath, Charset.forName("UTF-8"));
  }

  /**
   * Gets a data file by its path
   *
   * @param relativePath the path that identifies the file. Examples could
   *                     be "descriptor/service.sdl" or
   *                     "scripts/supervisor.sh".
   * @return the file data
   * @throws FileNotFoundException when filepath is not found
   */
  public byte[] getDataFile(String relativePath) throws FileNotFoundException {
    // Only exact keys match; paths are not normalized, so "./scripts/a.sh" will not find
    // "scripts/a.sh".
    byte[] ret = data.get(relativePath);
    if (ret == null) {
      throw new FileNotFoundException(relativePath + " does not exist.");
    }
    return ret;
  }

  /**
   * Gets the name of the CSD
   *
   * @return service name
   */
  public abstract String getName();

  /**
   * Gets the source of the CSD which is usually a file path or a URL depending
   * on how it was downloaded. If bundle was installed locally, then could be
   * null.
   * @return the CSD source or null
   */
  public abstract String getSource();

  /**
   * Returns a Map of file data under a specific directory
   *
   * @param dirname the directory from which to return data files from
   * @return a Map of data files matching the directory. The returned file
   * names will have their whole relative file path names
   */
  public Map<String, byte[]> getDataFilesInsideDir(String dirname) {

    // A new mutable map; callers may change it without touching the bundle's data.
    Map<String, byte[]> ret = Maps.newHashMap();

    // This avoids substrings like "scriptsHorrible" from being matched
    // when directory is "scripts"
    String relativePathDir = dirname.endsWith("/") ? dirname : dirname + "/";

    for (Map.Entry<String, byte[]> kv : data.entrySet()) {
      // A name given as "scripts" becomes "scripts/", which matches "scripts/a.sh" but not
      // "scriptsX/a.sh".
      if (kv.getKey().startsWith(relativePathDir)) {
        ret.put(kv.getKey(), kv.getValue());
      }
    }

    return ret;
  }

  /**
   * Returns only a map of auxiliary data files
   *
   * @return a map of auxiliary data files with their respective relative paths
   */
  
  public Map<String, byte[]> getAuxDataFiles() {

    // ImmutableMap.Builder throws on a duplicate key when built, so the two auxiliary directories
    // must not share a path.
    ImmutableMap.Builder<String, byte[]> builder = ImmutableMap.builder();

    for (String dir : AUX_DIRS) {
      builder.putAll(getDataFilesInsideDir(dir));
    }
    return builder.build();
  }
}
