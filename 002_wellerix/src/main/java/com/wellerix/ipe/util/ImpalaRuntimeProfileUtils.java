/*
 * Turns zlib-compressed profile bytes back into raw bytes, and rebuilds the flat node list of a
 * Thrift runtime profile as a tree of node objects. convertThriftProfileToTree walks that list
 * once with a cursor shared by every call. convertNode takes each node and then as many subtrees
 * as the node's child count says. It picks a fragment, instance or plain node type by the node's
 * name prefix.
 */
package com.wellerix.ipe.util;

import com.wellerix.impala.thrift.TRuntimeProfileNode;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileFragmentNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileInstanceNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.InflaterInputStream;

/**
 * Turns the Thrift form of an Impala runtime profile into an {@link ImpalaRuntimeProfileTree},
 * and unpacks profiles, which Impala and the monitoring store zlib-compressed.
 */
public class ImpalaRuntimeProfileUtils {

  private ImpalaRuntimeProfileUtils() {
  }

  /** Inflates a zlib-compressed profile. */
  public static byte[] decompressProfile(byte[] compressed) throws IOException {
    Preconditions.checkNotNull(compressed);
    try (InflaterInputStream in =
        new InflaterInputStream(new ByteArrayInputStream(compressed))) {
      // Reads the inflated stream to its end. The try-with-resources closes the inflater and its
      // source even when the bytes are not valid zlib data and an IOException escapes.
      return ByteStreams.toByteArray(in);
    }
  }

  /**
   * Builds the tree from the nodes of the Thrift profile, which stand in pre-order, each followed
   * by the subtrees of its children.
   */
  public static ImpalaRuntimeProfileTree convertThriftProfileToTree(
      TRuntimeProfileTree thriftProfile) {
    Preconditions.checkNotNull(thriftProfile);
    List<TRuntimeProfileNode> nodes = thriftProfile.getNodes();
    Preconditions.checkArgument(!nodes.isEmpty(), "The runtime profile has no nodes");
    // A one-element array serves as a cursor shared by all recursive calls, so each call sees how
    // many nodes the earlier subtrees consumed.
    int[] next = {0};
    // Only the first node and its descendants are read; any nodes left after the root's subtree
    // ends are not looked at.
    ImpalaRuntimeProfileNode root = convertNode(nodes, next);
    return new ImpalaRuntimeProfileTree(root);
  }

  private static ImpalaRuntimeProfileNode convertNode(List<TRuntimeProfileNode> nodes,
      int[] next) {
    // Fails when a child count claims more nodes than the list holds. With nodes [A with 2
    // children, B with 0], A takes index 0 and B takes index 1, so the second child of A finds the
    // cursor at 2 and fails.
    Preconditions.checkArgument(next[0] < nodes.size(),
        "The runtime profile ends before all children are listed");
    TRuntimeProfileNode thriftNode = nodes.get(next[0]++);
    List<ImpalaRuntimeProfileNode> children = Lists.newArrayList();
    // Children are built before the node itself, so the cursor moves past each whole subtree. With
    // nodes [A(2), B(0), C(1), D(0)], A gets children B and C, and C gets D.
    for (int i = 0; i < thriftNode.getNumChildren(); i++) {
      children.add(convertNode(nodes, next));
    }
    // A null name counts as empty, which matches neither prefix and yields a plain node.
    String name = Strings.nullToEmpty(thriftNode.getName());
    if (name.startsWith(ImpalaRuntimeProfileFragmentNode.NAME_PREFIX)) {
      return new ImpalaRuntimeProfileFragmentNode(thriftNode, children);
    } else if (name.startsWith(ImpalaRuntimeProfileInstanceNode.NAME_PREFIX)) {
      return new ImpalaRuntimeProfileInstanceNode(thriftNode, children);
    }
    return new ImpalaRuntimeProfileNode(thriftNode, children);
  }
}
