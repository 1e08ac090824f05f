package com.wellerix.cmf.cdh3client.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageViewer;
import com.wellerix.cmf.cdhclient.common.hdfs.tools.ImageVisitorMirror;

import java.io.IOException;

import org.apache.hadoop.hdfs.tools.offlineImageViewer.ImageVisitorImpl;

/**
 * Wraps Hadoop's offline image viewer, bridging the common visitor interface through an adapter.
 */
public class OfflineImageViewerImpl implements OfflineImageViewer {
  private final org.apache.hadoop.hdfs.tools.offlineImageViewer.OfflineImageViewer oiv;

  /**
   * Create a tool to dump the contents of an hdfs image file.
   *
   * @param inputFile
   *          The name of the FSImage file to use as input. Must not be null.
   * @param visitor
   *          The visitor that the options will call upon during processing
   * @param skipBlocks
   *          Indicates whether or not to skip block details
   */
  public OfflineImageViewerImpl(String inputFile,
      ImageVisitorMirror visitor,
      boolean skipBlocks) {
    // The mirror visitor is adapted to Hadoop's visitor type; callbacks during go reach the given
    // visitor.
    ImageVisitorImpl visitorImpl = new ImageVisitorImpl(visitor);
    oiv = new org.apache.hadoop.hdfs.tools.offlineImageViewer.OfflineImageViewer(inputFile,
        visitorImpl, skipBlocks);
  }

  @Override
  public void go() throws IOException {
    // Reads and processes the whole image in one call; I/O errors propagate to the caller.
    oiv.go();
  }
}
