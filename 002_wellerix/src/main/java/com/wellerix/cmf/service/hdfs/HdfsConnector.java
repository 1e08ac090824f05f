package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;

import java.util.List;
import java.util.Set;

public interface HdfsConnector extends ServiceConnector {

  /**
   * Key used to look up this connector type among service connectors.
   */
  public static final ServiceConnectorType<HdfsConnector> TYPE =
      ServiceConnectorType.create(HdfsConnector.class);

  /**
   * @return the NNs in this HdfsConnector
   */
  public Set<DbRole> getNameNodes();

  /**
   * @return the NNs in this HdfsConnector that belong to the given nameservice
   */
  public Set<DbRole> getNameNodes(String nameservice);

  /**
   * @return all secondary name nodes in this HDFS.
   */
  public Set<DbRole> getSecondaryNameNodes();

  /**
   * @return all secondary name nodes in this HDFS that belong to the given nameservice.
   */
  public Set<DbRole> getSecondaryNameNodes(String nameservice);

  /**
   * @return SNN for given nameservice.
   */
  public DbRole getSecondaryNameNode(String nameservice);

  /**
   * @return all journal nodes in this HDFS.
   */
  public Set<DbRole> getJournalNodes();

  /**
   * @return all ZKFCs for this HDFS
   */
  public Set<DbRole> getFailoverControllers();

  /**
   * @return ZKFCs for this HDFS, for given nameservice.
   */
  public Set<DbRole> getFailoverControllers(String nameservice);

  /**
   * @return the name node role handler
   */
  public NameNodeRoleHandler getNameNodeRoleHandler();

  /**
   * @return the secondary name node role handler
   */
  public SecondaryNameNodeRoleHandler getSecondaryNameNodeRoleHandler();

  /**
   * @return whether QJM is enabled with this HdfsConnector
   */
  public boolean isQuorumJournalEnabled();

  /**
   * @return whether auto-failover is enabled for the given nameservice
   */
  public boolean isAutoFailoverEnabled(String namesvc);

  /**
   * @return whether SNN role required or not
   */
  public boolean isFullyHA();
  
  /**
   * One entry per nameservice configured in this HDFS.
   */
  public List<NameserviceInfo> getNameserviceInfos();

  public NameserviceHandler getNameserviceHandler();

}
