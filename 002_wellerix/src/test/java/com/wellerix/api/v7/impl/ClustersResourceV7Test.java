/*
 * Runs the shared clusters tests against the v7 API by overriding getProxy, and adds a client
 * config download test. That test expects a bad request while krb5.conf management is off. Once
 * management is on, it expects a zip holding only a krb5.conf entry.
 */
package com.wellerix.api.v7.impl;

import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.ClustersResourceBaseTest;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v7.ClustersResourceV7;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.activation.DataSource;
import javax.ws.rs.BadRequestException;

import org.junit.Assert;
import org.junit.Test;

public class ClustersResourceV7Test extends ClustersResourceBaseTest {

  /**
   * Every inherited test in the base class goes through this proxy, so it now targets v7.
   */
  @Override
  protected ClustersResourceV7 getProxy() {
    return getRootProxy().getRootV7().getClustersResource();
  }

  /**
   * Tests that the client config download properly returns the expected files
   * based on the configuration set on CM.
   */
  @Test
  public void testDownloadClientConfig() throws IOException {
    // The cluster is created through the v1 root, using the oldest version the base test supports.
    ApiCluster cluster1 = ApiTestUtils.createCluster(getRootProxy().getRootV1(),
        "cluster1", getOldestSupportedVersion());

    // Both the download and the zip reading sit inside the try, and Assert.fail runs only if
    // neither throws BadRequestException.
    try {
      getZipFiles(getProxy().getClientConfig(cluster1.getName()));
      Assert.fail();
    } catch (BadRequestException e) {
      // expected.
    }

    ApiConfigList cmConfigs = new ApiConfigList();
    // Turns on krb5.conf management at manager level. The download then succeeds.
    cmConfigs.add(new ApiConfig(ScmParams.KRB_MANAGE_KRB5_CONF.getTemplateName(), "true"));
    getRootProxy().getRootV7().getClouderaManagerResource().updateConfig(cmConfigs);

    Map<String, String> files = getZipFiles(getProxy().
        getClientConfig(cluster1.getName()));
    // The entry path is "krb-conf/krb5.conf". The size check of 1 rules out any other file in the
    // zip.
    String krbEntryKey = String.format("%s/%s", "krb-conf", "krb5.conf");
    Assert.assertTrue(files.containsKey(krbEntryKey));
    Assert.assertTrue(files.get(krbEntryKey).contains("[realms]"));
    Assert.assertEquals(1, files.size());
  }

  /**
   * Reads every zip entry into a map from entry name to its text decoded as UTF-8.
   * ByteStreams.toByteArray stops at the end of the current entry, because ZipInputStream signals
   * end-of-stream there. An entry with a repeated name overwrites the earlier one.
   */
  private Map<String, String> getZipFiles(DataSource in)
      throws IOException {
    ZipInputStream zis = new ZipInputStream(in.getInputStream());
    ZipEntry e;
    Map<String, String> files = Maps.newHashMap();

    while ((e = zis.getNextEntry()) != null) {
      files.put(e.getName(), new String(ByteStreams.toByteArray(zis), Charsets.UTF_8));
    }
    return files;
  }
}
