package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link ClusterClientConfigHandler}
 */
public class ClusterClientConfigHandlerImpl implements ClusterClientConfigHandler {

  // MIME type of the client configuration archive.
  private static final String ZIP_MIMETYPE = "application/zip";
  // File name of the client configuration archive.
  static final String ZIP_NAME = "cluster-clientconfig.zip";
  protected ServiceDataProvider sdp;

  public ClusterClientConfigHandlerImpl(ServiceDataProvider sdp) {
    this.sdp = sdp;
  }

  @Override
  public boolean isDownloadable(CmfEntityManager em, DbCluster cluster) {
    // Downloading uses the same flag that gates creation, so a cluster can be downloaded only when
    // SCM manages krb5.conf.
    return isCreateClientConfigAvailable(em, cluster);
  }

  @Override
  public final DbClientConfig createClientConfig(DbCluster cluster)
          throws ConfigGenException {
    Preconditions.checkNotNull(cluster);

    // createClientConfig is final, but buildClientConfig can be overridden, so subclasses change
    // the archive contents and not its name, MIME type or metadata.
    byte[] configData = buildClientConfig(cluster);

    DbClientConfig cc
            = new DbClientConfig(ZIP_NAME, ZIP_MIMETYPE, configData);
    // Set the cluster.
    cc.setCluster(cluster);
    // Set the metadata.
    Map<String, String> metadata = Maps.newHashMap();
    // This is the same prefix KRB5_CONF_GENERATOR uses as the directory of krb5.conf inside the
    // archive.
    metadata.put("directory_name", ClusterConfigFileDefinitions.KERBEROS_CONF_DIR_PREFIX);

    // Destination path where the files in the zip should be unpacked.
    metadata.put("dest_path", "/etc");
    cc.setMetadata(metadata);

    return cc;
  }

  @Override
  public byte[] buildClientConfig(DbCluster cluster)
          throws ConfigGenException {
    return HandlerUtil.emitConfigFiles(HandlerUtil.generateConfigFiles(ConfigEvaluationContext.of(sdp, cluster, null)), true);
  }

  /**
   * Returns true if {@link ScmParams#KRB_MANAGE_KRB5_CONF} is true in the
   * SCM configuration. Note that this function can't throw
   * {@link ConfigGenException}.
   */
  @Override
  public boolean isCreateClientConfigAvailable(CmfEntityManager em, DbCluster cluster) {
    try {
      return ScmParams.KRB_MANAGE_KRB5_CONF.extractFromStringMapNoVersion(
      em.getScmConfigProvider().getConfigContainerConfigsMap());
    } catch (ParamParseException e) {
      // An unparsable setting counts as disabled rather than failing, which is why this method
      // declares no exception.
      return false;
    }
  }

  @Override
  public Set<ConfigFileGenerator> getConfigFileGenerators() {
    // krb5.conf is the only generated file. Adding a generator here adds a file to the client
    // configuration.
    return ImmutableSet.of(ClusterConfigFileDefinitions.KRB5_CONF_GENERATOR);
  }
}
