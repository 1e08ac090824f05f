package com.wellerix.cmf.cdhclient.common.hdfs.tools;

import java.io.IOException;

/**
 * Receives the elements of an HDFS image as the offline image viewer walks it, outside the
 * Hadoop class loader: the client library's visitor forwards each call unchanged.
 */
public interface ImageVisitorMirror {

  void start() throws IOException;

  void finish() throws IOException;

  void finishAbnormally() throws IOException;

  void visit(ImageElement element, String value) throws IOException;

  void visit(ImageElement element, int value) throws IOException;

  void visit(ImageElement element, long value) throws IOException;

  void visitEnclosingElement(ImageElement element) throws IOException;

  void visitEnclosingElement(ImageElement element, ImageElement key, String value)
      throws IOException;

  void leaveEnclosingElement() throws IOException;
}
