/*
 * Writes the post-first-run fragment: one paragraph per description, followed by a script that
 * loads a client module and gives it the cluster, KMS service and HDFS service names. The argument
 * values are copied out of ImplData once, in the constructor.
 */
package com.wellerix.server.web.cmf.wizard.service.kms;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.emit.StandardEmitter;

public class PostFirstRunStepImpl extends AbstractTemplateImpl implements PostFirstRunStep.Intf {
  private final DbService hdfsService;
  private final DbService kmsService;
  private final List<String> descs;

  protected static PostFirstRunStep.ImplData __jamon_setOptionalArguments(PostFirstRunStep.ImplData p_implData)
  {
    // There are no optional arguments, so the data passes through unchanged.
    return p_implData;
  }
  public PostFirstRunStepImpl(org.jamon.TemplateManager p_templateManager, PostFirstRunStep.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    hdfsService = p_implData.getHdfsService();
    kmsService = p_implData.getKmsService();
    descs = p_implData.getDescs();
  }

  public void renderNoFlush(Writer jamonWriter) throws IOException {
    // With an empty list no paragraphs are written, but the script block is still written.
    for (String desc : descs) {
      jamonWriter.write("\n  <p>");
      // Descriptions are written with no escaping, so any markup in them reaches the page as is.
      org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf( desc ), jamonWriter);
      jamonWriter.write("</p>\n");
    }
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([\n  'cloudera/cmf/wizard/service/kms/PostFirstRunStep'\n], function(PostFirstRunStep) {\n  jQuery(function($){\n    var module = new PostFirstRunStep({\n      cluster: {\n        name: '");
    // Each name passes through Util.escapeForJS and then Jamon's JavaScript escaping before it is
    // placed inside single quotes. The cluster name comes from the KMS service's cluster.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(kmsService.getCluster().getName()) ), jamonWriter);
    jamonWriter.write("'\n      },\n      service: {\n        name: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(kmsService.getName()) ), jamonWriter);
    jamonWriter.write("'\n      },\n      hdfsService: {\n        name: '");
    // A null hdfsService throws here, after the earlier part of the output has already been
    // written.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(hdfsService.getName()) ), jamonWriter);
    jamonWriter.write("'\n      }\n    });\n  });\n});\n</script>\n");
  }

}
