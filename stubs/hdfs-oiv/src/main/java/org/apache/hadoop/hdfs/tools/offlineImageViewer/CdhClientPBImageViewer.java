/*
 * Stand-in (stubs/): an offline viewer of protobuf fsimage files that hands each live inode to an
 * OfflineImageVisitor as a FileStatus. Only the vendor's Hadoop build had it; no served Hadoop
 * release does. It reads the image with Hadoop's own fsimage classes (FSImageUtil, FsImageProto);
 * the string table, whose form differs between Hadoop releases, is read through the client
 * library's StringTableExtractor. Inodes that only snapshots still hold are not under the root
 * and are not visited.
 */
package org.apache.hadoop.hdfs.tools.offlineImageViewer;

import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageViewer;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;
import com.wellerix.cmf.common.FsPermissionImpl;
import com.wellerix.cmf.common.PathImpl;
import com.wellerix.cmf.common.StringTableExtractor;
import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.server.namenode.FSImageUtil;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.FileSummary;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeDirectorySection;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeReferenceSection;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeSection;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.NameSystemSection;
import org.apache.hadoop.hdfs.server.namenode.INodeId;
import org.apache.hadoop.hdfs.protocol.proto.HdfsProtos.BlockProto;
import org.apache.hadoop.util.LimitInputStream;

public class CdhClientPBImageViewer implements OfflineImageViewer {
  private final Configuration conf;
  private final String inputFile;
  private final OfflineImageVisitor visitor;
  private final StringTableExtractor extractor;

  public CdhClientPBImageViewer(Configuration conf, String inputFile,
      OfflineImageVisitor visitor, StringTableExtractor extractor) {
    this.conf = conf;
    this.inputFile = inputFile;
    this.visitor = visitor;
    this.extractor = extractor;
  }

  @Override
  public void go() throws IOException {
    boolean done = false;
    visitor.start();
    try (RandomAccessFile file = new RandomAccessFile(inputFile, "r")) {
      if (!FSImageUtil.checkFileFormat(file)) {
        throw new IOException("Unrecognized FSImage");
      }
      FileSummary summary = FSImageUtil.loadSummary(file);
      visitor.setLayoutVersion(summary.getLayoutVersion());

      Map<String, FileSummary.Section> sections = Maps.newHashMap();
      for (FileSummary.Section s : summary.getSectionsList()) {
        sections.put(s.getName(), s);
      }
      // The string table is needed to decode the inodes, so it is read first, whatever its place
      // in the file.
      try (InputStream in = open(summary, sections.get("STRING_TABLE"))) {
        if (in != null) {
          extractor.loadStringTable(in);
        }
      }
      try (InputStream in = open(summary, sections.get("NS_INFO"))) {
        if (in != null) {
          NameSystemSection ns = NameSystemSection.parseDelimitedFrom(in);
          visitor.setNamespaceId(ns.getNamespaceId());
          visitor.setLastTransactionId(ns.getTransactionId());
        }
      }
      Map<Long, INodeSection.INode> inodes = Maps.newHashMap();
      try (InputStream in = open(summary, sections.get("INODE"))) {
        if (in != null) {
          INodeSection s = INodeSection.parseDelimitedFrom(in);
          for (long i = 0; i < s.getNumInodes(); i++) {
            INodeSection.INode p = INodeSection.INode.parseDelimitedFrom(in);
            inodes.put(p.getId(), p);
          }
        }
      }
      List<Long> references = new ArrayList<Long>();
      try (InputStream in = open(summary, sections.get("INODE_REFERENCE"))) {
        if (in != null) {
          INodeReferenceSection.INodeReference ref;
          while ((ref = INodeReferenceSection.INodeReference.parseDelimitedFrom(in)) != null) {
            references.add(ref.getReferredId());
          }
        }
      }
      Map<Long, long[]> children = Maps.newHashMap();
      try (InputStream in = open(summary, sections.get("INODE_DIR"))) {
        if (in != null) {
          INodeDirectorySection.DirEntry e;
          while ((e = INodeDirectorySection.DirEntry.parseDelimitedFrom(in)) != null) {
            long[] ids = new long[e.getChildrenCount() + e.getRefChildrenCount()];
            int n = 0;
            for (long id : e.getChildrenList()) {
              ids[n++] = id;
            }
            for (int refId : e.getRefChildrenList()) {
              ids[n++] = references.get(refId);
            }
            children.put(e.getParent(), ids);
          }
        }
      }
      visitTree(inodes, children);
      done = true;
    } finally {
      visitor.finish(!done);
    }
  }

  /**
   * Visits the root and then every inode under it, parents before their children.
   */
  private void visitTree(Map<Long, INodeSection.INode> inodes, Map<Long, long[]> children)
      throws IOException {
    Deque<Map.Entry<Long, String>> pending = new ArrayDeque<Map.Entry<Long, String>>();
    pending.push(Maps.immutableEntry(INodeId.ROOT_INODE_ID, "/"));
    while (!pending.isEmpty()) {
      Map.Entry<Long, String> next = pending.pop();
      INodeSection.INode inode = inodes.get(next.getKey());
      if (inode == null) {
        continue;
      }
      String path = next.getValue();
      visitor.visit(toFileStatus(inode, path));
      long[] ids = children.get(inode.getId());
      if (ids == null) {
        continue;
      }
      String prefix = path.endsWith("/") ? path : path + "/";
      for (long id : ids) {
        INodeSection.INode child = inodes.get(id);
        if (child != null) {
          pending.push(Maps.immutableEntry(id, prefix + child.getName().toStringUtf8()));
        }
      }
    }
  }

  private FileStatus toFileStatus(INodeSection.INode inode, String path) {
    long len = 0;
    boolean isDir = false;
    int replication = 0;
    long blockSize = 0;
    long mtime = 0;
    long atime = 0;
    long permission = 0;
    INodeSection.XAttrFeatureProto xAttrs = null;
    switch (inode.getType()) {
    case FILE:
      INodeSection.INodeFile f = inode.getFile();
      for (BlockProto b : f.getBlocksList()) {
        len += b.getNumBytes();
      }
      replication = f.getReplication();
      blockSize = f.getPreferredBlockSize();
      mtime = f.getModificationTime();
      atime = f.getAccessTime();
      permission = f.getPermission();
      xAttrs = f.hasXAttrs() ? f.getXAttrs() : null;
      break;
    case DIRECTORY:
      INodeSection.INodeDirectory d = inode.getDirectory();
      isDir = true;
      mtime = d.getModificationTime();
      permission = d.getPermission();
      xAttrs = d.hasXAttrs() ? d.getXAttrs() : null;
      break;
    case SYMLINK:
      INodeSection.INodeSymlink s = inode.getSymlink();
      mtime = s.getModificationTime();
      atime = s.getAccessTime();
      permission = s.getPermission();
      break;
    default:
      break;
    }
    PermissionStatus ps = extractor.loadPermissionStatus(permission);
    Map<String, byte[]> attrs = Collections.emptyMap();
    if (xAttrs != null && visitor.fetchXAttrs()) {
      attrs = Maps.newLinkedHashMap();
      for (XAttr a : extractor.loadXAttr(xAttrs)) {
        attrs.put(a.getNameSpace().toString().toLowerCase() + "." + a.getName(), a.getValue());
      }
    }
    return new FileStatus(len, isDir, replication, blockSize, mtime, atime,
        new FsPermissionImpl(ps.getPermission()), ps.getUserName(), ps.getGroupName(),
        new PathImpl(path), attrs);
  }

  /**
   * A stream over one section, decompressed with the image's codec; null when the image has no
   * such section.
   */
  private InputStream open(FileSummary summary, FileSummary.Section section) throws IOException {
    if (section == null) {
      return null;
    }
    FileInputStream fin = new FileInputStream(inputFile);
    try {
      fin.getChannel().position(section.getOffset());
      InputStream in = new BufferedInputStream(new LimitInputStream(fin, section.getLength()));
      return FSImageUtil.wrapInputStreamForCompression(conf, summary.getCodec(), in);
    } catch (IOException | RuntimeException e) {
      fin.close();
      throw e;
    }
  }
}
