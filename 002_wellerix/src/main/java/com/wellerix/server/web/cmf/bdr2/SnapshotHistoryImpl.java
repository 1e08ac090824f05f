/*
 * Writes the body and the title bar of the snapshot history page, using the service and policy
 * names copied from the proxy's ImplData at construction. child_render_3 emits markup whose parts
 * are shown or hidden on the client from a policy object and a history list. It then embeds the
 * SnapshotHistoryTable template and includes the page script. Last, it writes an inline script
 * that creates the page object with two URLs built on the server. The title bar unit renders a
 * TitleBar with one breadcrumb, back to the snapshot policies list.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.include.ProdScript;
import com.wellerix.server.web.common.include.TitleBar;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class SnapshotHistoryImpl
  extends BDRBaseImpl
  implements SnapshotHistory.Intf
{
  /**
   * Lets BDRBaseImpl fill its optional arguments on the same ImplData before that ImplData reaches
   * the superclass constructor. This class adds no optional arguments of its own.
   */
  protected static SnapshotHistory.ImplData __jamon_setOptionalArguments(SnapshotHistory.ImplData p_implData)
  {
    BDRBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public SnapshotHistoryImpl(org.jamon.TemplateManager p_manager, SnapshotHistory.ImplData p_implData)
  {
    // The defaults are applied inside the super call, so BDRBaseImpl's constructor already sees
    // them.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    // Copied into final fields, so later changes to the ImplData do not affect this instance.
    m_serviceName = p_implData.getServiceName();
    m_policyName = p_implData.getPolicyName();
  }
  
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"snapshot-history-container\">\n    <!-- ko component: spinnerComponent --><!-- /ko -->\n    <div class=\"clearfix\" data-bind=\"if: policy\">\n        <dl class=\"dl-inline\" data-bind=\"with: policy, visible: policy\" style=\"display:none\">\n            <dt>");
    // Each label is looked up through I18n.t and HTML-escaped, because translated text is written
    // straight into markup.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.policyName") ), jamonWriter);
    jamonWriter.write("</dt>\n            <dd data-bind=\"text: name\"></dd>\n            <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.type") ), jamonWriter);
    jamonWriter.write("</dt>\n            <dd data-bind=\"text: type\"></dd>\n            <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cluster") ), jamonWriter);
    jamonWriter.write("</dt>\n            <dd data-bind=\"text: source().clusterDisplayName\"></dd>\n            <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.service") ), jamonWriter);
    jamonWriter.write("</dt>\n            <dd data-bind=\"text: source().serviceDisplayName\"></dd>\n            <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshotPrefix") ), jamonWriter);
    // The no-history message and the table both start hidden. Once loading ends, the client shows
    // exactly one of them: the message when history.currentItems() is empty, the table when it is
    // not.
    jamonWriter.write("</dt>\n            <dd data-bind=\"text: prefix\"></dd>\n        </dl>\n        <div data-bind=\"visible: !loading() && history.currentItems().length === 0\" style=\"display: none\">\n            <h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.noHistoryAvailable") ), jamonWriter);
    jamonWriter.write("</h2>\n        </div>\n        <div data-bind=\"visible: !loading() && history.currentItems().length > 0\" style=\"display: none\">\n            ");
    // The table takes no arguments and writes into this same writer without flushing.
    SnapshotHistoryTable _jamon0controlVar0 = new SnapshotHistoryTable(getTemplateManager());
    _jamon0controlVar0.renderNoFlush(jamonWriter);
    jamonWriter.write("\n        </div>\n    </div><!-- .clearfix -->\n</div><!-- .snapshot-history-container -->\n\n");
    ProdScript _jamon0controlVar1 = new ProdScript(getTemplateManager());
    // The module name given to ProdScript is the same one the inline script below loads with
    // require.
    _jamon0controlVar1.renderNoFlush(jamonWriter, "cloudera/cmf/bdr2/SnapshotHistoryPage");
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire(['cloudera/cmf/bdr2/SnapshotHistoryPage'],  function(SnapshotHistoryPage) {\n  $(function() {\n    var page = new SnapshotHistoryPage({\n      container: '.snapshot-history-container',\n      getSnapshotPoliciesUrl: '");
    // JavaScript escaping is used because the URL sits inside a single-quoted script string. The
    // query carries format=json plus both names. Guava's ImmutableMap.of throws
    // NullPointerException on a null value, so a null service or policy name fails here.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.BDR2.buildGetUrl( "snapshotPolicies", ImmutableMap.<String, String>of( "format", "json", "policyName", m_policyName, "serviceName", m_serviceName ) ) ), jamonWriter);
    jamonWriter.write("',\n      commandDetailsUrlTemplate: '");
    // Passes the command details URL template from CmfPath.Command, escaped the same way for the
    // string literal.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Command.buildGetUrlTemplate( "details" ) ), jamonWriter);
    jamonWriter.write("'\n    });\n    page.applyBindings();\n  });\n});\n</script>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    { 
      // The list holds a single breadcrumb.
      List<Link> breadcrumbs = Lists.newLinkedList();
      // The link goes to the snapshots listing with a null parameter map, so it carries no policy
      // or service filter.
      Link replicationsLink = new Link(I18n.t( "label.bdr.snapshotPolicies" ), CmfPath.BDR2.buildGetUrl( "snapshots", null ));
      breadcrumbs.add( replicationsLink );
      TitleBar _jamon0controlVar0 = new TitleBar(getTemplateManager());
      _jamon0controlVar0.setBreadcrumbs(breadcrumbs);
      // The title bar's heading is the localized snapshot history label. It is written after the
      // breadcrumbs have been set.
      _jamon0controlVar0.renderNoFlush(jamonWriter, I18n.t( "label.bdr.snapshotHistory" ));
    }
    jamonWriter.write("\n");
  }
  private final String m_serviceName;
  private final String m_policyName;
}
