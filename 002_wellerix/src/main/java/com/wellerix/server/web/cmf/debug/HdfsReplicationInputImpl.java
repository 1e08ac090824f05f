/*
 * Fills the content area of the debug page with a static form posting to "add". Its text fields
 * cover the source peer, cluster, HDFS service and path, the destination service and path, a
 * MapReduce service and an interval in minutes. There are no page-specific arguments, so setting
 * optional arguments only delegates to DebugBaseImpl.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class HdfsReplicationInputImpl
  extends DebugBaseImpl
  implements HdfsReplicationInput.Intf
{
  protected static HdfsReplicationInput.ImplData __jamon_setOptionalArguments(HdfsReplicationInput.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    
    return p_implData;
  }
  
  public HdfsReplicationInputImpl(TemplateManager p_manager, HdfsReplicationInput.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
  }
  
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // The input names are the request parameter names the "add" handler receives. The relative
    // action resolves against this page's URL.
    jamonWriter.write("<form action=\"add\" method=\"post\">\n  Source CM peer: <input type=\"text\" name=\"sourcePeer\"/><br/>\n  Source cluster: <input type=\"text\" name=\"sourceCluster\"/><br/>\n  Source hdfs service: <input type=\"text\" name=\"sourceService\"/><br/>\n  Source path: <input type=\"text\" name=\"sourcePath\"/><br/>\n  Destination hdfs service: <input type=\"text\" name=\"destinationService\"/><br/>\n  Destination path: <input type=\"text\" name=\"destinationPath\"/><br/>\n  Mapreduce service: <input type=\"text\" name=\"mapreduceService\"/><br/>\n  Interval in minutes: <input type=\"text\" name=\"intervalInMinutes\"/><br/>\n  <input type=\"submit\" value=\"Add\"/>\n</form>\n");
  }
}
