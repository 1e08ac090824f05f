package com.wellerix.ipe.model.impala;

import com.wellerix.impala.thrift.TRuntimeProfileNode;

import java.util.List;

/**
 * The node of one fragment instance, named
 * "Instance &lt;guid&gt; (host=&lt;hostname&gt;:&lt;port&gt;)".
 */
public class ImpalaRuntimeProfileInstanceNode extends ImpalaRuntimeProfileNode {
  public static final String NAME_PREFIX = "Instance ";
  private static final String HOST_MARKER = "(host=";

  public ImpalaRuntimeProfileInstanceNode(TRuntimeProfileNode thriftNode,
      List<ImpalaRuntimeProfileNode> children) {
    super(thriftNode, children);
  }

  /** The id of the instance. */
  public String getInstanceGUID() {
    String name = getName();
    int start = name.startsWith(NAME_PREFIX) ? NAME_PREFIX.length() : 0;
    int end = name.indexOf(HOST_MARKER, start);
    return (end < 0 ? name.substring(start) : name.substring(start, end)).trim();
  }

  /** The name of the host that ran the instance, without the port; null if not named. */
  public String getHostname() {
    String name = getName();
    int start = name.indexOf(HOST_MARKER);
    if (start < 0) {
      return null;
    }
    start += HOST_MARKER.length();
    int end = name.indexOf(')', start);
    String hostAndPort = end < 0 ? name.substring(start) : name.substring(start, end);
    int colon = hostAndPort.lastIndexOf(':');
    return colon < 0 ? hostAndPort : hostAndPort.substring(0, colon);
  }
}
