/*
 * Writes the HTML for the HDFS status page from arguments read once out of ImplData.
 * isServiceMonitoringSupported defaults to true when the caller left it unset. The summary section
 * is emitted only when an HDFS summary is present, and its content is not written inline: a
 * placeholder table is emitted together with a script that loads the service's serviceSummary URL
 * into that container. The sub-tab area shows the nameservice tabs with STATUS selected.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsSummary;
import com.wellerix.server.web.cmf.include.NameserviceSubTabs;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.EmptyDataTable;
import com.wellerix.server.web.common.include.ProdScript;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;

import org.jamon.TemplateManager;

public class HdfsServiceStatusImpl
  extends ServiceStatusImpl
  implements HdfsServiceStatus.Intf
{
  private final DbService service;
  private final ServiceHandler serviceHandler;
  private final String key;
  private final boolean isServiceMonitoringSupported;
  private final AvroHdfsSummary hdfsSummary;
  
  /**
   * The default is applied only when the caller did not set the value, then the parent's defaults
   * run. The same object is returned so the call can sit inside the super constructor call.
   */
  protected static HdfsServiceStatus.ImplData __jamon_setOptionalArguments(HdfsServiceStatus.ImplData p_implData)
  {
    if (!p_implData.getIsServiceMonitoringSupported__IsNotDefault()) {
      p_implData.setIsServiceMonitoringSupported(true);
    }
    ServiceStatusImpl.__jamon_setOptionalArguments(p_implData);
    
    return p_implData;
  }
  
  public HdfsServiceStatusImpl(TemplateManager p_templateManager, HdfsServiceStatus.ImplData p_implData)
  {
    // The defaults must be filled before the parent constructor and the field reads below,
    // otherwise an unset isServiceMonitoringSupported would be read without its true default.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    key = p_implData.getKey();
    isServiceMonitoringSupported = p_implData.getIsServiceMonitoringSupported();
    hdfsSummary = p_implData.getHdfsSummary();
  }
  

  /**
   * A null summary suppresses the whole section. Otherwise only its presence is checked; the
   * displayed data arrives later from contentUrl.
   */
  protected void child_render_5(Writer jamonWriter)
    throws IOException
  {
    // The literal serviceSummary is appended directly to the service's prefix path with no
    // separator added.
    String contentUrl = CmfPath.to(CmfPath.Type.PREFIX, service) + "serviceSummary";
    String containerId = "serviceSummaryContainer";
    int numOfExpectedRows = 1;
    if (hdfsSummary != null)
    {
      jamonWriter.write("\n<div class=\"cui-paper\">\n<h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hdfsSummary")), jamonWriter);
      jamonWriter.write("</h2>\n<div id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(containerId), jamonWriter);
      jamonWriter.write("\">\n    ");
      List<String> columnHeaders = Collections.emptyList();
      // An empty header list with one expected row renders a placeholder, which fills the
      // container until the script loads content into it.
      EmptyDataTable emptyDataTable = new EmptyDataTable(getTemplateManager());emptyDataTable.renderNoFlush(jamonWriter, columnHeaders, numOfExpectedRows);
      jamonWriter.write("\n</div><!-- #");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(containerId), jamonWriter);
      jamonWriter.write(" -->\n\n");
      ProdScript prodScript = new ProdScript(getTemplateManager());prodScript.renderNoFlush(jamonWriter, "cloudera/chart/TimeControlledContent");
      jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ \"cloudera/chart/TimeControlledContent\" ], function(TimeControlledContent) {\n    jQuery(function($){\n        var urlParams = {\n            ");
      // key is sent only when non-null. It passes through Util.escapeForJS and then JavaScript
      // escaping, and its trailing comma is valid because timestamp always follows.
      if (key != null)
      {
        jamonWriter.write("key: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(key)), jamonWriter);
        jamonWriter.write("\",");
      }
      jamonWriter.write("\n            timestamp: undefined\n        };\n\n        var options = {\n            url: \"");

      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(contentUrl), jamonWriter);
      jamonWriter.write("\",\n            urlParams: urlParams,\n            containerSelector: \"");
      // The selector becomes "#serviceSummaryContainer", matching the div id written above.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("#" + containerId), jamonWriter);
      jamonWriter.write("\"\n        };\n\n        var module = new TimeControlledContent(options);\n    });\n});\n</script>\n");
      
      jamonWriter.write("\n</div><!-- .cui-paper -->\n\n");
    }
  }
  

  protected void __jamon_innerUnit__renderSubTabs(Writer jamonWriter)
    throws IOException
  {
    // The sub-tabs receive the same key as the summary request, with STATUS marked as the current
    // tab type.
    NameserviceSubTabs nameserviceSubTabs = new NameserviceSubTabs(getTemplateManager());nameserviceSubTabs.renderNoFlush(jamonWriter, service, serviceHandler, CmfPath.Type.STATUS, key);
    jamonWriter.write("\n");
  }
}
