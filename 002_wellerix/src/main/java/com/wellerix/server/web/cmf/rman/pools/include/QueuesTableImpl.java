/*
 * Renders, through Jamon, a set of Knockout HTML templates held in text/html script tags: the
 * pools table, its schedule menu, one row per pool, small cell templates for resources, fair
 * share, values, ACL modes and pool actions, and then the output of two included dialog templates.
 * The constructor copies a summary string, a total memory figure and an authority flag out of the
 * ImplData, and renderNoFlush then streams fixed markup to the writer. At each editable spot it
 * branches on the authority flag: with it, cells become clickable divs that call
 * queuesTable.onEditEntry and the action controls are written; without it, plain divs are written
 * and those controls are left out. Unit-scale tables are turned into JSON once per render and
 * placed, HTML-escaped, into read-only unit inputs.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.enterprise.JsonUtil2;

/**
 * Implements QueuesTable.Intf on top of Jamon's AbstractTemplateImpl. Its three fields are
 * assigned only in the constructor and read only in renderNoFlush, so what the server side decides
 * per instance is fixed at construction; everything else in the output is left to client-side
 * bindings.
 */
public class QueuesTableImpl extends
    org.jamon.AbstractTemplateImpl implements com.wellerix.server.web.cmf.rman.pools.include.QueuesTable.Intf
{
  /**
   * Jamon hook for filling in optional arguments; here it hands back the same ImplData untouched.
   * Being static, it can be called inside the super(...) argument list, before the instance
   * exists.
   */
  protected static com.wellerix.server.web.cmf.rman.pools.include.QueuesTable.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.rman.pools.include.QueuesTable.ImplData p_implData)
  {
    return p_implData;
  }
  public QueuesTableImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.rman.pools.include.QueuesTable.ImplData p_implData)
  {
    // The ImplData goes through the optional-argument hook and on to AbstractTemplateImpl first;
    // the fields are read from it only after super returns, as Java requires.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Used only when the authority flag is true, where it is written into a paragraph above the
    // table controls.
    m_summary = p_implData.getSummary();
    // Not read by this class's own markup; it is passed on to the included QueueDialog at the end
    // of rendering.
    m_totalConfiguredMemory = p_implData.getTotalConfiguredMemory();
    // Decides, for every editable cell and control, whether the clickable or the read-only variant
    // of the markup is written. The client-side show flags are checked separately in the browser,
    // so this flag and those flags combine: a YARN cell is clickable only when both hold.
    m_hasServiceConfigAuthority = p_implData.getHasServiceConfigAuthority();
  }
  
  /**
   * Writes the whole template in one fixed order and never flushes. An IOException from the writer
   * stops rendering at that point and propagates, so the caller may be left with partial markup
   * already written.
   */
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Serialized once per render and reused by both the minimum and maximum Impala query memory
    // limit cells, which take values in bytes.
    String unitsForByte = JsonUtil2.valueAsString(ParamUnits.BYTES.getRelatedUnitsWithScales());
    // Shared by the Impala max memory cell, the Impala default query memory limit cell and the
    // memory branch of the resources-memory template, so all three show the same megabyte-based
    // unit choices.
    String unitsForMB = JsonUtil2.valueAsString(ParamUnits.MEGABYTES.getRelatedUnitsWithScales());
    // Used only by the Impala queue timeout cell.
    String unitsForMS = JsonUtil2.valueAsString(ParamUnits.MILLISECONDS.getRelatedUnitsWithScales());
    String unitsForS  = JsonUtil2.valueAsString(ParamUnits.SECONDS.getRelatedUnitsWithScales());

    // Knockout finds templates by the id of their script tag, so each id written here must keep
    // matching the names used in template bindings, such as 'tmpl-rman-queue' and
    // 'tmpl-rman-list-schedule-menu'.
    jamonWriter.write("<!-- Renders the Pools table. $data is a QueuesTable -->\n<script type=\"text/html\" id=\"tmpl-rman-queues-table\">\n");
    // Help text, the summary and the create and default-settings buttons are written only for
    // users with the authority flag; the table below is written for everyone.
    if (m_hasServiceConfigAuthority) {
      // The two help paragraphs depend on independent client flags, so with both showYARN and
      // showImpala true both messages appear.
      jamonWriter.write("\n<!-- ko if: options.showYARN -->\n<p data-bind=\"i18n: 'ui.rman.pool.message.help3'\"></p>\n<!-- /ko -->\n\n<!-- ko if: options.showImpala -->\n<p data-bind=\"i18n: 'ui.rman.pool.message.help4'\"></p>\n<!-- /ko -->\n\n<p>");
      // Escaping.NONE writes the summary exactly as stored, so any markup inside it reaches the
      // page as markup rather than as text.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(m_summary), jamonWriter);
      // Both buttons that need a target use rootNode.queues()[0], which is why they sit inside a
      // check that the root has at least one child; with zero children, indexing would yield
      // undefined. Under Impala the default-settings label opens onEditEntry on that first child
      // instead of onEditDefaultSettings.
      jamonWriter.write("</p>\n\n<div class=\"table-controls\">\n    <!-- ko if: rootNode.queues().length > 0 -->\n    <a href=\"#\" class=\"btn btn-default\" data-bind=\"click: function() { $data.onAddEntry(rootNode.queues()[0]); }, i18n: 'ui.rman.pool.createPool'\">\n    </a>\n    <!-- ko if: options.showYARN -->\n    <a href=\"#\" class=\"btn btn-default\" data-bind=\"click: onEditDefaultSettings, i18n: 'ui.rman.pool.defaultFSSettings'\">\n    </a>\n    <!-- /ko -->\n    <!-- /ko -->\n\n    <!-- ko if: options.showImpala && rootNode.queues().length > 0 -->\n    <a href=\"#\" class=\"btn btn-default\" data-bind=\"click: function() { $data.onEditEntry(rootNode.queues()[0]); }, i18n: 'ui.rman.pool.defaultFSSettings'\">\n    </a>\n    <!-- /ko -->\n</div>\n");
    }
    // The header has three rows; the name column spans all three through rowspan 3. In the Impala
    // branch the schedule-menu cell spans 8 columns when showImpalaMinMaxQueryMemLimits is true
    // and 5 otherwise, the difference of 3 matching the three header cells written only under that
    // same condition further on.
    jamonWriter.write("\n<table class=\"table table-hover\" data-bind=\"sortContext: $data, dataSource: 'flatListOfQueues', usePagination: true\">\n    <thead>\n        <tr>\n            <th class=\"nowrap\" rowspan=\"3\">\n              <input class=\"form-control input-medium\" type=\"text\" data-bind=\"i18n: {key: 'ui.rman.pool.search', attributeName: 'placeholder'}, autofocus: true, textInput: filteredName\"></input><br/>\n              <div data-bind=\"sortableColumn: 'fullName', i18n: 'ui.rman.pool.name'\"></div>\n            </th>\n\n            <!-- ko if: options.showYARN -->\n            <th class=\"border-left border-right\" colspan=\"9\">\n              <!-- ko template: {name: 'tmpl-rman-list-schedule-menu'} --><!-- /ko -->\n            </th>\n            <th class=\"border-right\" colspan=\"8\"></th>\n            <!-- /ko -->\n\n            <!-- ko if: options.showImpala -->\n            <th class=\"border-left border-right\" data-bind=\"attr: { colspan: showImpalaMinMaxQueryMemLimits() ? '8' : '5' }\">\n              <!-- ko template: {name: 'tmpl-rman-list-schedule-menu'} --><!-- /ko -->\n            </th>\n            <th colspan=\"2\"></th>\n            <!-- /ko -->\n        </tr>\n        <tr>\n            <!-- ko if: options.showYARN -->\n            <th class=\"nowrap text-right border-left\" data-bind=\"i18n: 'ui.rman.pool.weight'\" rowspan=\"2\"></th>\n            <th class=\"nowrap\" rowspan=\"2\" data-bind=\"sortableColumn: 'relativeWeight'\">%</th>\n            <th class=\"wrap text-center border-left\" data-bind=\"i18n: {key: 'ui.rman.pool.fairShare.tooltip', attributeName: 'title'}\" colspan=\"2\">\n                <span data-bind=\"i18n: 'ui.rman.pool.fairShare'\"></span>\n            </th>\n            <th class=\"wrap text-center border-left\" data-bind=\"i18n: 'ui.rman.pool.minResources'\" colspan=\"2\"></th>\n            <th class=\"wrap text-center border-left\" data-bind=\"i18n: 'ui.rman.pool.maxResources'\" colspan=\"2\"></th>\n            <th class=\"wrap text-right  border-left border-right\" rowspan=\"2\" data-bind=\"sortableColumn: 'maxRunningApps'\"><span data-bind=\"i18n: 'ui.rman.pool.maxRunningApps'\"></span></th>\n            <th class=\"wrap text-center border-left\"  rowspan=\"2\" data-bind=\"sortableColumn: 'schedulingPolicy'\"><span data-bind=\"i18n: 'ui.rman.pool.schedulingPolicy'\"></span></th>\n            <th class=\"wrap text-center\" rowspan=\"2\" data-bind=\"sortableColumn: 'preemptable'\"><span data-bind=\"visible: $root.isFairsharePreemptionEnabled(), i18n: 'ui.rman.pool.preemptable'\"></span></th>\n            <th class=\"wrap text-center\" rowspan=\"2\" data-bind=\"sortableColumn: 'fairSharePreemptionThreshold'\"><span data-bind=\"visible: $root.isFairsharePreemptionEnabled(), i18n: 'ui.rman.pool.fairSharePreemptionThreshold'\"></span></th>\n            <th class=\"wrap text-center\" rowspan=\"2\" data-bind=\"sortableColumn: 'fairSharePreemptionTimeout'\"><span data-bind=\"visible: $root.isFairsharePreemptionEnabled(), i18n: 'ui.rman.pool.fairSharePreemptionTimeout'\"></span></th>\n            <th class=\"wrap text-center\" rowspan=\"2\" data-bind=\"sortableColumn: 'minSharePreemptionTimeout'\"><span data-bind=\"visible: $root.isFairsharePreemptionEnabled(), i18n: 'ui.rman.pool.minSharePreemptionTimeout'\"></span></th>\n            <th class=\"wrap text-center border-left border-right\" data-bind=\"i18n: 'ui.rman.pool.acl'\" colspan=\"2\"></th>\n            <!-- /ko -->\n            <!-- ko if: options.showImpala -->\n            <th class=\"wrap text-right border-left\" rowspan=\"2\" data-bind=\"sortableColumn: 'impalaMaxMemory'\"><span data-bind=\"i18n: 'ui.rman.pool.impalaMaxMemory'\"></span></th>\n            <th class=\"wrap text-right\" rowspan=\"2\" data-bind=\"sortableColumn: 'impalaMaxRunningQueries'\"><span data-bind=\"i18n: 'ui.rman.pool.impalaMaxRunningQueries'\"></span></th>\n            <th class=\"wrap text-right\" rowspan=\"2\" data-bind=\"sortableColumn: 'impalaMaxQueuedQueries'\"><span data-bind=\"i18n: 'ui.rman.pool.impalaMaxQueuedQueries'\"></span></th>\n            <th class=\"wrap text-right\" rowspan=\"2\" data-bind=\"sortableColumn: 'impalaQueueTimeout'\"><span data-bind=\"i18n: 'ui.rman.pool.impalaQueueTimeout'\"></span></th>\n            <!-- ko if: showImpalaMinMaxQueryMemLimits -->\n            <th class=\"wrap text-right\" rowspan=\"2\" data-bind=\"sortableColumn: 'impalaMinQueryMemLimit'\"><span data-bind=\"i18n: 'ui.rman.pool.impalaMinQueryMemLimit'\"></span></th>\n            <th class=\"wrap text-right\" rowspan=\"2\" data-bind=\"sortableColumn: 'impalaMaxQueryMemLimit'\"><span data-bind=\"i18n: 'ui.rman.pool.impalaMaxQueryMemLimit'\"></span></th>\n            <th class=\"wrap text-right\" rowspan=\"2\" data-bind=\"sortableColumn: 'impalaClampMemLimitQueryOption'\"><span data-bind=\"i18n: 'ui.rman.pool.impalaClampMemLimitQueryOption'\"></span></th>\n            <!-- /ko -->\n            <th class=\"wrap text-right border-right\" rowspan=\"2\" data-bind=\"sortableColumn: 'impalaDefaultQueryMemLimit'\"><span data-bind=\"i18n: 'ui.rman.pool.impalaDefaultQueryMemLimit'\"></span></th>\n            <th class=\"wrap text-center border-right\" data-bind=\"i18n: 'ui.rman.pool.acl'\" rowspan=\"2\"></th>\n            <!-- /ko -->\n            <th class=\"text-right nowrap\" rowspan=\"2\">\n                ");
      // The actions header cell is always written and only its label depends on authority, as is
      // the actions cell in every row, so the column layout is the same for both kinds of user.
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("\n                <span data-bind=\"i18n: 'ui.rman.pool.actions'\"></span>\n                ");
      }
      // The ACL header picks one of two layouts. With ACLs enabled and an admin ACL other than
      // '*', separate submit and admin columns appear; otherwise one two-column cell holds a
      // warning link, to adminACLSettingUrl when ACLs are enabled with admin ACL '*', or to
      // enableACLSettingUrl when ACLs are off.
      jamonWriter.write("\n            </th>\n        </tr>\n        <tr>\n            <!-- ko if: options.showYARN -->\n\n            <th class=\"nowrap text-right\" data-bind=\"sortableColumn: 'weightedVCore'\"><span data-bind=\"i18n: 'ui.rman.pool.cpu'\"></span></th>\n            <th class=\"nowrap text-right border-right\" data-bind=\"sortableColumn: 'weightedMemory'\"><span data-bind=\"i18n: 'ui.rman.pool.memory'\"></span></th>\n            <th class=\"nowrap text-right\" data-bind=\"sortableColumn: 'minCPU'\"><span data-bind=\"i18n: 'ui.rman.pool.cpu'\"></span></th>\n            <th class=\"nowrap text-right border-right\" data-bind=\"sortableColumn: 'minMemory'\"><span data-bind=\"i18n: 'ui.rman.pool.memory'\"></span></th>\n            <th class=\"nowrap text-right\" data-bind=\"sortableColumn: 'maxCPU'\"><span data-bind=\"i18n: 'ui.rman.pool.cpu'\"></span></th>\n            <th class=\"nowrap text-right border-right\" data-bind=\"sortableColumn: 'maxMemory'\"><span data-bind=\"i18n: 'ui.rman.pool.memory'\"></span></th>\n            <!-- ko if: $root.queuesTable.options.isACLEnabled && $root.queuesTable.options.adminACL !== '*' -->\n            <th class=\"nowrap text-center\" data-bind=\"i18n: 'ui.rman.pool.acl.submit'\"></th>\n            <th class=\"nowrap text-center border-right\" data-bind=\"i18n: 'ui.rman.pool.acl.admin'\"></th>\n            <!-- /ko -->\n\n            <!-- ko ifnot: $root.queuesTable.options.isACLEnabled && $root.queuesTable.options.adminACL !== '*' -->\n            <th class=\"nowrap text-center\" colspan=\"2\">\n                <!-- ko if: $root.queuesTable.options.isACLEnabled -->\n                  <!-- ko if: $root.queuesTable.options.adminACL === '*' -->\n                  <a class=\"AjaxLink clickable\" data-bind=\"href: $root.queuesTable.options.adminACLSettingUrl\"><i class=\"warn fa fa-warning\"></i> <span data-bind=\"i18n: 'ui.rman.pool.acl.noRestriction'\"></span></a>\n                  <!-- /ko -->\n                <!-- /ko -->\n\n                <!-- ko ifnot: $root.queuesTable.options.isACLEnabled -->\n                <a class=\"AjaxLink clickable\" data-bind=\"href: $root.queuesTable.options.enableACLSettingUrl\"><i class=\"warn fa fa-warning\"></i> <span data-bind=\"i18n: 'ui.rman.pool.state.disabled'\"></span></a>\n                <!-- /ko -->\n            </th>\n            <!-- /ko -->\n\n            <!-- /ko -->\n        </tr>\n    </thead>\n    <tbody>\n    <!-- ko template: {name: 'tmpl-rman-queue', foreach: paginator.currentItems} --><!-- /ko -->\n    </tbody>\n</table>\n<!-- ko component: { name: 'cui-pagination', params: { paginator: paginator } } --><!-- /ko -->\n\n<!-- ko template: {name: 'tmpl-rman-edit-queue-dialog', data: editDialog} --><!-- /ko -->\n<!-- ko template: {name: 'tmpl-rman-default-dialog', data: editDefaultDialog} --><!-- /ko -->\n</script>\n\n<!-- Renders the list of schedules. $data is a QueuesTable -->\n<script type=\"text/html\" id=\"tmpl-rman-list-schedule-menu\">\n<!-- ko if: allScheduleNames().length > 1 -->\n<span class=\"schedule-selection\">\n<span data-bind=\"i18n: 'ui.rman.pool.configSets'\"></span>\n<div class=\"btn-group inlineBlock\">\n    <a class=\"btn btn-default btn-sm dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\">\n        <span data-bind=\"text: selectedSchedule.name\"></span>\n        <span class='caret'></span>\n    </a>\n\n    <ul class=\"dropdown-menu\">\n        <!-- ko foreach: allScheduleNames -->\n        <li>\n            <a href=\"#\" data-bind=\"click: function() { $parent.selectedSchedule.name($data) }\">\n                <span data-bind=\"text: $data\"></span>\n                <!-- ko if: !$root.rulesTable.hasSchedule($data) -->(<span data-bind=\"i18n: 'ui.rman.pool.notUsed'\"></span>)<!-- /ko -->\n            </a>\n        </li>\n        <!-- /ko -->\n    </ul>\n</div>\n</span>\n\n");
      // This button sits inside the schedule menu's allScheduleNames().length > 1 block, so it can
      // appear only when there are at least two schedules, and canRemoveSelectedSchedule can hide
      // it further.
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("\n<button class=\"btn btn-default btn-sm\" data-bind=\"click: onRemoveSelectedSchedule, visible: canRemoveSelectedSchedule, i18n: 'ui.rman.pool.configSet.delete'\">\n</button>\n");
      }
      // A pool row is skipped for the root pool unless YARN is shown; in an Impala-only view the
      // list therefore starts with the root's children.
      jamonWriter.write("\n<!-- /ko -->\n</script>\n\n<!-- Renders a Pool. $data is a Queue -->\n<script type=\"text/html\" id=\"tmpl-rman-queue\">\n<!-- ko if: $root.queuesTable.options.showYARN || !isRoot() -->\n<tr class=\"queue-entry\">\n    <td>\n        ");
      // Each editable cell follows one pattern: exactly one opening div is written in either
      // branch, and the fixed markup that follows supplies the matching closing tag. Adding a
      // second element to either branch would unbalance the markup.
      if (m_hasServiceConfigAuthority) {
        // onEditEntry receives the row's queue, a number and a field name. The same number and
        // name pairs recur across cells, so a new editable cell should pass the pair its field
        // already uses elsewhere.
        jamonWriter.write("<div class=\"clickable\" data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 0, 'name')}\">");
      } else {
        jamonWriter.write("<div>");
      }
      // The extra '.[dynamic]' line appears when any one of the four maxChildResources values is
      // non-empty; for example, with only memoryPercent set, a pool named root.a shows a second
      // line root.a.[dynamic].
      jamonWriter.write("\n        <span class=\"queue-name\"><strong data-bind=\"attr: { title: name}, text: fullName\"></strong></span>\n        </div>\n        <!-- ko if:  maxChildResources().vcores() !== '' || maxChildResources().cpuPercent() !== '' || maxChildResources().memory() !== '' || maxChildResources().memoryPercent() !== '' -->\n        <span class=\"queue-name\" data-bind=\"text: fullName() + '.[dynamic]'\"></span>\n        <!-- /ko -->\n    </td>\n    <!-- ko if: $root.queuesTable.options.showYARN -->\n    <td class=\"text-right border-left\">\n        ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\" data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 0, 'weight')}\">");
      } else {
        jamonWriter.write("<div>");
      }
      // Weight and percentage stay blank for the root. The max CPU cell adds a second entry for
      // maxChildResources when its vcores or cpuPercent is set. The max memory cell uses the CPU
      // template whenever isSinglePercentage() is true, so one shared percentage is shown through
      // the CPU fields; otherwise it uses the memory template.
      jamonWriter.write("\n        <!-- ko ifnot: isRoot -->\n        <span data-bind=\"text: weight\"></span>\n        <!-- /ko -->\n        </div>\n    </td>\n    <td class=\"widthMin border-right\">\n        <!-- ko ifnot: isRoot -->\n        <span data-bind=\"text: percentage\"></span>\n        <!-- /ko -->\n    </td>\n    <td class=\"text-right\">\n        <!-- ko template: { name: 'tmpl-rman-fairshare-cpu', data: $data  } --><!-- /ko -->\n    </td>\n    <td class=\"text-right border-right\">\n        <!-- ko template: { name: 'tmpl-rman-fairshare-memory', data: $data  } --><!-- /ko -->\n    </td>\n    <td class=\"text-right\">\n        <!-- ko template: { name: 'tmpl-rman-resources-cpu', data: { queue: $data, resources: minResources, name: 'minResources-cpu'} } --><!-- /ko -->\n    </td>\n    <td class=\"text-right border-right\">\n        <!-- ko template: { name: 'tmpl-rman-resources-memory', data: { queue: $data, resources: minResources, name: 'minResources-memory'} } --><!-- /ko -->\n    </td>\n    <td class=\"text-right\">\n        <!-- ko template: { name: 'tmpl-rman-resources-cpu', data: { queue: $data, resources: maxResources, name: 'maxResources-cpu'} } --><!-- /ko -->\n\n        <!-- ko template: { if: maxChildResources().vcores() !== '' || maxChildResources().cpuPercent() !== '', name: 'tmpl-rman-resources-cpu',\n          data: { queue: $data, resources: maxChildResources, name: 'maxChildResources-cpu' } } --><!-- /ko -->\n    </td>\n    <td class=\"text-right border-right\">\n        <!-- ko template: { if: maxResources().isSinglePercentage(), name: 'tmpl-rman-resources-cpu',\n          data: { queue: $data, resources: maxResources, name: 'maxResources-cpu'} } --><!-- /ko -->\n\n        <!-- ko template: { if: !maxResources().isSinglePercentage(), name: 'tmpl-rman-resources-memory',\n          data: { queue: $data, resources: maxResources, name: 'maxResources-memory'} } --><!-- /ko -->\n\n        <!-- ko if:  maxChildResources().memory() !== '' || maxChildResources().memoryPercent() !== '' -->\n          <!-- ko template: { if: maxChildResources().isSinglePercentage(), name: 'tmpl-rman-resources-cpu',\n            data: { queue: $data, resources: maxChildResources, name: 'maxChildResources-cpu' } } --><!-- /ko -->\n\n          <!-- ko template: { if: !maxChildResources().isSinglePercentage(), name: 'tmpl-rman-resources-memory',\n            data: { queue: $data, resources: maxChildResources, name: 'maxChildResources-memory' } } --><!-- /ko -->\n        <!-- /ko -->\n    </td>\n    <td class=\"text-right\">\n        ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\" data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 0, 'maxRunningApps')}\">");
      } else {
        jamonWriter.write("<div>");
      }
      // Going through tmpl-rman-value-or-dash means a falsy value shows a dash: with
      // maxRunningApps at 0 or '', the cell reads '-' rather than '0'.
      jamonWriter.write("\n            <!-- ko template: { name: 'tmpl-rman-value-or-dash', data: { value: maxRunningApps(), unit: ''} } --><!-- /ko -->\n        </div>\n    </td>\n    <td class=\"text-center border-left\">\n        ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\" data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 1, 'schedulingPolicy')}\">");
      } else {
        jamonWriter.write("<div>");
      }
      // Only values equal to 'drf', 'fair' or 'fifo' produce a label; any other policy string
      // leaves the cell empty while it stays clickable.
      jamonWriter.write("\n            <span data-bind=\"i18n: {key: 'ui.rman.pool.message.schedulePolicy.drf.desc', attributeName: 'title'}, visible: schedulingPolicy() === 'drf'\">DRF</span>\n            <span data-bind=\"i18n: {key: 'ui.rman.pool.message.schedulePolicy.fair.desc', attributeName: 'title'}, visible: schedulingPolicy() === 'fair'\">FAIR</span>\n            <span data-bind=\"i18n: {key: 'ui.rman.pool.message.schedulePolicy.fifo.desc', attributeName: 'title'}, visible: schedulingPolicy() === 'fifo'\">FIFO</span>\n        </div>\n    </td>\n    <td class=\"text-center\">\n      <div data-bind=\"visible: $root.isFairsharePreemptionEnabled()\">\n        ");
      if (m_hasServiceConfigAuthority) {
        // The four preemption cells pass the same number, 2, with their own field names, and each
        // sits inside a wrapper that is hidden when $root.isFairsharePreemptionEnabled() is false,
        // so the values are still bound but not shown.
        jamonWriter.write("<div class=\"clickable\" data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 2, 'allowPreemptionFrom');}\">");
      } else {
        jamonWriter.write("<div>");
      }
      // The first span binds visible to the observable itself and the second to its negation, so
      // for any value exactly one of true or false is displayed.
      jamonWriter.write("\n            <span data-bind=\"visible: allowPreemptionFrom, i18n: 'ui.rman.pool.true'\"></span>\n            <span data-bind=\"visible: !allowPreemptionFrom(), i18n: 'ui.rman.pool.false'\"></span>\n        </div>\n      </div>\n    </td>\n    <td class=\"text-center\">\n      <div data-bind=\"visible: $root.isFairsharePreemptionEnabled()\">\n        ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\" data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 2, 'fairSharePreemptionThreshold');}\">");
      } else {
        jamonWriter.write("<div>");
      }
      jamonWriter.write("\n          <span data-bind=\"text: fairSharePreemptionThreshold\"></span>\n        </div>\n      </div>\n    </td>\n    <td class=\"text-center\">\n        <div data-bind=\"visible: $root.isFairsharePreemptionEnabled()\">\n          ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\" data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 2, 'fairSharePreemptionTimeout');}\">");
      } else {
        jamonWriter.write("<div>");
      }
      // The timeout and its seconds label appear only when the value is not the empty string; an
      // unset timeout leaves the cell blank rather than showing a dash.
      jamonWriter.write("\n          <span data-bind=\"visible: fairSharePreemptionTimeout() !== ''\">\n            <span data-bind=\"text: fairSharePreemptionTimeout\"></span> <span class=\"help-inline\" data-bind=\"i18n: 'ui.rman.pool.seconds'\"></span>\n          </span>\n          </div>\n        </div>\n    </td>\n    <td class=\"text-center\">\n        <div data-bind=\"visible: $root.isFairsharePreemptionEnabled()\">\n          ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\" data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 2, 'minSharePreemptionTimeout');}\">");
      } else {
        jamonWriter.write("<div>");
      }
      // Both ACL cells render content only when ACLs are enabled and the admin ACL is not '*'.
      // This mirrors the header condition, so when the header shows a warning link instead, these
      // cells stay empty.
      jamonWriter.write("\n           <span data-bind=\"visible: minSharePreemptionTimeout() !== ''\">\n             <span data-bind=\"text: minSharePreemptionTimeout\"></span> <span class=\"help-inline\" data-bind=\"i18n: 'ui.rman.pool.seconds'\"></span>\n           </span>\n          </div>\n        </div>\n    </td>\n    <td class=\"text-center border-left\">\n    <!-- ko if: $root.queuesTable.options.isACLEnabled -->\n        <!-- ko if: $root.queuesTable.options.adminACL !== '*' -->\n        ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\" data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 4, 'aclSubmitMode');}\">");
      } else {
        jamonWriter.write("<div>");
      }
      jamonWriter.write("\n          <!-- ko template: {name: 'tmpl-rman-queue-acl-submit'} --><!-- /ko -->\n        </div>\n        <!-- /ko -->\n    <!-- /ko -->\n    </td>\n    <td class=\"text-center border-right\">\n    <!-- ko if: $root.queuesTable.options.isACLEnabled -->\n        <!-- ko if: $root.queuesTable.options.adminACL !== '*' -->\n        ");
      if (m_hasServiceConfigAuthority) {
        // Admin ACL edits pass 5, submit ACL edits pass 4; the Impala section reuses 4 for its own
        // submit cell.
        jamonWriter.write("<div class=\"clickable\" data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 5, 'aclAdminMode');}\">");
      } else {
        jamonWriter.write("<div>");
      }
      // The Impala cells follow the YARN block in the same row, so a view with both flags set
      // shows both sets of columns side by side.
      jamonWriter.write("\n          <!-- ko template: {name: 'tmpl-rman-queue-acl-admin'} --><!-- /ko -->\n        </div>\n        <!-- /ko -->\n    <!-- /ko -->\n    </td>\n    <!-- /ko -->\n    <!-- ko if: $root.queuesTable.options.showImpala -->\n    <td class=\"text-right border-left\">\n        ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\"  data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 0, 'impalaMaxMemory')}\">");
      } else {
        jamonWriter.write("<div>");
      }
      jamonWriter.write("\n            <ko-input-with-units-readonly params=\"value: impalaMaxMemory, units: ");
      // STRICT_HTML escaping matters because the JSON sits inside a double-quoted params
      // attribute; any double quote in it would otherwise end the attribute early.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(unitsForMB), jamonWriter);
      jamonWriter.write("\"></ko-input-with-units-readonly>\n            <span class=\"text-muted\" data-bind=\"visible: impalaMaxMemory() === '', text: $root.queuesTable.options.defaultValues.impalaMaxMemory\"></span>\n        </div>\n    </td>\n    <td class=\"text-right\">\n        ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\" data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 0, 'impalaMaxRunningQueries')}\">");
      } else {
        jamonWriter.write("<div>");
      }
      // An empty value falls back to the configured default, shown in muted text, so the user can
      // tell an inherited default from a value set on this pool.
      jamonWriter.write("\n            <span data-bind=\"css: { 'text-muted': impalaMaxRunningQueries() === ''}, text: impalaMaxRunningQueries() !== '' ? impalaMaxRunningQueries() : $root.queuesTable.options.defaultValues.impalaMaxRunningQueries\"></span>\n        </div>\n    </td>\n    <td class=\"text-right\">\n        ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\"  data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 0, 'impalaMaxQueuedQueries')}\">");
      } else {
        jamonWriter.write("<div>");
      }
      jamonWriter.write("\n            <span data-bind=\"css: { 'text-muted': impalaMaxQueuedQueries() === ''}, text: impalaMaxQueuedQueries() !== '' ? impalaMaxQueuedQueries() : $root.queuesTable.options.defaultValues.impalaMaxQueuedQueries\"></span>\n        </div>\n    </td>\n    <td class=\"text-right\">\n        ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\"  data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 0, 'impalaQueueTimeout')}\">");
      } else {
        jamonWriter.write("<div>");
      }
      jamonWriter.write("\n            <ko-input-with-units-readonly params=\"value: impalaQueueTimeout, units: ");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(unitsForMS), jamonWriter);
      // The next three cells exist only when $root.queuesTable.showImpalaMinMaxQueryMemLimits
      // holds, the same flag that widens the Impala header span from 5 to 8.
      jamonWriter.write("\"></ko-input-with-units-readonly>\n            <span class=\"text-muted\" data-bind=\"visible: impalaQueueTimeout() === '', text: $root.queuesTable.options.defaultValues.impalaQueueTimeout\"></span>\n        </div>\n    </td>\n    <!-- ko if: $root.queuesTable.showImpalaMinMaxQueryMemLimits -->\n    <td class=\"text-right\">\n        ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\"  data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 0, 'impalaMinQueryMemLimit')}\">");
      } else {
        jamonWriter.write("<div>");
      }
      jamonWriter.write("\n            <ko-input-with-units-readonly params=\"value: impalaMinQueryMemLimit, units: ");
      // The minimum and maximum query memory limits use the bytes unit table, unlike max memory
      // and the default query limit, which use megabytes.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(unitsForByte), jamonWriter);
      jamonWriter.write("\"></ko-input-with-units-readonly>\n            <span class=\"text-muted\" data-bind=\"visible: impalaMinQueryMemLimit() === '', text: $root.queuesTable.options.defaultValues.impalaMinQueryMemLimit\"></span>\n        </div>\n    </td>\n    <td class=\"text-right\">\n        ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\"  data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 0, 'impalaMaxQueryMemLimit')}\">");
      } else {
        jamonWriter.write("<div>");
      }
      jamonWriter.write("\n            <ko-input-with-units-readonly params=\"value: impalaMaxQueryMemLimit, units: ");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(unitsForByte), jamonWriter);
      jamonWriter.write("\"></ko-input-with-units-readonly>\n            <span class=\"text-muted\" data-bind=\"visible: impalaMaxQueryMemLimit() === '', text: $root.queuesTable.options.defaultValues.impalaMaxQueryMemLimit\"></span>\n        </div>\n    </td>\n    <td class=\"text-right\">\n        ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\"  data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 0, 'impalaClampMemLimitQueryOption')}\">");
      } else {
        jamonWriter.write("<div>");
      }
      // When hideImpalaClampMemLimitQueryOption() is true, the text is forced to '' whatever the
      // stored value is.
      jamonWriter.write("\n            <span data-bind=\"css: { 'text-muted': hideImpalaClampMemLimitQueryOption()}, text: hideImpalaClampMemLimitQueryOption() ? '' : impalaClampMemLimitQueryOption()\"></span>\n        </div>\n    </td>\n    <!-- /ko -->\n    <td class=\"text-right border-right\">\n        ");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\"  data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 0, 'impalaDefaultQueryMemLimit')}\">");
      } else {
        jamonWriter.write("<div>");
      }
      jamonWriter.write("\n            <ko-input-with-units-readonly params=\"value: impalaDefaultQueryMemLimit, units: ");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(unitsForMB), jamonWriter);
      jamonWriter.write("\"></ko-input-with-units-readonly>\n            <span class=\"text-muted\" data-bind=\"visible: impalaDefaultQueryMemLimit() === '', text: $root.queuesTable.options.defaultValues.impalaDefaultQueryMemLimit\"></span>\n        </div>\n    </td>\n    <td class=\"text-center border-right\">\n        ");
      if (m_hasServiceConfigAuthority) {
        // The Impala section has a single ACL column using the submit template, and no admin
        // column.
        jamonWriter.write("<div class=\"clickable\"  data-bind=\"i18n: {key: 'ui.rman.pool.edit', attributeName: 'title'}, click: function() { $root.queuesTable.onEditEntry($data, 4, 'aclSubmitMode');}\">");
      } else {
        jamonWriter.write("<div>");
      }
      jamonWriter.write("\n          <!-- ko template: {name: 'tmpl-rman-queue-acl-submit'} --><!-- /ko -->\n        </div>\n    </td>\n\n    <!-- /ko -->\n    <td class=\"text-center\">\n    ");
      // The cell is always written so rows keep their column count; only its contents depend on
      // authority.
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("\n        <!-- ko template: {name: 'tmpl-rman-queue-actions'} --><!-- /ko -->\n    ");
      }
      // The resources templates get data of the form {queue, resources, name}, and name is passed
      // straight to onEditEntry as the field name; a minimum CPU cell, for example, calls
      // onEditEntry(queue, 0, 'minResources-cpu').
      jamonWriter.write("\n    </td>\n</tr>\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-resources-cpu\">\n");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\" data-bind=\"click: function() { $root.queuesTable.onEditEntry(queue, 0, name)}\">");
      } else {
        jamonWriter.write("<div>");
      }
      // With isShowingPercentage() true, cpuPercent is shown with a '%' unit, otherwise vcores
      // with 'vcores'; either way an empty or zero value becomes a dash through
      // tmpl-rman-value-or-dash.
      jamonWriter.write("\n  <!-- ko with: resources -->\n    <!-- ko template: { if: isShowingPercentage(), name: 'tmpl-rman-value-or-dash', data: { value: cpuPercent, unit: '%' } } --><!-- /ko -->\n    <!-- ko template: { if: !isShowingPercentage(), name: 'tmpl-rman-value-or-dash', data: { value: vcores, unit: 'vcores'} } --><!-- /ko -->\n  <!-- /ko -->\n</div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-resources-memory\">\n");
      if (m_hasServiceConfigAuthority) {
        jamonWriter.write("<div class=\"clickable\" data-bind=\"click: function() { $root.queuesTable.onEditEntry(queue, 0, name)}\">");
      } else {
        jamonWriter.write("<div>");
      }
      // In percentage mode, a single shared percentage is read from cpuPercent and a split one
      // from memoryPercent; outside percentage mode the raw memory value goes through the
      // read-only unit input, with a dash shown when it is ''.
      jamonWriter.write("\n  <!-- ko with: resources -->\n    <!-- ko if: isShowingPercentage -->\n      <!-- ko template: { if: isSinglePercentage(), name: 'tmpl-rman-value-or-dash', data: { value: cpuPercent, unit: '%' } } --><!-- /ko -->\n      <!-- ko template: { if: !isSinglePercentage(), name: 'tmpl-rman-value-or-dash', data: { value: memoryPercent, unit: '%' } } --><!-- /ko -->\n    <!-- /ko -->\n\n    <!-- ko ifnot: isShowingPercentage -->\n    <ko-input-with-units-readonly params=\"value: memory, units: ");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(unitsForMB), jamonWriter);
      // The fair-share templates write nothing unless showPercentage holds; memory goes through
      // formattedBytes. In both ACL templates, 'specific' with empty users and groups reads as
      // nobody on the root and as inherit on any other pool, and non-empty lists read as custom.
      // Create sub-pool is greyed out for 'fifo' pools, and clone and delete appear only for pools
      // whose parent is not the root node.
      jamonWriter.write("\"></ko-input-with-units-readonly>\n    <span data-bind=\"visible: memory() === ''\">-</span>\n    <!-- /ko -->\n  <!-- /ko -->\n</div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-fairshare-cpu\">\n<!-- ko if: showPercentage -->\n    <span data-bind=\"text: weightedVCore\"></span>\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-fairshare-memory\">\n<!-- ko if: showPercentage -->\n    <span data-bind=\"formattedBytes: weightedMemory\"></span>\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-value-or-dash\">\n<!-- ko if: value -->\n<span data-bind=\"text: value\"></span> <span data-bind=\"text: unit\"></span>\n<!-- /ko -->\n<!-- ko ifnot: value -->\n<span>-</span>\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-queue-acl-submit\">\n<!-- ko if: aclSubmitMode() === 'any' -->\n  <span data-bind=\"i18n: 'ui.rman.pool.anyone'\"></span>\n<!-- /ko -->\n<!-- ko if: aclSubmitMode() === 'specific' -->\n<span class=\"specific-acl\">\n  <!-- ko if:    aclSubmitUsers() === '' && aclSubmitGroups() === '' -->\n    <!-- ko if: isRoot --><span data-bind=\"i18n: 'ui.rman.pool.nobody'\"></span><!-- /ko -->\n    <!-- ko ifnot: isRoot --><span data-bind=\"i18n: 'ui.rman.pool.inherit'\"></span><!-- /ko -->\n  <!-- /ko -->\n  <!-- ko ifnot: aclSubmitUsers() === '' && aclSubmitGroups() === '' --><span data-bind=\"i18n: 'ui.rman.pool.custom'\"></span><!-- /ko -->\n</span>\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-queue-acl-admin\">\n<!-- ko if: aclAdminMode() === 'any' -->\n  <span data-bind=\"i18n: 'ui.rman.pool.anyone'\"></span>\n<!-- /ko -->\n<!-- ko if: aclAdminMode() === 'specific' -->\n<span class=\"specific-acl\">\n  <!-- ko if:    aclAdminUsers() === '' && aclAdminGroups() === '' -->\n    <!-- ko if: isRoot --><span data-bind=\"i18n: 'ui.rman.pool.nobody'\"></span><!-- /ko -->\n    <!-- ko ifnot: isRoot --><span data-bind=\"i18n: 'ui.rman.pool.inherit'\"></span><!-- /ko -->\n  <!-- /ko -->\n  <!-- ko ifnot: aclAdminUsers() === '' && aclAdminGroups() === '' --><span data-bind=\"i18n: 'ui.rman.pool.custom'\"></span><!-- /ko -->\n</span>\n<!-- /ko -->\n</script>\n\n\n<!-- Renders Pool actions. $data is a Queue -->\n<script type=\"text/html\" id=\"tmpl-rman-queue-actions\">\n<div class=\"btn-group pull-right cui-flex\">\n    <button class=\"btn btn-default btn-sm\" data-bind=\"i18n: 'ui.rman.pool.edit', click: function() { $root.queuesTable.onEditEntry($data); }\">\n    </button>\n    <button class=\"btn btn-default btn-sm dropdown-toggle\" data-toggle=\"dropdown\">\n        <span class=\"caret\"></span>\n    </button>\n    <ul class=\"dropdown-menu\">\n        <!-- ko if: $root.options.showYARN -->\n        <li data-bind=\"css: { disabled : $data.schedulingPolicy() === 'fifo' }\">\n            <!-- ko ifnot: schedulingPolicy() === 'fifo' -->\n            <a href=\"#\" data-bind=\"click: function() { $root.queuesTable.onAddEntry($data); }, i18n: 'ui.rman.pool.createSubPool'\">\n            </a>\n            <!-- /ko -->\n\n            <!-- ko if: schedulingPolicy() === 'fifo' -->\n            <a href=\"#\" data-bind=\"i18n: {key: 'ui.rman.pool.fifoCannotAddSubPool', attributeName: 'title'}\">\n              <span data-bind=\"i18n: 'ui.rman.pool.createSubPool'\"></span>\n            </a>\n            <!-- /ko -->\n        </li>\n        <!-- /ko -->\n\n        <!-- ko if: $root.options.showYARN && $data.parent !== $root.queuesTable.rootNode -->\n        <li class=\"divider\"></li>\n        <!-- /ko -->\n\n        <!-- ko if: $data.parent !== $root.queuesTable.rootNode -->\n        <li>\n            <a href=\"#\" data-bind=\"click: function() { $root.queuesTable.onCloneEntry($data); }, i18n: 'ui.rman.pool.clone'\">\n            </a>\n        </li>\n        <li>\n            <a href=\"#\" data-bind=\"click: function() { $root.queuesTable.onRemoveEntry($data); }, i18n: 'ui.rman.pool.delete'\">\n            </a>\n        </li>\n        <!-- /ko -->\n    </ul>\n</div>\n</script>\n\n");
      /* Include */
      com.wellerix.server.web.cmf.rman.pools.include.QueueDefaultDialog queueDefaultDialog = new com.wellerix.server.web.cmf.rman.pools.include.QueueDefaultDialog(getTemplateManager());
      // The included dialog is built on this template's TemplateManager and writes into the same
      // writer, so its markup follows the scripts above in the same response.
      queueDefaultDialog.renderNoFlush(jamonWriter);
      jamonWriter.write("\n<!-- Renders the Add/Edit Pool dialog. $data is a QueueDialog -->\n");
      /* Include */
      com.wellerix.server.web.cmf.rman.pools.include.QueueDialog queueDialog = new com.wellerix.server.web.cmf.rman.pools.include.QueueDialog(getTemplateManager());
      // The total configured memory read in the constructor is handed to the included QueueDialog
      // here.
      queueDialog.renderNoFlush(jamonWriter , m_totalConfiguredMemory);
      
      jamonWriter.write("\n");
    
  }
  /**
   * Written only in the authority branch, without escaping.
   */
  private String m_summary;
  /**
   * Passed through unchanged to QueueDialog; this class does no arithmetic on it.
   */
  private long m_totalConfiguredMemory;
  /**
   * Checked once for the top block and again at every editable cell, the actions header and cell,
   * and the resource templates.
   */
  private boolean m_hasServiceConfigAuthority;
  
}
