/*
 * Checks that HadoopConfiguration loads Hadoop-style XML properties into a MapConfiguration from
 * three kinds of input: a single XML string, a zip archive of files, and the output of its own
 * save method read back in. Each test builds its input in memory.
 */
package com.wellerix.cmf.cdhclient;

import com.google.common.base.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.configuration.MapConfiguration;
import org.junit.Assert;
import org.junit.Test;

public class TestHadoopConfiguration {

  @Test
  public void testConfigString() {
    String confStr =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<configuration><property><name>foo</name><value>bar</value></property>" +
        "<property><name>foos</name><value>bar1,bar2</value></property>" +
        "</configuration>";
    // The String constructor parses the XML text directly, and the comma-joined foos value is
    // expected back as two array elements.
    MapConfiguration conf = new HadoopConfiguration(confStr);
    Assert.assertEquals("bar", conf.getString("foo"));
    Assert.assertArrayEquals(new String[] {"bar1", "bar2"}, conf.getStringArray("foos"));
  }

  @Test
  public void testClientConfig() throws IOException {
    String file1 =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<configuration><property><name>foo</name><value>bar</value></property></configuration>";
    String file2 =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<configuration><property><name>foos</name><value>bar1,bar2</value></property></configuration>";
    String file3 =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<configuration><property><name>bar</name><value>baz</value></property></configuration>";
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(data);
    write(zip, "file1.xml", file1);
    write(zip, "file2.xml", file2);
    // This entry holds valid XML but its name ends in .txt, and its bar property is expected to
    // stay unloaded.
    write(zip, "file3.txt", file3);
    zip.close();

    // The whole zip is passed as bytes, and the properties from both .xml entries are expected in
    // one configuration.
    MapConfiguration conf = new HadoopConfiguration(data.toByteArray());
    Assert.assertEquals("bar", conf.getString("foo"));
    Assert.assertArrayEquals(new String[] {"bar1", "bar2"}, conf.getStringArray("foos"));
    Assert.assertNull(conf.getString("bar"));
  }

  @Test
  public void testSave() throws UnsupportedEncodingException {
    String confStr =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<configuration><property><name>foo</name><value>bar</value></property>" +
        "<property><name>foos</name><value>bar1,bar2</value></property>" +
        "</configuration>";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new HadoopConfiguration(confStr).save(out);
    // save writes into the byte stream, which is decoded as UTF-8 and parsed again, so both keys
    // must survive a write and a re-read.
    HadoopConfiguration conf = new HadoopConfiguration(out.toString(Charsets.UTF_8.name()));
    Assert.assertEquals("bar", conf.getString("foo"));
    Assert.assertArrayEquals(new String[] {"bar1", "bar2"}, conf.getStringArray("foos"));
  }

  private void write(ZipOutputStream out, String filename, String content) throws IOException {
    ZipEntry entry = new ZipEntry(filename);
    // No closeEntry call comes before the next file, because putNextEntry closes the current entry
    // and close finishes the last one.
    out.putNextEntry(entry);
    byte[] data = content.getBytes("UTF-8");
    out.write(data, 0, data.length);
  }
}
