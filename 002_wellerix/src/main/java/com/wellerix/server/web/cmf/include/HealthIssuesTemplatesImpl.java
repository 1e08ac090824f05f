/*
 * Writes the client-side markup for the health-issues panel. It first renders a suppress dialog in
 * health-test mode, then a run of Knockout templates inside script blocks of type text/html, which
 * the browser keeps as inert text for the page's view model to look up by id. The filter,
 * view-tab, check-list, entity-list, entity, check, level and no-results templates refer to one
 * another by those ids. Only three spots take server-side values: the "/cmf/" prefix of each
 * check-details link, and the red and yellow health icons inside the level template.
 */
package com.wellerix.server.web.cmf.include;

/**
 * Built with a template manager and the HistorySearch-style ImplData of HealthIssuesTemplates, and
 * used through that type's Intf.
 */
public class HealthIssuesTemplatesImpl extends
        org.jamon.AbstractTemplateImpl
        implements
        com.wellerix.server.web.cmf.include.HealthIssuesTemplates.Intf
{
    /**
     * No optional arguments are declared, so there are no defaults to fill in and the data comes
     * back unchanged.
     */
    protected static com.wellerix.server.web.cmf.include.HealthIssuesTemplates.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.HealthIssuesTemplates.ImplData p_implData)
    {
        return p_implData;
    }
    /**
     * The data is passed through the defaults hook before the base class stores it, so any
     * defaults are in place before rendering can read them.
     */
    public HealthIssuesTemplatesImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.HealthIssuesTemplates.ImplData p_implData)
    {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    }

  /**
   * Writes everything to the given writer but never flushes it, so flushing is left to whoever
   * called it.
   */
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The dialog comes before the templates and goes to the same writer, so its markup lands ahead
    // of the script blocks in the page.
    com.wellerix.server.web.cmf.include.SuppressDialog suppressDialog = new com.wellerix.server.web.cmf.include.SuppressDialog(getTemplateManager());
    suppressDialog.setForHealthTest(true);
    suppressDialog.renderNoFlush(jamonWriter);
    // The filter toggle shows only when both the red and the yellow counts are non-zero and
    // suppressed tests are hidden. Each view tab shows only when its list is non-empty. The check
    // list adds a "not shown" line when fewer rows are bound than exist, for example 10 of 25.
    // Entities are listed by type in the fixed order SERVICE, ROLE, HOST. The literal stops inside
    // a quoted string in a data-bind expression, so the next write has to supply the path prefix
    // there.
    jamonWriter.write("\n\n<script type=\"text/html\" id=\"template-health-issues-filter\">\n    <!-- ko if: redLevelCount() !== 0 && yellowLevelCount() !== 0 && !showingSuppressed() -->\n    <p class=\"health-filter-toggle\">\n      <a href=\"#\" data-bind=\"click: toggleAllShown, text: showOtherMessage, visible: !allShown()\"></a>\n      <a href=\"#\" data-bind=\"click: toggleAllShown, text: hideOtherMessage, visible: allShown()\"></a>\n    </p>\n    <!-- /ko -->\n    <div data-bind=\"fadeVisible: { value: hasSuppressions, speed: 'normal' }, visible: hasSuppressions\" class=\"suppressed-toggle\" style=\"display:none;\">\n      <a href=\"#\" data-bind=\"click: toggleShowingSuppressed, text: showSuppressedMessage, visible: !showingSuppressed()\"></a>\n      <a href=\"#\" data-bind=\"click: toggleShowingSuppressed, visible: showingSuppressed, i18n: 'ui.healthIssues.hideSuppressedTests'\"></a>\n    </div>\n</script>\n\n<script type=\"text/html\" id=\"template-health-issues-view\">\n    <ul class=\"nav nav-tabs\">\n      <!-- ko if: unhealthyEntities().length !== 0 -->\n      <li data-bind=\"css: {active: view() === 'ENTITY'}\">\n        <a href=\"#\" class=\"showTooltip\" data-bind=\"click: setViewToEntity, i18n: {key: 'ui.healthIssues.organizeByEntityTooltip', attributeName: 'title'}\">\n          <span data-bind=\"i18n: 'ui.healthIssues.organizeByEntity'\"></span>\n        </a>\n      </li>\n      <!-- /ko -->\n      <!-- ko if: unhealthyChecks().length !== 0 -->\n      <li data-bind=\"css: {active: view() === 'CHECK'}\">\n        <a href=\"#\" class=\"showTooltip\" data-bind=\"click: setViewToCheck, i18n: {key: 'ui.healthIssues.organizeByHealthCheckTooltip', attributeName: 'title'}\">\n          <span data-bind=\"i18n: 'ui.healthIssues.organizeByHealthCheck'\"></span>\n        </a>\n      </li>\n      <!-- /ko -->\n    </ul>\n</script>\n\n<script type=\"text/html\" id=\"template-health-issues-check-list\">\n    <ul class=\"issues-list list-unstyled unstyled health-issues-check-list\" data-bind=\"visible: showChecks()\">\n        <!-- ko template: {name: 'template-health-issues-check', foreach: unhealthyCheckRows} -->\n        <!-- /ko -->\n        <!-- ko if: unhealthyCheckRows().length < totalUnhealthyChecks() -->\n        <li class=\"bold\"><span data-bind=\"text: notShownString\"></span></li>\n        <!-- /ko -->\n    </ul>\n</script>\n\n<script type=\"text/html\" id=\"template-health-issues-entity-list\">\n    <ul class=\"issues-list list-unstyled unstyled health-issues-entity-list\" data-bind=\"visible: !$parent.isClusterCollapsed(clusterName)\">\n        <!-- ko if: entityTypeToEntries.SERVICE -->\n                <!-- ko template: {name: 'template-health-issues-entity', foreach: entityTypeToEntries.SERVICE} -->\n                <!-- /ko -->\n                <!-- ko if: entityTypeToEntries.SERVICE.length < entityTypeToTotalUnhealthy.SERVICE -->\n                    <li><span data-bind=\"text: notShownString('SERVICE')\"></span></li>\n                <!-- /ko -->\n        <!-- /ko -->\n        <!-- ko if: entityTypeToEntries.ROLE -->\n                <!-- ko template: {name: 'template-health-issues-entity', foreach: entityTypeToEntries.ROLE} -->\n                <!-- /ko -->\n                <!-- ko if: entityTypeToEntries.ROLE.length < entityTypeToTotalUnhealthy.ROLE -->\n                    <li><span data-bind=\"text: notShownString('ROLE')\"></span></li>\n                <!-- /ko -->\n        <!-- /ko -->\n        <!-- ko if: entityTypeToEntries.HOST -->\n                <!-- ko template: {name: 'template-health-issues-entity', foreach: entityTypeToEntries.HOST} -->\n                <!-- /ko -->\n                <!-- ko if: entityTypeToEntries.HOST.length < entityTypeToTotalUnhealthy.HOST -->\n                    <li><span data-bind=\"text: notShownString('HOST')\"></span></li>\n                <!-- /ko -->\n        <!-- /ko -->\n    </ul>\n</script>\n\n<script type=\"text/html\" id=\"template-health-issues-entity\">\n    <li data-bind=\"visible: !allSuppressed() || $root.showingSuppressed()\">\n        <span class=\"entity-name\">\n          <span data-bind=\"template: {name: 'template-health-issues-level', data: $data}\"></span>\n          <a data-bind=\"text: name, attr: {href: entityStatusPageURL}\"></a>\n        </span>\n\n        <!-- ko if: extraLinks.length -->\n        <div class=\"btn-group inlineBlock\">\n          <a href=\"#\" aria-haspopup=\"true\" class=\"btn btn-link dropdown-toggle\" data-toggle=\"dropdown\">\n            <span class=\"dropdown-text\" data-bind=\"i18n: 'ui.healthIssues.logFiles'\"></span><b aria-hidden=\"true\" class=\"caret\"></b>\n          </a>\n          <ul class=\"dropdown-menu pull-right\" role=\"menu\">\n            <!-- ko foreach: extraLinks -->\n            <li data-bind=\"safeHTML: $data\"></li>\n            <!-- /ko -->\n          </ul>\n        </div>\n        <!-- /ko -->\n\n        <ul class=\"details list-unstyled unstyled\" data-bind=\"foreach: unhealthyChecks\">\n          <li data-bind=\"visible: !suppressed() || $root.showingSuppressed()\">\n            <span data-bind=\"template: {name: 'template-health-issues-level', data: $data}\"></span>\n            <i class=\"fa fa-eye-slash\" data-bind=\"visible: suppressed, i18n: {key: 'ui.healthIssues.suppressed', attributeName: 'title'}\"></i>\n            <!-- ko if: entityType === 'SERVICE' -->\n            <a data-timemarker=\"\" data-bind=\"href: '");
    // The HTML-escaped "/cmf/" is placed inside the JavaScript string, so the browser builds
    // "/cmf/services/" + entityId + "/checkDetails?...&healthTestName=" + testIdentifier; with
    // entityId 12 the link starts "/cmf/services/12/checkDetails".
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    // Finishes the service link and opens the host branch, which needs the same prefix written
    // just after its opening quote.
    jamonWriter.write("services/' + entityId + '/checkDetails?timestamp=0&currentMode=true&healthTestName=' + testIdentifier, text:name\"></a>\n            <!-- /ko -->\n            <!-- ko if: entityType === 'HOST' -->\n            <a data-timemarker=\"\" data-bind=\"href: '");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    // Host links go under hardware/hosts/ rather than services/, so this literal must follow the
    // host prefix write and no other.
    jamonWriter.write("hardware/hosts/' + entityId + '/checkDetails?timestamp=0&currentMode=true&healthTestName=' + testIdentifier, text:name\"></a>\n            <!-- /ko -->\n            <!-- ko if: entityType === 'ROLE' -->\n            <a data-timemarker=\"\" data-bind=\"href: '");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    // Role links use service id 0 followed by instances/ and the role's entityId. The check
    // template links straight to the entity when exactly one entity failed the check, and
    // otherwise shows a hidden nested list opened by a toggler. The literal ends inside the RED
    // branch of the level template, so the icon written next is placed in that branch.
    jamonWriter.write("services/0/instances/' + entityId + '/checkDetails?timestamp=0&currentMode=true&healthTestName=' + testIdentifier, text:name\"></a>\n            <!-- /ko -->\n            <div class=\"notification-controls\" data-bind=\"component: {name: 'ko-notification-controls', params: { notification: $data } }\"></div>\n          </li>\n        </ul>\n    </li>\n</script>\n\n<script type=\"text/html\" id=\"template-health-issues-check\">\n        <li class=\"wrap\">\n            <span data-bind=\"template: {name: 'template-health-issues-level', data: $data}\"></span>\n            <!-- ko if: entities.length === 1 -->\n                <a data-bind=\"attr: {href : entities[0].entityStatusPageURL, title: entities[0].name} \">\n                    <span data-bind=\"text: number\"></span>\n                    <span data-bind=\"text: name\"></span>\n                </a>\n            <!-- /ko -->\n            <!-- ko ifnot: entities.length === 1 -->\n                <a class=\"Toggler\"  data-element-direction=\"next\" data-element-selector=\"ul\"><span data-bind=\"text: number\"></span> <span data-bind=\"text: name\"></span></a>\n                <ul style=\"display: none\">\n                  <!-- ko foreach: entities -->\n                  <li>\n                    <a data-bind=\"attr: {href : $data.entityStatusPageURL, title: $data.name} \">\n                      <span data-bind=\"text: name\"></span>\n                    </a>\n                  </li>\n                  <!-- /ko -->\n                </ul>\n            <!-- /ko -->\n        </li>\n</script>\n\n<script type=\"text/html\" id=\"template-health-issues-level\">\n    <!-- ko if: health === 'RED' -->\n        ");
    // The icon is rendered once on the server as static markup, and Knockout copies it each time
    // the level template is applied to a red item.
    com.wellerix.server.web.cmf.include.DisplayStatusAndIcon badHealthIcon = new com.wellerix.server.web.cmf.include.DisplayStatusAndIcon(getTemplateManager());
    badHealthIcon.setIconSize("tiny");
    badHealthIcon.setShowText(false);
    // Tiny size with text turned off, so only the icon goes into the line next to the name.
    badHealthIcon.renderNoFlush(jamonWriter, com.wellerix.cmf.model.DisplayStatus.BAD_HEALTH);
    // Closes the RED branch and opens the YELLOW one, so each level gets its own icon.
    jamonWriter.write("\n    <!-- /ko -->\n    <!-- ko if: health === 'YELLOW' -->\n        ");
    // Set up the same way as the red icon, but with the concerning status, so the two levels
    // differ only in the status passed.
    com.wellerix.server.web.cmf.include.DisplayStatusAndIcon concerningHealthIcon = new com.wellerix.server.web.cmf.include.DisplayStatusAndIcon(getTemplateManager());
    concerningHealthIcon.setIconSize("tiny");
    concerningHealthIcon.setShowText(false);
    concerningHealthIcon.renderNoFlush(jamonWriter, com.wellerix.cmf.model.DisplayStatus.CONCERNING_HEALTH);
    // Closes the level template and adds the no-results message, which starts hidden with
    // display:none until its visible binding reports no results.
    jamonWriter.write("\n    <!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"template-health-issues-no-results\">\n  <p class=\"alert alert-success alert-with-icon\" data-bind=\"visible: isNoResults(), i18n: 'ui.healthIssues.noHealthIssues'\" style=\"display: none\"></p>\n</script>\n");
  }

}
