/*
 * Writes the body of a single resource pool's status page inside the parent cluster layout. The
 * constructor resolves the optional time control model and copies every argument out of the shared
 * ImplData into final fields. It then calls child_render_3, which computes a queue context and a
 * short display name, and then writes several pieces in order: a pool stylesheet, status
 * templates, the heading, a time range selector, a charts section, and a view container bound to
 * the queue context. Last come the page script and an inline bootstrap that attaches the
 * client-side page object to the summary element.
 */
package com.wellerix.server.web.cmf.rman.pools;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.ClustersBaseImpl;
import com.wellerix.server.web.cmf.include.QueryFeedback;
import com.wellerix.server.web.cmf.rman.pools.include.StatusTemplates;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmf.view.ViewContainer;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.ProdScript;
import com.wellerix.server.web.common.include.TimeRangeSelection;

import java.util.Map;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Provides the child body that the parent layout calls while rendering; all of this page's state
 * is fixed at construction.
 */
public class PoolStatusPageImpl extends ClustersBaseImpl implements PoolStatusPage.Intf {
  
  /**
   * Fills unset optional arguments with defaults before the parent constructor reads them, then
   * lets the parent apply its own defaults.
   */
  protected static PoolStatusPage.ImplData __jamon_setOptionalArguments(final PoolStatusPage.ImplData p_implData)
  {
    // If no caller supplied a time control model, its default is null.
    if(! p_implData.getTimeControlModel__IsNotDefault())
    {
      p_implData.setTimeControlModel(null);
    }
    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  
  private final DbService service;
  private final View view;
  private final String queueName;
  private final TimeControlModel timeControlModel;
  
  public PoolStatusPageImpl(final org.jamon.TemplateManager p_templateManager, final PoolStatusPage.ImplData p_implData)
  {
    // Defaults are applied inside the super call so the parent sees the completed ImplData before
    // these fields are copied.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    view = p_implData.getView();
    queueName = p_implData.getQueueName();
    timeControlModel = p_implData.getTimeControlModel();
  }
  
  
  
  
  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // add queue context into the context
    ViewBinder vb = new ViewBinder();
    // The view binder builds a string map for this queue within the service; that map becomes the
    // view container's context below.
    Map<String,String> context = vb.getQueueContext(service, queueName);
    // The heading shows only the last dot-separated segment: "root.default" becomes "default", and
    // "root" has no dot so it is kept whole; a null queue name fails at indexOf.
    String queueDisplayName = queueName;
    if (queueName.indexOf(".") != -1) {
      queueDisplayName = queueName.substring(queueName.lastIndexOf(".") + 1);
    }
    {
    Css __jamon__var_146 = new Css(getTemplateManager());
    __jamon__var_146.renderNoFlush(
      jamonWriter,
      "/static/cms/css/Pools.css"
    );
    }
    jamonWriter.write("\n\n");
    {
    StatusTemplates __jamon__var_147 = new StatusTemplates(getTemplateManager());
    __jamon__var_147.renderNoFlush(
      jamonWriter
    );
    }
    jamonWriter.write("\n\n<div class=\"row-fluid keep\">\n    <div class=\"col-xs-12 span12\" id=\"poolSummary\">\n        <h2>");
    // The queue name and the translated label are HTML-escaped before being written into the
    // markup.
    Escaping.HTML.write(StandardEmitter.valueOf( queueDisplayName ), jamonWriter);
    jamonWriter.write("</h2>\n    </div>\n\n    <div class=\"col-xs-12 span12\">\n        <div class=\"pull-right\">\n            ");
    {
    TimeRangeSelection __jamon__var_148 = new TimeRangeSelection(getTemplateManager());
    __jamon__var_148.renderNoFlush(
      jamonWriter
    );
    }
    jamonWriter.write("\n        </div>\n        <h2>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.charts") ), jamonWriter);
    jamonWriter.write(" <i class=\"charts-result-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i></h2>\n        ");
    {
    QueryFeedback __jamon__var_149 = new QueryFeedback(getTemplateManager());
    __jamon__var_149.renderNoFlush(
      jamonWriter
    );
    }
    jamonWriter.write("\n        ");
    {
    // The view container shows the "statusView" charts scoped to the queue context; removing
    // charts is disabled, and loading everything at once is enabled.
    ViewContainer __jamon__var_150 = new ViewContainer(getTemplateManager());
    __jamon__var_150.setContext(context);
    __jamon__var_150.setEnableRemoving(false);
    // Chart editing is offered only to users who hold the dashboards authority on this service.
    __jamon__var_150.setEnableEditing(CurrentUser.hasAuthorityForService(service, "AUTH_DASHBOARDS"));
    __jamon__var_150.setEnableLoadAll(true);
    __jamon__var_150.renderNoFlush(
      jamonWriter,
      "statusView",
      view
    );
    }
    jamonWriter.write("\n    </div>\n</div>\n\n");
    {
    ProdScript __jamon__var_151 = new ProdScript(getTemplateManager());
    __jamon__var_151.renderNoFlush(
      jamonWriter,
      "cloudera/cmf/rman/pools/PoolsStatusPage"
    );
    }
    // The script is written after the markup so that, on DOM ready, the client page object can
    // bind to the #poolSummary element that already exists.
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\"cloudera/cmf/rman/pools/PoolStatusPage\"], function(PoolStatusPage) {\n    jQuery(function($) {\n        var page = new PoolStatusPage({\n            container: \"#poolSummary\"\n        });\n\n        page.applyBindings();\n    });\n});\n</script>\n");
  }
  
}
