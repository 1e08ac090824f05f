/*
 * Adapts the offline image viewer's visitor callbacks to an ImageVisitorMirror, so a visitor
 * implemented outside this package can receive the image walk. Each lifecycle and visit call is
 * passed straight through in the order the viewer makes it. Element constants are translated to
 * the mirror's own ImageElement type by matching constant names.
 */
package org.apache.hadoop.hdfs.tools.offlineImageViewer;

import com.wellerix.cmf.cdhclient.common.hdfs.tools.ImageVisitorMirror;

import java.io.IOException;

public class ImageVisitorImpl extends ImageVisitor
{
  /**
   * Receives every forwarded call; the constructor does not check it, so a null mirror fails with
   * a NullPointerException on the first callback.
   */
  private final ImageVisitorMirror mirror;

  public ImageVisitorImpl(ImageVisitorMirror mirror) {
    this.mirror = mirror;
  }

  @Override
  public void finish() throws IOException {
    mirror.finish();
  }

  @Override
  public void finishAbnormally() throws IOException {
    mirror.finishAbnormally();
  }

  @Override
  public void leaveEnclosingElement() throws IOException {
    mirror.leaveEnclosingElement();
  }

  @Override
  public void start() throws IOException {
    mirror.start();
  }

  @Override
  public void visit(ImageElement element, String value) throws IOException {
    // Enum.valueOf matches by constant name and throws IllegalArgumentException if the mirror's
    // enum lacks that name.
    mirror.visit(com.wellerix.cmf.cdhclient.common.hdfs.tools.ImageElement.valueOf(element.name()), value);
  }

  @Override
  public void visit(ImageElement element, int value) throws IOException {
    mirror.visit(com.wellerix.cmf.cdhclient.common.hdfs.tools.ImageElement.valueOf(element.name()), value);
  }

  @Override
  public void visit(ImageElement element, long value) throws IOException {
    mirror.visit(com.wellerix.cmf.cdhclient.common.hdfs.tools.ImageElement.valueOf(element.name()), value);
  }

  @Override
  public void visitEnclosingElement(ImageElement element) throws IOException {
    mirror.visitEnclosingElement(com.wellerix.cmf.cdhclient.common.hdfs.tools.ImageElement.valueOf(element.name()));
  }

  @Override
  public void visitEnclosingElement(ImageElement element, ImageElement key, String value) throws IOException {
    // The element and the key are each converted by name, while the value string passes through
    // unchanged.
    mirror.visitEnclosingElement(com.wellerix.cmf.cdhclient.common.hdfs.tools.ImageElement.valueOf(element.name()),
        com.wellerix.cmf.cdhclient.common.hdfs.tools.ImageElement.valueOf(key.name()), value);
  }
}
