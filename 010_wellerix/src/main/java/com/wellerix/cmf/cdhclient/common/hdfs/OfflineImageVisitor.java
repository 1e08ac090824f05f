package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

/**
 * Visitor over the contents of an fsimage.
 */
public interface OfflineImageVisitor {

  /**
   * Begin visiting the fsimage structure. Can be used to do global
   * initialization.
   *
   * @throws IOException on error
   */
  void start() throws IOException;

  /**
   * Set the layout version of the input FSImage.
   *
   * @param version the layout version of the fsimage
   */
  void setLayoutVersion(int version);

  /**
   * Visit the given file status and process it.
   *
   * @param fileStatus {@link FileStatus}
   */
  void visit(FileStatus fileStatus) throws IOException;

  /**
   * Set the transactionId of the in-memory fsimage.
   *
   * @param transactionId
   */
  void setLastTransactionId(long transactionId) throws IOException;

  /**
   * Set the namespace id of the input FSImage.
   *
   * @param namespaceId the namespace id of the fsimage
   */
  void setNamespaceId(int namespaceId);

  /**
   * Checks whether the xattrs for the file should be fetched.
   */
  boolean fetchXAttrs();

  /**
   * Finish visiting the fsimage structure. Can be used to do global cleanup.
   */
  void finish(boolean reset);

}
