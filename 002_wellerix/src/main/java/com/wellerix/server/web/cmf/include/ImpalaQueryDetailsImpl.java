/*
 * Renders an HTML details view of one query: its statement, plan, summary info, timelines, and a
 * tabbed breakdown of its runtime profile, followed by a script block that hands the rendered
 * elements to a client-side module. The constructor copies the template arguments into fields, and
 * renderNoFlush is the entry point; it calls renderProfile, which calls the section helpers, and
 * every helper writes into the same Writer in document order. Tab links, tab-pane ids, toggle
 * selectors and table-of-contents anchors all come from the three static id helpers, so an anchor
 * and its target are built from the same prefix and name or GUID. Plan steps and counters are
 * rendered by recursion down their trees. Text content is escaped with HTML and attribute values
 * with STRICT_HTML.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.ipe.model.impala.ImpalaHumanizer;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileCounter;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileEvent;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileEventSequence;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileFragmentNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileInfoString;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileInstanceNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.impala.ImpalaHostCache;
import com.wellerix.server.web.cmf.work.AbstractWorkDao;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.Map;

import org.jamon.TemplateManager;

/**
 * A template implementation built on org.jamon.AbstractTemplateImpl; all state is in final fields
 * set once by the constructor, and the private render helpers read them or take them as
 * parameters.
 */
public class ImpalaQueryDetailsImpl
  extends org.jamon.AbstractTemplateImpl
  implements ImpalaQueryDetails.Intf
{
    /**
     * Id of a tab pane, built from the node name with an "impala-" prefix. The same value is used
     * for the tab href in renderFragmentTabs, the pane id in renderCoordinatorNode and
     * renderFragment, and the collapse-all container selector in renderTableOfContents, so
     * changing the prefix here keeps all of them matched.
     */
    private static String getFragmentId(ImpalaRuntimeProfileNode fragment)
    {
      return Humanize.translateToId("impala-" + fragment.getName());
    }
    
    /**
     * Id of the averaged entry inside a fragment pane. It uses its own "averaged-" prefix rather
     * than "impala-", and it serves as the li id, the Toggler selector and the table-of-contents
     * anchor.
     */
    private static String getAveragedFragmentId(ImpalaRuntimeProfileNode fragment)
    {
      return Humanize.translateToId("averaged-" + fragment.getName());
    }
    
    /**
     * Keyed by the instance GUID rather than the hostname, so two instances on one host still get
     * separate anchors as long as their GUIDs differ; used for the li id, its Toggler selector and
     * its table-of-contents link.
     */
    private static String getFragmentInstanceId(ImpalaRuntimeProfileInstanceNode instance)
    {
      return Humanize.translateToId("instance-" + instance.getInstanceGUID());
    }
    
    /**
     * Supplies the statement and the summary fields shown by renderQueryInfo, along with the
     * synthetic attributes.
     */
    private final ImpalaQuery query;
    /**
     * Parsed runtime profile. Its plan, timelines, coordinator node and fragments are each checked
     * or iterated separately in renderProfile and renderFragmentTabs.
     */
    private final ImpalaRuntimeProfileTree profileTree;
    /**
     * Resolves hostnames to DbHost records for display names and status links. A null result makes
     * the callers fall back to the raw id or node name.
     */
    private final ImpalaHostCache hostCache;
    /**
     * Passed with the query's synthetic attributes to AbstractWorkDao.humanizeAttributes to get
     * display names, tooltips and formatted values.
     */
    private final Map<String, AvroFilterMetadata> attributeMetadata;
    /**
     * Formats names with times, and counter values. renderAveragedFragment reads this field
     * directly, while the other helpers get the same object as a parameter passed down from
     * renderNoFlush.
     */
    private final ImpalaHumanizer humanizer;
    
  /**
   * Returns the ImplData unchanged because this template has no optional arguments to default; the
   * constructor runs it before handing the data to the superclass.
   */
  protected static ImpalaQueryDetails.ImplData __jamon_setOptionalArguments(ImpalaQueryDetails.ImplData implData)
  {
    return implData;
  }

  /**
   * Reads each argument from the ImplData once, so the fields keep whatever the getters returned
   * at construction time.
   */
  public ImpalaQueryDetailsImpl(TemplateManager p_manager, ImpalaQueryDetails.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    query = p_implData.getQuery();
    profileTree = p_implData.getProfileTree();
    hostCache = p_implData.getHostCache();
    attributeMetadata = p_implData.getAttributeMetadata();
    humanizer = p_implData.getHumanizer();
  }
  
  /**
   * Writes the outer container, the profile, then a script that passes jQuery selections to a
   * client module. Those selectors match class and id names written by the helpers below
   * (impala-profile-nav, impala-query-statement, fade-container, tab-content, table-of-contents
   * and the tooltip containers), so renaming one in the markup means updating it in this script
   * too. Nothing in this method flushes out.
   */
  @Override
  public void renderNoFlush(final java.io.Writer out)
    throws java.io.IOException
  {
    out.write("<div class=\"impala-query-details\">\n  <div class=\"row-fluid keep\">\n      <div class=\"col-xs-12 span12\">\n          ");
    // The humanizer field is passed down explicitly here and forwarded by renderProfile to the
    // fragment, plan-step and counter helpers.
    __jamon_innerUnit__renderProfile(out, query, profileTree, humanizer);
    out.write("\n      </div>\n  </div>\n</div>\n\n<script>\n    ");
    // The tooltipContainers list names query-info, query-fragments, profile-info and
    // query-timeline, which are the column classes renderProfile picks between in its two layouts.
    out.write("require([ 'cloudera/impala/ImpalaQueryDetails' ], function(impalaQueryDetails) {\n        jQuery(function($) {\n            impalaQueryDetails({\n                tabsContainer: $('.impala-profile-nav a'),\n                statement: $('#impala-query-statement'),\n                statementContainer: $('.impala-query-statement-container'),\n                expandStatement: $('.impala-query-statement-container .expand-statement'),\n                collapseStatement: $('.impala-query-statement-container .collapse-statement'),\n                fadeContainer: $('.fade-container'),\n                tabContent: $('.tab-content'),\n                tableOfContentsContainer: $('.table-of-contents'),\n                tooltipContainers: $('.query-info,.query-fragments,.profile-info,.query-timeline')\n            });\n      });\n    });\n</script>\n");
  }
  
  /**
   * Renders the coordinator as one tab pane with a single fragment-instance entry. The inner li
   * reuses the pane id with a "-info" suffix so the two elements keep distinct ids. Unlike
   * renderFragment, it writes no averaged entry and no table of contents.
   */
  private void __jamon_innerUnit__renderCoordinatorNode(final java.io.Writer out, final ImpalaRuntimeProfileNode coordinatorNode, final ImpalaHumanizer humanizer)
    throws java.io.IOException
  {
    out.write("<div class=\"fragment tab-pane fade in\" id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( getFragmentId(coordinatorNode) ), out);
    out.write("\">\n    <div class=\"row-fluid keep\">\n      <div class=\"col-xs-6 span6\">\n        <div class=\"fragment-details\">\n          <ul class=\"fragment-instances\">\n            <li class=\"fragment-instance\" id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( getFragmentId(coordinatorNode) ), out);
    out.write("-info\">\n              <div class=\"fragment-instance-details\">\n                ");
    // Info strings come before counters here, the same order used by the plan-step, averaged and
    // instance renderers.
    __jamon_innerUnit__renderInfoStrings(out, coordinatorNode);
    out.write("\n                ");
    __jamon_innerUnit__renderCounters(out, coordinatorNode, humanizer);
    out.write("\n                <ul class=\"plan-steps\">\n                  ");
    // The coordinator's direct children are treated as top-level plan steps, and each one recurses
    // through renderPlanStep.
    for (ImpalaRuntimeProfileNode planStep : coordinatorNode.getChildren()) {
                    
    out.write("\n                  ");
    __jamon_innerUnit__renderPlanStep(out, planStep, humanizer);
    out.write("\n                  ");
    }
    out.write("\n                </ul>\n              </div>\n            </li>\n          </ul>\n        </div>\n      </div>\n    </div>\n  </div>\n");
  }
  
  /**
   * Lays out the statement, then a row whose columns depend on whether a query plan is present,
   * then the fragment tabs, then the tab panes. The panes are written with the same null check on
   * the coordinator and the same getFragments() iteration as renderFragmentTabs, so each tab's
   * href has a matching pane.
   */
  private void __jamon_innerUnit__renderProfile(final java.io.Writer out, final ImpalaQuery query, final ImpalaRuntimeProfileTree profileTree, final ImpalaHumanizer humanizer)
    throws java.io.IOException
  {
  out.write("<div class=\"profile\">\n    <div class=\"row-fluid keep\">\n      <div class=\"col-xs-12 span12 impala-query-statement-container collapsed\">\n        <i class=\"cui-chevron expand-statement\"></i><i class=\"cui-chevron cui-chevron-down collapse-statement\"></i><pre class=\"statement message\" id=\"impala-query-statement\">");
    // The statement goes inside a pre element and is escaped as text, so any markup in the SQL is
    // shown literally.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( query.getStatement() ), out);
    out.write("</pre>\n        <div class=\"fade-container\"></div>\n      </div>\n    </div>\n    <div class=\"row-fluid keep\">\n      ");
    // With a plan, the left column holds the plan and the right column holds the info plus both
    // timelines. Without one, the info moves to the left and the timelines get their own
    // query-timeline column.
    if (profileTree.getQueryPlan() != null) {
        
    out.write("\n        <div class=\"col-xs-6 span6 profile-info\">\n          ");
    __jamon_innerUnit__renderPlan(out, profileTree);
    out.write("\n        </div>\n        <div class=\"col-xs-6 span6 query-info\">\n          ");
    __jamon_innerUnit__renderQueryInfo(out, query);
    out.write("\n          ");
    if (profileTree.getQueryTimeline() != null) {
            
    out.write("\n            ");
    // true selects the query-timeline tooltip key in renderTimeline; the planner timeline passes
    // false.
    __jamon_innerUnit__renderTimeline(out, profileTree.getQueryTimeline(), true);
    out.write("\n          ");
    }
    out.write("\n          ");
    // Each timeline is optional on its own, so either one, both or neither may appear under the
    // info.
    if (profileTree.getPlannerTimeline() != null) {
            
    out.write("\n            ");
    __jamon_innerUnit__renderTimeline(out, profileTree.getPlannerTimeline(), false);
    out.write("\n          ");
    }
    out.write("\n        </div>\n      ");
    } else {
        
    out.write("\n        <div class=\"col-xs-6 span6 query-info\">\n          ");
    // In this branch renderPlan is never called, because renderPlan writes getQueryPlan() without
    // a check.
    __jamon_innerUnit__renderQueryInfo(out, query);
    out.write("\n        </div>\n        <div class=\"col-xs-6 span6 query-timeline\">\n          ");
    if (profileTree.getQueryTimeline() != null) {
            
    out.write("\n            ");
    __jamon_innerUnit__renderTimeline(out, profileTree.getQueryTimeline(), true);
    out.write("\n          ");
    }
    out.write("\n          ");
    if (profileTree.getPlannerTimeline() != null) {
            
    out.write("\n            ");
    __jamon_innerUnit__renderTimeline(out, profileTree.getPlannerTimeline(), false);
    out.write("\n          ");
    }
    out.write("\n        </div>\n      ");
    }
    out.write("\n    </div>\n    <div class=\"row-fluid keep\">\n      <div class=\"col-xs-12 span12 query-fragments\">\n        <h3>\n          <span rel=\"tooltip\" data-html=\"true\" title=\"");
    // The tooltip goes into a title attribute, so STRICT_HTML is used; the visible label that
    // follows uses HTML because it is element text.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.queryFragment") ), out);
    out.write("\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.queryFragments") ), out);
    out.write("\n          </span>\n        </h3>\n        ");
    __jamon_innerUnit__renderFragmentTabs(out, profileTree, humanizer);
    out.write("\n      </div>\n    </div>\n    <div class=\"tab-content\">\n      ");
    // Coordinator pane first, matching the tab order written by renderFragmentTabs.
    if (profileTree.getCoordinatorNode() != null) {
        
    out.write("\n        ");
    __jamon_innerUnit__renderCoordinatorNode(out, profileTree.getCoordinatorNode(), humanizer);
    out.write("\n      ");
    }
    out.write("\n      ");
    // One pane per fragment, in the same getFragments() order as the tabs.
    for ( ImpalaRuntimeProfileFragmentNode fragment : profileTree.getFragments() ) {
        
    out.write("\n        ");
    __jamon_innerUnit__renderFragment(out, fragment, humanizer);
    out.write("\n      ");
    }
    out.write("\n   </div>\n  </div>\n");
  }
  
  /**
   * Recursive renderer for one plan-step node. The heading combines the step name with its total
   * time through the humanizer. The Toggler link points at the next sibling .plan-details block.
   * Children nest as a ul inside this li, so a step with two children and one grandchild produces
   * two nested levels of plan-steps lists, and the recursion depth equals the depth of the tree.
   */
  private void __jamon_innerUnit__renderPlanStep(final java.io.Writer out, final ImpalaRuntimeProfileNode planStep, final ImpalaHumanizer humanizer)
    throws java.io.IOException
  {
    out.write("<li class=\"plan-step\">\n        <a href=\"#\" class=\"Toggler\" data-element-selector=\".plan-details\" data-element-direction=\"next\">\n            <h4>\n                <i class=\"cui-chevron cui-chevron-down\"></i>\n                  ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( humanizer.humanizeNameWithTime(planStep.getTotalTime(), planStep.getName()) ), out);
    out.write("\n            </h4>\n        </a>\n        <div class=\"plan-details\">\n          ");
    __jamon_innerUnit__renderInfoStrings(out, planStep);
    out.write("\n          ");
    __jamon_innerUnit__renderCounters(out, planStep, humanizer);
    out.write("\n       </div>\n       ");
    // Skips the nested ul when there are no children, so leaf steps end with only their details
    // block.
    if (planStep.getChildren().size() > 0) {
        
    out.write("\n         <ul class=\"plan-steps\">\n           ");
    for (ImpalaRuntimeProfileNode child : planStep.getChildren()) {
                
    out.write("\n             ");
    __jamon_innerUnit__renderPlanStep(out, child, humanizer);
    out.write("\n           ");
    }
    out.write("\n         </ul>\n       ");
    }
    out.write("\n   </li>\n");
  }
  
  /**
   * Starts counter rendering at the node's root counters; any nesting below them is handled by
   * renderCountersInternal.
   */
  private void __jamon_innerUnit__renderCounters(final java.io.Writer out, final ImpalaRuntimeProfileNode node, final ImpalaHumanizer humanizer)
    throws java.io.IOException
  {
    __jamon_innerUnit__renderCountersInternal(out, node.getRootCounters(), humanizer);
    out.write("\n");
  }
  
  /**
   * Writes the query summary list. Each row pairs a translated tooltip and label with a query
   * value. The coordinator row becomes a status link when the host cache knows the front-end host.
   * End time and rows produced appear only when non-null, and duration is always shown. After
   * these rows come the query's synthetic attributes.
   */
  private void __jamon_innerUnit__renderQueryInfo(final java.io.Writer out, final ImpalaQuery query)
    throws java.io.IOException
  {
  out.write("<h3>\n    <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.queryInfo") ), out);
    out.write("\">\n      ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.queryInfo") ), out);
    out.write("\n    </span>\n  </h3>\n  <ul class=\"list-unstyled unstyled\">\n    <li>\n      <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.queryId") ), out);
    out.write("\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.queryId") ), out);
    out.write(": <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( query.getQueryId() ), out);
    out.write("</strong>\n      </span>\n    </li>\n    <li>\n      <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.user") ), out);
    out.write("\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.user") ), out);
    out.write(": <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( query.getUser() ), out);
    out.write("</strong>\n      </span>\n    </li>\n    <li>\n      <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.database") ), out);
    out.write("\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.database") ), out);
    out.write(": <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( query.getDefaultDatabase() ), out);
    out.write("</strong>\n      </span>\n    </li>\n    ");
    // Looked up once per render. Unlike the fragment-instance lookups, this one takes no hostname
    // from the profile.
    final DbHost frontendHost = hostCache.getFrontendHost();
    
    out.write("\n    ");
    // Unknown host: show the front-end host id from the query as plain text, with no link.
    if (frontendHost == null) {
        
    out.write("\n      <li>\n        <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.frontendHost") ), out);
    out.write("\">\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.coordinator") ), out);
    out.write(": <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( query.getFrontEndHostId() ), out);
    out.write("</strong>\n        </span>\n      </li>\n    ");
    } else {
        
    out.write("\n      <li>\n        <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.frontendHost") ), out);
    out.write("\">\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.coordinator") ), out);
    out.write(": <a href=\"");
    // The link target comes from CmfPath for the host's status page, and the link text is the host
    // display name.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.STATUS, frontendHost) ), out);
    out.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( frontendHost.getDisplayName() ), out);
    out.write("</a>\n        </span>\n      </li>\n    ");
    }
    out.write("\n    <li>\n      <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.queryType") ), out);
    out.write("\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.queryType") ), out);
    out.write(": <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( query.getQueryType() ), out);
    out.write("</strong>\n      </span>\n    </li>\n    <li>\n      <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.queryState") ), out);
    out.write("\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.queryState") ), out);
    out.write(": <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( query.getQueryState() ), out);
    out.write("</strong>\n      </span>\n    </li>\n    <li>\n      <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.startTime") ), out);
    out.write("\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.startTime") ), out);
    out.write(": <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeDateTimeMedium(query.getStartTime()) ), out);
    out.write("</strong>\n      </span>\n    </li>\n    ");
    // End time is left out when null, while start time is always formatted.
    if (query.getEndTime() != null) {
        
    out.write("\n      <li>\n        <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.endTime") ), out);
    out.write("\">\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.endTime") ), out);
    out.write(": <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeDateTimeMedium(query.getEndTime()) ), out);
    out.write("</strong>\n        </span>\n      </li>\n    ");
    }
    out.write("\n    <li>\n      <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.tooltip.duration") ), out);
    out.write("\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.duration") ), out);
    out.write(": <strong>");
    // Duration is shown unconditionally.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeDuration(query.getDuration()) ), out);
    out.write("</strong>\n      </span>\n    </li>\n    ");
    // Rows produced is optional and is shown only when the query carries a value.
    if (query.getRowsProduced() != null) {
        
    out.write("\n      <li>\n        <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.rowsProduced") ), out);
    out.write("\">\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rowsProduced") ), out);
    out.write(": <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeNumber(query.getRowsProduced(), 0) ), out);
    out.write("</strong>\n        </span>\n      </li>\n    ");
    }
    out.write("\n    ");
    // Iterates whatever humanizeAttributes returns for the synthetic attributes and the metadata
    // map, in that order.
    for (AbstractWorkDao.HumanizedAttribute attr :
          AbstractWorkDao.humanizeAttributes(query.getSyntheticAttributes(), attributeMetadata)) {
                
    out.write("\n      ");
    // Attributes with a tooltip are wrapped in a tooltip span; those without are written as a bare
    // label and value so no empty title attribute is written.
    if (attr.getTooltip() != null) {
            
    out.write("\n        <li>\n          <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( attr.getTooltip() ), out);
    out.write("\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( attr.getDisplayName() ), out);
    out.write(": <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( attr.getHumanizedValue() ), out);
    out.write("</strong>\n          </span>\n        </li>\n      ");
    } else {
            
    out.write("\n        <li>\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( attr.getDisplayName() ), out);
    out.write(": <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( attr.getHumanizedValue() ), out);
    out.write("</strong>\n        </li>\n      ");
    }
    out.write("\n    ");
    }
    out.write("\n  </ul>\n");
  }
  
  /**
   * Renders a fragment's averaged node as the first collapsible entry in its pane. The li id and
   * the Toggler selector both come from getAveragedFragmentId, so the toggle targets only this
   * entry's details div. Its heading shows just the name, with no time.
   */
  private void __jamon_innerUnit__renderAveragedFragment(final java.io.Writer out, final ImpalaRuntimeProfileNode averagedFragment)
    throws java.io.IOException
  {
    out.write("<li class=\"fragment-instance averaged-fragment\" id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( getAveragedFragmentId(averagedFragment) ), out);
    out.write("\">\n    <a href=\"#\" class=\"Toggler\"\n        data-element-selector=\"#");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( getAveragedFragmentId(averagedFragment) ), out);
    out.write(" .averaged-fragment-details\">\n      <h3>\n        <i class=\"cui-chevron cui-chevron-down\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( averagedFragment.getName() ), out);
    out.write("\n      </h3>\n    </a>\n    <div class=\"averaged-fragment-details\">\n      ");
    __jamon_innerUnit__renderInfoStrings(out, averagedFragment);
    out.write("\n      ");
    // Uses the humanizer field because this helper takes no humanizer parameter.
    __jamon_innerUnit__renderCounters(out, averagedFragment, humanizer);
    out.write("\n      <ul class=\"plan-steps\">\n        ");
    for (ImpalaRuntimeProfileNode planStep : averagedFragment.getChildren()) {
        
    out.write("\n        ");
    __jamon_innerUnit__renderPlanStep(out, planStep, humanizer);
    out.write("\n        ");
    }
    out.write("\n      </ul>\n    </div>\n  </li>\n");
  }
  
  /**
   * Renders one fragment instance as a collapsible entry whose id and Toggler selector both come
   * from the instance GUID. The heading depends on whether the host cache resolves the instance
   * hostname. The body holds info strings, counters and the top-level plan steps.
   */
  private void __jamon_innerUnit__renderFragmentInstance(final java.io.Writer out, final ImpalaRuntimeProfileInstanceNode fragmentInstance, final ImpalaHumanizer humanizer)
    throws java.io.IOException
  {
    out.write("<li class=\"fragment-instance\" id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( getFragmentInstanceId(fragmentInstance) ), out);
    out.write("\">\n    ");
    // A null result means the hostname is not in the cache.
    final DbHost host = hostCache.get(fragmentInstance.getHostname());
    
    out.write("<a href=\"#\" class=\"Toggler\"\n        data-element-selector=\"#");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( getFragmentInstanceId(fragmentInstance) ), out);
    out.write(" .fragment-instance-details\">\n      <h3>\n        <i class=\"cui-chevron cui-chevron-down\"></i>\n        ");
    // Known host: show its display name with the instance's total time, plus a link to the host's
    // status page. Unknown host: show the node name only, with no time and no link.
    if (host != null) {
        
    out.write("\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( humanizer.humanizeNameWithTime(fragmentInstance.getTotalTime(), host.getDisplayName()) ), out);
    out.write("\n          <a href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.STATUS, host) ), out);
    out.write("\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.goToHost") ), out);
    out.write("\n          </a>\n        ");
    } else {
        
    out.write("\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( fragmentInstance.getName() ), out);
    out.write("\n        ");
    }
    out.write("\n      </h3>\n    </a>\n    <div class=\"fragment-instance-details\">\n      ");
    __jamon_innerUnit__renderInfoStrings(out, fragmentInstance);
    out.write("\n      ");
    __jamon_innerUnit__renderCounters(out, fragmentInstance, humanizer);
    out.write("\n      <ul class=\"plan-steps\">\n        ");
    for (ImpalaRuntimeProfileNode planStep : fragmentInstance.getChildren()) {
        
    out.write("\n        ");
    __jamon_innerUnit__renderPlanStep(out, planStep, humanizer);
    out.write("\n        ");
    }
    out.write("\n      </ul>\n    </div>\n  </li>\n");
  }
  
  /**
   * Writes one event timeline. isQuery picks between the query and planner tooltip keys, and the
   * heading text is the timeline's own name. For each event it shows the absolute timestamp,
   * humanized as nanoseconds, and the gap since the previous event.
   */
  private void __jamon_innerUnit__renderTimeline(final java.io.Writer out, final ImpalaRuntimeProfileEventSequence timeline, final boolean isQuery)
    throws java.io.IOException
  {
    out.write("<h3>\n  ");
    if (isQuery) {
        
    out.write("\n     <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.queryTimeline") ), out);
    out.write("\">\n  ");
    } else {
        
    out.write("\n     <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.plannerTimeline") ), out);
    out.write("\">\n  ");
    }
    out.write("\n      ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( timeline.getName() ), out);
    out.write("\n    </span>\n  </h3>\n  <ol class=\"list-unstyled unstyled\">\n    ");
    // Each event also shows the time elapsed since the previous one.
    long lastTimestamp = 0;
    
    out.write("\n    ");
    for (ImpalaRuntimeProfileEvent event : timeline.getEvents()) {
        
    out.write("\n      <li>\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( event.getLabel() ), out);
    out.write(":\n        <strong title=\"");
    // The title shows the exact nanosecond count, formatted with humanizeNumber and placed into a
    // translated message, while the visible text is the humanized duration.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("common.time.nanoseconds", Humanize.humanizeNumber(event.getTimestamp(), 0)) ), out);
    out.write("\">\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeNanoseconds(event.getTimestamp()) ), out);
    out.write(" (");
    // lastTimestamp starts at 0, so the first gap equals the first timestamp. For example, events
    // at 1,000,000 and 3,500,000 ns show gaps of 1,000,000 and 2,500,000 ns.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeNanoseconds(event.getTimestamp() - lastTimestamp) ), out);
    out.write(")\n        </strong>\n      </li>\n      ");
    // Updated only after both values are written, so the next event's gap is measured from this
    // one.
    lastTimestamp = event.getTimestamp();
    
    out.write("\n    ");
    }
    out.write("\n  </ol>\n");
  }
  
  /**
   * Writes the plan text into a scrollable pre element. It is called only from the branch of
   * renderProfile that has already checked getQueryPlan() for null.
   */
  private void __jamon_innerUnit__renderPlan(final java.io.Writer out, final ImpalaRuntimeProfileTree profileTree)
    throws java.io.IOException
  {
    out.write("<h3>\n    <span rel=\"tooltip\" data-html=\"true\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetails.tooltip.queryPlan") ), out);
    out.write("\">\n      ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.queryPlan") ), out);
    out.write("\n    </span>\n  </h3>\n  <pre class=\"pre-scrollable well message\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( profileTree.getQueryPlan() ), out);
    out.write("</pre>\n");
  }
  
  /**
   * Renders one fragment as a tab pane whose id matches its tab's href. The left column lists the
   * averaged entry, if present, followed by every instance. The right column holds a table of
   * contents with links to the same entries in the same order.
   */
  private void __jamon_innerUnit__renderFragment(final java.io.Writer out, final ImpalaRuntimeProfileFragmentNode fragment, final ImpalaHumanizer humanizer)
    throws java.io.IOException
  {
    out.write("<div class=\"fragment tab-pane fade in\" id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( getFragmentId(fragment) ), out);
    out.write("\">\n    <div class=\"row-fluid keep\">\n      <div class=\"col-xs-6 span6\">\n        <div class=\"fragment-details\">\n          <ul class=\"fragment-instances\">\n            ");
    final ImpalaRuntimeProfileNode averagedFragment = fragment.getAveragedFragmentNode();
    
    // A fragment may lack an averaged node; renderTableOfContents makes the same check, so its
    // list matches this one.
    if (averagedFragment != null) {
        
    out.write("\n              ");
    __jamon_innerUnit__renderAveragedFragment(out, averagedFragment);
    out.write("\n            ");
    }
    out.write("\n            ");
    for (ImpalaRuntimeProfileInstanceNode fragmentInstance : fragment.getInstances()) {
        
    out.write("\n              ");
    __jamon_innerUnit__renderFragmentInstance(out, fragmentInstance, humanizer);
    out.write("\n            ");
    }
    out.write("\n          </ul>\n        </div>\n      </div>\n      <div class=\"col-xs-6 span6\">\n        ");
    __jamon_innerUnit__renderTableOfContents(out, fragment);
    out.write("\n      </div>\n    </div>\n  </div>\n");
  }
  
  /**
   * Writes the tab strip. The coordinator tab comes first and is labelled by its plain name. Each
   * fragment tab is labelled through the humanizer with the fragment's getMaxTotalTime(). Each
   * href is "#" plus the same getFragmentId value used as the pane id, so a tab and its pane stay
   * linked.
   */
  private void __jamon_innerUnit__renderFragmentTabs(final java.io.Writer out, final ImpalaRuntimeProfileTree profileTree, final ImpalaHumanizer humanizer)
    throws java.io.IOException
  {
    out.write("<ul class=\"impala-profile-nav nav nav-tabs\">\n        ");
    // The same null check as in renderProfile, so no coordinator tab is written without its pane.
    if (profileTree.getCoordinatorNode() != null) {
            
    out.write("\n            ");
    final ImpalaRuntimeProfileNode coordinatorNode = profileTree.getCoordinatorNode();
    
    out.write("<li>\n                <a href=\"#");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( getFragmentId(coordinatorNode) ), out);
    out.write("\">\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( coordinatorNode.getName() ), out);
    out.write("\n                </a>\n            </li>\n        ");
    }
    out.write("\n        ");
    for (ImpalaRuntimeProfileFragmentNode fragment : profileTree.getFragments()) {
                
    out.write("\n            <li>\n                <a href=\"#");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( getFragmentId(fragment) ), out);
    out.write("\">\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( humanizer.humanizeNameWithTime(fragment.getMaxTotalTime(), fragment.getName()) ), out);
    out.write("\n                </a>\n            </li>\n        ");
    }
    out.write("\n    </ul>\n");
  }
  
  /**
   * Writes a node's key/value info strings. The surrounding ul is written even when the node has
   * none, leaving an empty list.
   */
  private void __jamon_innerUnit__renderInfoStrings(final java.io.Writer out, final ImpalaRuntimeProfileNode node)
    throws java.io.IOException
  {
    out.write("<ul class=\"impala-info-strings list-unstyled unstyled\">\n    ");
    for (ImpalaRuntimeProfileInfoString infoString : node.getInfoStrings()) {
        
    out.write("\n      <li>\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( infoString.getKey() ), out);
    out.write(":\n        <strong>\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( infoString.getValue() ), out);
    out.write("\n        </strong>\n      </li>\n    ");
    }
    out.write("\n  </ul>\n");
  }
  
  /**
   * Recursive counter list. Each counter shows its name and humanized value, and any children get
   * their own nested ul inside its li. For example, counter A with children B and C produces A's
   * li containing a ul of B and C.
   */
  private void __jamon_innerUnit__renderCountersInternal(final java.io.Writer out, final Iterable<ImpalaRuntimeProfileCounter> counters, final ImpalaHumanizer humanizer)
    throws java.io.IOException
  {
    out.write("<ul class=\"list-unstyled unstyled\">\n    ");
    for (ImpalaRuntimeProfileCounter counter : counters) {
        
    out.write("\n      <li>\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( counter.getCounter().getName() ), out);
    out.write(": <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( humanizer.humanizeCounter(counter) ), out);
    out.write("</strong>\n        ");
    // hasChildren guards the recursion, so leaf counters get no empty nested list.
    if (counter.hasChildren()) {
          
    out.write("\n          ");
    __jamon_innerUnit__renderCountersInternal(out, counter.getChildren(), humanizer);
    out.write("\n        ");
    }
    out.write("\n      </li>\n    ");
    }
    out.write("\n  </ul>\n");
  }
  
  /**
   * Writes a fragment's table of contents. The collapse-all link targets the fragment-instances
   * list inside this fragment's pane through "#" plus the pane id. Each entry links to the
   * averaged entry or an instance by the same ids that renderAveragedFragment and
   * renderFragmentInstance assign.
   */
  private void __jamon_innerUnit__renderTableOfContents(final java.io.Writer out, final ImpalaRuntimeProfileFragmentNode fragment)
    throws java.io.IOException
  {
    final ImpalaRuntimeProfileNode averagedFragment = fragment.getAveragedFragmentNode();
    
    out.write("<div class=\"well table-of-contents\">\n    <div class=\"expand-collapse-all-container\">\n      <a href=\"#\" class=\"CollapseAllLink\"\n          data-collapsible-all-container=\"#");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( getFragmentId(fragment) ), out);
    out.write(" .fragment-instances\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.collapseAll") ), out);
    out.write("\n      </a>\n    </div>\n    <ol class=\"list-unstyled unstyled\">\n      ");
    if (averagedFragment != null) {
        
    out.write("\n        <li>\n          ");
    final String averageId = getAveragedFragmentId(averagedFragment);
    
    out.write("<a href=\"#");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( averageId ), out);
    out.write("\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( averagedFragment.getName() ), out);
    out.write("\n          </a>\n        </li>\n      ");
    }
    out.write("\n      ");
    for (ImpalaRuntimeProfileInstanceNode fragmentInstance : fragment.getInstances()) {
          
    out.write("\n        <li>\n          ");
    final String instanceId = getFragmentInstanceId(fragmentInstance);
    
    out.write("<a href=\"#");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( instanceId ), out);
    out.write("\">\n            ");
    // A second cache lookup for the same hostname that renderFragmentInstance resolves. An unknown
    // host falls back to the node name, as there, but no time is added here.
    final DbHost host = hostCache.get(fragmentInstance.getHostname());
    
    if (host != null) {
              
    out.write("\n              ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( host.getDisplayName() ), out);
    out.write("\n            ");
    } else {
              
    out.write("\n              ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( fragmentInstance.getName() ), out);
    out.write("\n            ");
    }
    out.write("\n          </a>\n        </li>\n      ");
    }
    out.write("\n    </ol>\n  </div>\n");
  }
}
