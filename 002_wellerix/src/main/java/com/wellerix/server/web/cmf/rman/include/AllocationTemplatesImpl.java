/*
 * Writes a fixed block of Knockout.js client-side templates, each wrapped in a script tag of type
 * text/html with an id, with localized labels from I18n.t placed between the literal chunks. The
 * page's view models render these templates by id: the simple allocation table, the advanced
 * review content with its service and role configuration tables, the shared config input cell and
 * the filter bar. Templates refer to each other by id; for example, the role config row pulls in
 * the cell, subtotal and same-across-all templates. Renaming an id therefore means updating every
 * reference in this output and in pages that embed it, such as BasicAllocationStepImpl. The
 * template takes no arguments, so only the looked-up strings vary.
 */
package com.wellerix.server.web.cmf.rman.include;

import com.wellerix.server.web.common.I18n;

/**
 * Implementation side of the AllocationTemplates template. It keeps no fields, so every render
 * writes the same markup apart from the localized text.
 */
public class AllocationTemplatesImpl
  extends org.jamon.AbstractTemplateImpl
  implements AllocationTemplates.Intf
{
  
    /**
     * There are no optional arguments to fill in, so the ImplData is returned unchanged.
     */
    protected static AllocationTemplates.ImplData __jamon_setOptionalArguments(AllocationTemplates.ImplData p_implData)
    {
      return p_implData;
    }
    
    /**
     * Runs the optional-argument hook before handing the data to the base class, in the same order
     * BasicAllocationStepImpl uses.
     */
    public AllocationTemplatesImpl(org.jamon.TemplateManager p_templateManager, AllocationTemplates.ImplData p_implData)
    {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    }
    
    /**
     * Writes the whole template set without flushing, leaving that to the caller. An IOException
     * from the writer stops output partway and leaves a truncated block.
     */
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      // Header labels go through HTML escaping, so a translation containing angle brackets or
      // ampersands shows as text rather than markup.
      jamonWriter.write("<script type=\"text/html\" id=\"tmpl-allocation-simple-table\">\n<table class=\"table static-allocation-table-simple\">\n    <thead>\n        <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.service")), jamonWriter);
      jamonWriter.write("</th>\n        <th class=\"text-right\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rman.allocation")), jamonWriter);
      // The rows come from tmpl-allocation-service-and-value repeated over serviceAllocations. The
      // footer total takes the error class whenever isValid() is false.
      jamonWriter.write(" %</th>\n    </thead>\n    <tbody>\n        <!-- ko template:{name: 'tmpl-allocation-service-and-value', foreach: serviceAllocations} --><!-- /ko -->\n    </tbody>\n    <tfoot>\n        <td><span class=\"form-control-static\" data-bind=\"css: {error: !isValid()}\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.total")), jamonWriter);
      jamonWriter.write("</span></td>\n        <td class=\"text-right\">\n            <i title=\"");
      // STRICT_HTML is used because the value lands inside a double-quoted title attribute, where
      // quote characters in the translation must be escaped too.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rman.totalMustBe100")), jamonWriter);
      // The warning icon starts with display:none, so it stays hidden until Knockout applies
      // bindings. After that it shows only when the total is invalid and isFilled() is true; an
      // unfilled table gets the red total but no icon. Each service row hides its percentage input
      // while isUsingYARN() is true. The main-content help paragraph picks the basic or the
      // advanced message from basicOrAdvanced().
      jamonWriter.write("\" class=\"warn fa fa-warning\" data-bind=\"visible: !isValid() && isFilled()\" style=\"display:none\"></i>\n            <span data-bind=\"css: {error: !isValid()}, text: total\"></span> <span data-bind=\"css: {error: !isValid()}\" class=\"form-control-static\">%</span>\n        </td>\n    </tfoot>\n</table>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-allocation-service-and-value\">\n<tr>\n    <td class=\"nowrap serviceName\">\n        <i aria-hidden=\"true\" data-bind=\"attr: {class: 'serviceIcon ' + service().serviceType + 'ServiceIcon'}\"></i> <span class=\"form-control-static\" data-bind=\"text: service().displayName\"></span>\n    </td>\n    <td class=\"text-right\" data-bind=\"css: { 'text-danger': !isValid() }\">\n        <span data-bind=\"visible: !isUsingYARN()\">\n            <input type=\"text\" class=\"form-control number text-right input-mini\" data-bind=\"textInput: value\"/> <span class=\"form-control-static\">%</span>\n        </span>\n    </td>\n</tr>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-allocation-main-content\">\n    <p data-bind=\"visible: loaded\" style=\"display: none\">\n      <!-- ko if: basicOrAdvanced() === 'basic' -->\n      ");
      // The second argument is a Knockout binding expression passed to the lookup. The result is
      // written unescaped, so whatever markup the message forms with it is bound by Knockout like
      // the rest of the template.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rman.allocation.review.basic.help.desc",
              "click: useAdvanced")), jamonWriter);
      jamonWriter.write("\n      <!-- /ko -->\n      <!-- ko if: basicOrAdvanced() === 'advanced' -->\n      ");
      // Also written unescaped, so the advanced help text keeps any markup of its own.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rman.allocation.review.advanced.help.desc")), jamonWriter);
      // The content div stays hidden until loaded is true. It then renders the summary tables, the
      // service config tables and the role config tables in that order, each as a foreach over its
      // view-model array. The role config table has six columns: the name header spans two
      // (service name and the same-across-all checkbox), followed by host count, value, subtotal
      // and percentage.
      jamonWriter.write("\n      <!-- /ko -->\n    </p>\n\n    <div class=\"form-inline\" data-bind=\"visible: loaded\" style=\"display: none\">\n        <!-- ko template:{name:'tmpl-rman-serviceSummaryTable', foreach: $data.summaryTables } --><!-- /ko -->\n        <!-- ko template:{name:'tmpl-rman-service-config-tables', foreach: serviceConfigTables} --><!-- /ko -->\n        <!-- ko template:{name:'tmpl-rman-role-config-tables', foreach: roleConfigTables} --><!-- /ko -->\n   </div><!-- row-fluid keep -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-role-config-tables\">\n<div data-bind=\"visible: match\" style=\"display: none\">\n<table class=\"table static-allocation-table\">\n    <thead>\n        <tr>\n            <th colspan=\"2\">\n                <span data-bind=\"text: displayName\"></span>\n                <!-- ko component: helpDescriptionIcon --><!-- /ko -->\n            </th>\n            <th class=\"text-right hosts-count\">\n                <span>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.nHosts")), jamonWriter);
      jamonWriter.write("</span>\n            </th>\n            <th class=\"text-right content\">\n                <span>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.value")), jamonWriter);
      jamonWriter.write("</span>\n            </th>\n            <th class=\"text-right weighted\">\n                <span>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.subtotal")), jamonWriter);
      // The table body repeats tmpl-rman-role-config-row over rows.
      jamonWriter.write("</span>\n            </th>\n            <th class=\"text-right percent\">\n                <!-- ko if: showPercentage -->\n                <span>%</span>\n                <!-- /ko -->\n            </th>\n        </tr>\n    </thead>\n    <tbody>\n        <!-- ko template:{ name: 'tmpl-rman-role-config-row', foreach: rows } --><!-- /ko -->\n\n        <!-- ko if: hasOtherRows() && otherTotal() !== 0 -->\n        <tr>\n            <td>\n                <span>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.other")), jamonWriter);
      // The Other row appears only when hasOtherRows() is true and otherTotal() is not exactly
      // zero, so a zero remainder is hidden. Its three empty cells keep the total and percent in
      // their columns. The footer needs more than one row and showPercentage, and its percentage
      // is the literal 100.0%, not a computed value.
      jamonWriter.write("</span>\n            </td>\n            <td></td>\n            <td></td>\n            <td></td>\n            <td class=\"text-right\">\n                <span data-bind=\"text: otherTotal\"></span>\n            </td>\n            <td class=\"text-right percent\">\n                <!-- ko if: showPercentage -->\n                <span data-bind=\"text: otherTotalAsPercent\"></span>\n                <!-- /ko -->\n            </td>\n        </tr>\n        <!-- /ko -->\n    </tbody>\n\n    <!-- ko if: rows().length > 1 && showPercentage -->\n    <tfoot>\n        <tr class=\"total bold\">\n            <td></td>\n            <td></td>\n            <td></td>\n            <td class=\"text-right\">\n                <span>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.total")), jamonWriter);
      // The service table header reads configs()[0], which only works because the enclosing ko if
      // requires at least one config. In the role cell template, the first cell ($index() 0) also
      // emits the service-name and same-across-all cells with rowspan equal to the cell count, so
      // later rows supply only four cells. Example: three cells give one row of six td elements
      // spanning three rows, then two rows of four. The row template adds a subtotal row only when
      // there is more than one cell and the table has more than one row.
      jamonWriter.write("</span>\n            </td>\n            <td class=\"text-right\">\n                <span data-bind=\"text: total\"></span>\n            </td>\n            <td class=\"text-right percent\">\n                <span>100.0%</span>\n            </td>\n        </tr>\n    </tfoot>\n    <!-- /ko -->\n</table>\n<br/>\n</div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-service-config-tables\">\n<!-- ko if: configs().length > 0 -->\n<div data-bind=\"visible: match\" style=\"display: none\">\n<table class=\"table static-allocation-table\">\n    <thead>\n        <tr>\n            <th>\n                <strong data-bind=\"text: configs()[0].serviceRef.displayName\"></strong>\n            </th>\n            <th class=\"text-right content\">\n                <span>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.value")), jamonWriter);
      // In the subtotal row, this label spans the host-count and value columns (colspan 2), which
      // keeps the row at six columns.
      jamonWriter.write("</span>\n            </th>\n        </tr>\n    </thead>\n    <tbody>\n        <!-- ko template:{ name: 'tmpl-rman-service-config', foreach: configs } --><!-- /ko -->\n    </tbody>\n</table>\n<br/>\n</div>\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-service-config\">\n<!-- ko if: match -->\n<tr data-bind=\"css: { active: $parent.showOtherRow() }\">\n    <td>\n        <span data-bind=\"text: property.displayName\"></span>\n        <!-- ko component: helpDescriptionIcon --><!-- /ko -->\n    </td>\n\n    <td class=\"text-right input content\">\n        <!-- ko template:{ name: 'tmpl-rman-config-input-cell' } --><!-- /ko -->\n    </td>\n</tr>\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-role-config-row\">\n<!-- ko if: match -->\n    <!-- ko template:{ name: 'tmpl-rman-role-config-row-same-across-all' } --><!-- /ko -->\n\n    <!-- ko template:{ name: 'tmpl-rman-role-config-cell', foreach: cells } --><!-- /ko -->\n    <!-- ko if: cells().length > 1 && $parents[0].rows().length !== 1 -->\n        <!-- ko template:{ name: 'tmpl-rman-role-config-row-subtotal' } --><!-- /ko -->\n    <!-- /ko -->\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-role-config-row-same-across-all\">\n<tr data-bind=\"css: { active: $parent.showOtherRow }, visible: sameAcrossAll\">\n    <td class=\"serviceName\">\n        <!-- ko template:{ name:  'tmpl-rman-role-config-service-name-role-type', data: cells()[0] } --><!-- /ko -->\n    </td>\n    <td class=\"text-right same-across-all text-muted\">\n        <!-- ko template:{ name:  'tmpl-rman-role-config-same-across-all' } --><!-- /ko -->\n    </td>\n    <td class=\"text-right hosts-count\">\n        <span data-bind=\"text: numOfHostsMessage\"></span>\n    </td>\n    <td class=\"text-right input content text-nowrap\">\n        <!-- ko template:{ name: 'tmpl-rman-config-input-cell', data: commonRoleConfig } --><!-- /ko -->\n    </td>\n    <td class=\"text-right weighted content text-nowrap\">\n        <span data-bind=\"text: subtotalAsHumanized\"></span>\n    </td>\n    <td class=\"text-right subtotal percent\">\n        <!-- ko if: $parent.showPercentage -->\n        <span data-bind=\"text: subtotalAsPercent\"></span>\n        <!-- /ko -->\n    </td>\n</tr>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-role-config-cell\">\n<tr data-bind=\"css: { active: $parents[1].showOtherRow() }, visible: !$parent.sameAcrossAll()\">\n    <!-- ko if: $index() === 0 -->\n    <td class=\"serviceName\" data-bind=\"attr: { rowspan: $parent.cells().length }\">\n        <!-- ko template: { name: 'tmpl-rman-role-config-service-name-role-type' } --><!-- /ko -->\n    </td>\n    <!-- /ko -->\n\n    <!-- ko if: $index() === 0 -->\n    <td class=\"text-right same-across-all\" data-bind=\"attr: { rowspan: $parent.cells().length }\">\n        <!-- ko template: { name: 'tmpl-rman-role-config-same-across-all', data: $parent } --><!-- /ko -->\n    </td>\n    <!-- /ko -->\n\n    <td class=\"text-right hosts-count\">\n        <span class=\"showPopover showTooltip\" data-bind=\"text: numOfHostsMessage, attr: { title: hostsTitle }\"></span>\n    </td>\n    <td class=\"text-right input content text-nowrap\">\n        <!-- ko template:{ name: 'tmpl-rman-config-input-cell' } --><!-- /ko -->\n    </td>\n\n    <td class=\"text-right weighted\">\n        <span data-bind=\"text: weightedAsHumanized\"></span>\n    </td>\n\n    <td class=\"text-right subtotal percent\"></td>\n</tr>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-role-config-row-subtotal\">\n<tr data-bind=\"css: { active: $parent.showOtherRow }, visible: !sameAcrossAll()\">\n    <td></td>\n    <td></td>\n    <td class=\"text-right subtotal\" colspan=\"2\">\n        <span>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.subtotal")), jamonWriter);
      // The same-across-all checkbox shows only when the allocation is not read-only and the row
      // has more than one cell. With a single cell there is nothing to make equal.
      jamonWriter.write("</span>\n    </td>\n    <td class=\"text-right weighted subtotal\">\n        <span data-bind=\"text: subtotalAsHumanized\"></span>\n    </td>\n    <td class=\"text-right subtotal percent\">\n        <!-- ko if: cells().length > 1 && $parent.showPercentage -->\n        <span data-bind=\"text: subtotalAsPercent\"></span>\n        <!-- /ko -->\n    </td>\n</tr>\n</script>\n\n\n<script type=\"text/html\" id=\"tmpl-rman-role-config-service-name-role-type\">\n    <i aria-hidden=\"true\" data-bind=\"attr: {class: 'serviceIcon ' + serviceRef.serviceType + 'ServiceIcon'}\"></i>\n    <span data-bind=\"text: serviceRef.displayName\"></span><span>:</span> <span data-bind=\"formattedRoleType: roleType\"></span>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-role-config-same-across-all\">\n    <span data-bind=\"visible: !$root.allocation.readonly() && cells().length > 1\">\n        <div class=\"checkbox showTooltip\" title=\"");
      // The tooltip text goes into a title attribute, hence the strict escaping.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rman.sameAcrossAllTip")), jamonWriter);
      jamonWriter.write("\">\n            <label>\n            <input data-bind=\"checked: sameAcrossAll\" type=\"checkbox\"/> ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rman.sameAcrossAll")), jamonWriter);
      // The shared input cell picks its control in order. A read-only allocation shows only
      // valueAsHumanized. Otherwise, a non-empty options list gives a select; an empty list gives
      // a checkbox for boolean properties, or else a text box updated after each keydown. A units
      // select bound to scale is added whenever unitsWithScales is non-empty. The old value shows
      // only when showOldValue is true and is marked as an error when isNew() is false. An
      // unsupported config renders an empty control group.
      jamonWriter.write("\n            </label>\n        </div>\n    </span>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-config-input-cell\">\n<div class=\"control-group\" data-bind=\"css: { error: !isValid() }\">\n\n<!-- ko if: isSupported -->\n\n<!-- ko if: $root.allocation.readonly() -->\n    <span data-bind=\"text: valueAsHumanized\"></span>\n<!-- /ko -->\n\n<!-- ko ifnot: $root.allocation.readonly() -->\n    <!-- ko if: options.length === 0 -->\n        <!-- ko if: property.isBoolean -->\n        <input type=\"checkbox\" data-bind=\"checked: inputValue\"/>\n        <!-- /ko -->\n\n        <!-- ko ifnot: property.isBoolean -->\n        <input type=\"text\" class=\"form-control text-right input-mini\" data-toggle=\"tooltip\"\n            data-bind=\"value: inputValue, valueUpdate: 'afterkeydown'\"/>\n        <!-- /ko -->\n    <!-- /ko -->\n\n    <!-- ko if: options.length > 0 -->\n    <select class=\"form-control input-medium\" data-bind=\"options: options, optionsText: 'label', optionsValue: 'value', value: inputValue\"></select>\n    <!-- /ko -->\n\n    <!-- ko if: unitsWithScales.length > 0 -->\n    <select class=\"form-control input-mini\" data-bind=\"options: unitsWithScales, optionsText: 'label', optionsValue: 'scale', value: scale\"></select>\n    <!-- /ko -->\n<!-- /ko -->\n\n    <br/>\n\n    <span class=\"old-value\" data-bind=\"visible: showOldValue, css: { error: !isNew(), default: isNew() && isValid() }\" style=\"display:none\">\n        <span data-bind=\"text: oldValueAsHumanized\"></span>\n    </span>\n\n<!-- /ko --><!-- isSupported -->\n\n</div><!-- control-group -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-serviceSummaryTable\">\n<div class=\"table-controls\">\n  ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("ui.filters")), jamonWriter);
      // The filter bar template is written last; it hosts filterDropdownComponent after a
      // localized prefix.
      jamonWriter.write(" <!-- ko component: filterDropdownComponent --><!-- /ko -->\n</div>\n</script>\n\n");
    }
    
}
