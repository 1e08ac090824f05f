package com.wellerix.cmf.service.solr.components;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrCommandHelpers {
  private static Logger LOG = LoggerFactory.getLogger(SolrCommandHelpers.class);
  /**
   * Parse errors can repeat on every availability check, so they are logged at most once per 30
   * minutes.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30L));

  @VisibleForTesting
  static public enum I18nKeys implements I18nKey {
    /**
     * args[ {1}, {2} ]: param name, service name.
     */
    METADATA_DIRECTORY_NOT_CONFIGURED(2),

    /**
     * args[ {1}, {2} ]: param name, service name.
     */
    SOLR_SERVER_FOR_UPGRADE_NOT_CONFIGURED(2),
    ;

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // Message keys are the lower-case enum name under "message.command.service.solr.".
      return String.format("message.command.service.solr.%s", name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }

  }

  /**
   * For running Solr's "upgrade" commands, we need to pass a directory on
   * HDFS which contains metadata from the previous version of Solr. This method
   * returns this directory.
   *
   * @param svc Solr service
   * @return metadata directory, null if it can't be determined.
   */
  public static String findMetadataDirectory(DbService svc) {
    // Parse failures are logged and turned into null so callers can report a configuration message
    // instead of failing.
    try {
      return SolrParams.SOLR_UPGRADE_METADATA_DIR.extract(svc);
    } catch (ParamParseException e) {
      THROTTLED_LOG.error(String.format("Cannot parse %s param spec.",
          SolrParams.SOLR_UPGRADE_METADATA_DIR.getDisplayName()), e);
      return null;
    }
  }

  /**
   * Returns a solr server that should be used to run Solr upgrade commands.
   * @param svc Solr service.
   * @return Solr server role to use to run upgrade commands, null if one can't be found.
   */
  public static DbRole findSolrServerForUpgrade(DbService svc) {
    try {
      return SolrParams.SOLR_SERVER_FOR_UPGRADE.extract(svc);
    } catch (ParamParseException e) {
      THROTTLED_LOG.error(String.format("Cannot parse %s param spec.",
          SolrParams.SOLR_SERVER_FOR_UPGRADE.getDisplayName()), e);
      return null;
    }
  }

  /**
   * Returns the first problem found, with the metadata directory checked before the server role,
   * or null when both are set. A blank directory counts the same as a missing one.
   */
  public static MessageWithArgs checkState(DbService svc) {
    if (StringUtils.isBlank(findMetadataDirectory(svc))) {
      return MessageWithArgs.of(I18nKeys.METADATA_DIRECTORY_NOT_CONFIGURED,
          SolrParams.SOLR_UPGRADE_METADATA_DIR.getDisplayName(), svc.getDisplayName());
    }

    if (findSolrServerForUpgrade(svc) == null) {
      return MessageWithArgs.of(I18nKeys.SOLR_SERVER_FOR_UPGRADE_NOT_CONFIGURED,
          SolrParams.SOLR_SERVER_FOR_UPGRADE.getDisplayName(), svc.getDisplayName());
    }

    return null;
  }

  public static String findHdfsDataDir(DbService svc) {
    // Unlike the finders above, a parse failure here is not recoverable and is raised as an
    // unchecked exception.
    try {
      String hdfsDataDir = SolrParams.HDFS_DATA_DIR.extract(svc);
      return hdfsDataDir;
    } catch (ParamParseException e) {
      LOG.error("Error getting HDFS data dir", e);
      throw new RuntimeException(e);
    }
  }
}
