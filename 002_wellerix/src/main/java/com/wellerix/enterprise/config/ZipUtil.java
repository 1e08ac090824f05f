package com.wellerix.enterprise.config;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives in memory: configuration files travel to the agents, and
 * results come back, as zipped bytes. Maps keep the order of the entries.
 */
public class ZipUtil {

  /** A zip archive without entries. */
  public static final byte[] EMPTY_ZIP_FILE_BYTES = toZipFromBytes(
      ImmutableMap.<String, byte[]>of());

  private ZipUtil() {
  }

  /**
   * A zip archive written to memory: write entries to the stream, then take
   * the bytes.
   */
  public static class ByteBackedZipFile {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final ZipOutputStream zos = new ZipOutputStream(bytes);

    public ZipOutputStream getZipOutputStream() {
      return zos;
    }

    /** Finishes the archive and returns it; write no more entries after this. */
    public byte[] getBytes() throws IOException {
      zos.finish();
      zos.flush();
      return bytes.toByteArray();
    }
  }

  /** A zip of the files, by name, with their text in UTF-8. */
  public static byte[] toZip(Map<String, String> files) {
    Map<String, byte[]> bytes = Maps.newLinkedHashMap();
    for (Map.Entry<String, String> e : files.entrySet()) {
      bytes.put(e.getKey(), e.getValue().getBytes(Charsets.UTF_8));
    }
    return toZipFromBytes(bytes);
  }

  /** A zip of the files, by name. */
  public static byte[] toZipFromBytes(Map<String, byte[]> files) {
    try {
      ByteBackedZipFile zip = new ByteBackedZipFile();
      ZipOutputStream zos = zip.getZipOutputStream();
      for (Map.Entry<String, byte[]> e : files.entrySet()) {
        zos.putNextEntry(new ZipEntry(e.getKey()));
        zos.write(e.getValue());
        zos.closeEntry();
      }
      byte[] ret = zip.getBytes();
      zos.close();
      return ret;
    } catch (IOException e) {
      // Writing to memory does not fail but for bad entries (e.g. a name twice).
      throw new RuntimeException(e);
    }
  }

  /** A zip of one file. */
  public static byte[] toZipFromBytes(String name, byte[] data) {
    return toZipFromBytes(ImmutableMap.of(name, data));
  }

  /** The files of the zip, by name, with their content. */
  public static Map<String, byte[]> unzipToBytes(byte[] zip) throws IOException {
    Map<String, byte[]> ret = Maps.newLinkedHashMap();
    if (zip == null) {
      return ret;
    }
    try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
      readEntries(zis, ret);
    }
    return ret;
  }

  private static void readEntries(ZipInputStream zis, Map<String, byte[]> into)
      throws IOException {
    ZipEntry entry;
    while ((entry = zis.getNextEntry()) != null) {
      if (!entry.isDirectory()) {
        into.put(entry.getName(), ByteStreams.toByteArray(zis));
      }
    }
  }

  /** The files of the zip, by name, with their text read as UTF-8. */
  public static Map<String, String> unzip(byte[] zip) throws IOException {
    Map<String, String> ret = Maps.newLinkedHashMap();
    for (Map.Entry<String, byte[]> e : unzipToBytes(zip).entrySet()) {
      ret.put(e.getKey(), new String(e.getValue(), Charsets.UTF_8));
    }
    return ret;
  }

  /** Like {@link #unzip(byte[])}, for a zip file. */
  public static Map<String, String> unzip(File zipFile) {
    try {
      return unzip(Files.toByteArray(zipFile));
    } catch (IOException e) {
      throw new RuntimeException("Cannot read zip file " + zipFile, e);
    }
  }

  /**
   * The content of the file of that name; a name that starts with "/"
   * matches the end of a path. Null if the zip has no such file.
   */
  public static byte[] unzipFileByName(byte[] zip, String name) throws IOException {
    Map<String, byte[]> files = unzipToBytes(zip);
    byte[] ret = files.get(name);
    if (ret == null && name.startsWith("/")) {
      for (Map.Entry<String, byte[]> e : files.entrySet()) {
        if (e.getKey().endsWith(name)) {
          return e.getValue();
        }
      }
    }
    return ret;
  }

  /** The names of the files in the zip. */
  public static List<String> unzipListing(byte[] zip) throws IOException {
    List<String> ret = Lists.newArrayList();
    if (zip == null) {
      return ret;
    }
    try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        if (!entry.isDirectory()) {
          ret.add(entry.getName());
        }
      }
    }
    return ret;
  }

  /**
   * The CRC-32 of each file, by name, computed from the content (so archives
   * of the same files compare equal however they were written).
   */
  public static Map<String, Long> getZipCRCs(byte[] zip) {
    try {
      Map<String, Long> ret = Maps.newLinkedHashMap();
      for (Map.Entry<String, byte[]> e : unzipToBytes(zip).entrySet()) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(e.getValue());
        ret.put(e.getKey(), crc.getValue());
      }
      return ret;
    } catch (IOException e) {
      throw new RuntimeException("Cannot read zip data", e);
    }
  }

  /**
   * One zip with the files of all the given ones. When a name is in more
   * than one, the file of the later zip is kept.
   */
  public static byte[] mergeZip(List<ZipInputStream> zips) throws IOException {
    Map<String, byte[]> files = Maps.newLinkedHashMap();
    for (ZipInputStream zis : zips) {
      readEntries(zis, files);
    }
    return toZipFromBytes(files);
  }

  /** Like {@link #mergeZip}, for zips in memory. */
  public static byte[] mergeZipBuffers(List<byte[]> zips) {
    try {
      Map<String, byte[]> files = Maps.newLinkedHashMap();
      for (byte[] zip : zips) {
        files.putAll(unzipToBytes(zip));
      }
      return toZipFromBytes(files);
    } catch (IOException e) {
      throw new RuntimeException("Cannot read zip data", e);
    }
  }

  /** The zip with every file moved under the directory. */
  public static byte[] rebaseZip(byte[] zip, String directory) {
    try {
      String prefix = directory.endsWith("/") ? directory : directory + "/";
      Map<String, byte[]> files = Maps.newLinkedHashMap();
      for (Map.Entry<String, byte[]> e : unzipToBytes(zip).entrySet()) {
        files.put(prefix + e.getKey(), e.getValue());
      }
      return toZipFromBytes(files);
    } catch (IOException e) {
      throw new RuntimeException("Cannot read zip data", e);
    }
  }
}
