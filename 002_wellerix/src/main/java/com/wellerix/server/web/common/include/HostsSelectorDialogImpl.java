/*
 * Renders, as a Jamon template implementation, a modal dialog in which the user picks hosts from a
 * sortable, paginated table showing each host's name, IP address, rack, cores, physical memory,
 * existing roles and added roles. The static defaulting method fills unset optional arguments
 * before the base dialog constructor sees them, and the constructor then copies the resolved
 * values into fields. The overridden hooks supply the body, title, footer and trailing markup of
 * the dialog base class. The emitted HTML carries Knockout data-bind attributes for a client-side
 * view model. The end hook defines the text/html script templates that the body refers to by id,
 * so both must be on the page together.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

public class HostsSelectorDialogImpl
  extends ModalDialogBaseImpl
  implements HostsSelectorDialog.Intf
{

  /**
   * Resolved option values, copied from the implementation data only after defaults have been
   * applied.
   */
  private final java.lang.String dialogClass;

  private final java.lang.String id;

  private final boolean defaultVisible;

  private final java.lang.String templateId;

  private final boolean destroyOnClose;

  /**
   * Fills each optional argument the caller left at its default with this dialog's value, then
   * hands the same object to the base class's method so its own options are defaulted too. The
   * mutated argument is returned, which lets the constructor call this inline. For example, an
   * unset templateId becomes "tmpl-hosts-selection-dialog" while a caller-supplied one is kept.
   */
  protected static HostsSelectorDialog.ImplData __jamon_setOptionalArguments(final HostsSelectorDialog.ImplData p_implData)
  {
    if (!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getTemplateId__IsNotDefault())
    {
      p_implData.setTemplateId("tmpl-hosts-selection-dialog");
    }
    if (!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-xl entry-selection-dialog");
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HostsSelectorDialogImpl(org.jamon.TemplateManager p_templateManager, HostsSelectorDialog.ImplData p_implData)
  {
    // Defaulting must happen inside the super call, since the base constructor runs first and
    // would otherwise see unset options.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after super so the fields hold the defaulted values rather than the caller's unset
    // ones.
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    templateId = p_implData.getTemplateId();
    destroyOnClose = p_implData.getDestroyOnClose();
  }

  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The with binding scopes every binding inside the div to koTable; a customMessage, when
    // present, replaces the localized warning and is inserted as HTML.
    jamonWriter.write("<div data-bind=\"with: koTable\">\n<p data-bind=\"visible: customMessage, safeHTML: customMessage\"></p>\n<p data-bind=\"ifnot: customMessage\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.inspectRoleAssignments.warning")), jamonWriter);
    jamonWriter.write("</p>\n<p class=\"form-inline cui-search\">\n    <input type=\"search\" class=\"form-control input-xxlarge search-filter\" data-bind=\"value: searchFilter, valueUpdate: 'afterkeydown'\"\n        title=\"");
    // STRICT_HTML escaping is used for text placed inside quoted attributes such as title and
    // placeholder, while plain HTML escaping is used for element text.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.inspectRoleAssignments.searchFilterTooltip")), jamonWriter);
    jamonWriter.write("\"\n        placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.inspectRoleAssignments.searchFilterPlaceholder")), jamonWriter);
    jamonWriter.write("\"/>\n    <button data-bind=\"click: filter\" class=\"btn btn-primary\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.search")), jamonWriter);
    // The shift-click tip is hidden when isSingleton() is true.
    jamonWriter.write("</button>\n    &nbsp;<span class=\"hidden-selected-summary\" data-bind=\"text: hiddenSelectedEntriesSummary\"></span>\n</p>\n<p data-bind=\"visible: !isSingleton()\"><span class=\"tip\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.tip")), jamonWriter);
    jamonWriter.write(":</span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.shiftClickTip")), jamonWriter);
    // The table itself comes from the tmpl-host-selection-table script emitted by the end hook.
    jamonWriter.write("</p>\n<!-- ko template: {name: 'tmpl-host-selection-table'} --><!-- /ko -->\n</div>\n\n");
  }

  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<span class=\"summary\" data-bind=\"text: koTable.summary\"></span>\n");
  }

  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<span class=\"error\" data-bind=\"text: koTable.errorMessage\"></span>\n");
    // The cancel button comes from the base class unit; OK stays disabled until the view model's
    // isValid is true.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n<button class=\"btn btn-primary\" data-bind=\"click: onOK, enable: isValid\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.ok")), jamonWriter);
    jamonWriter.write("</button>\n");
  }

  @Override
  protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Only client-side templates are written here. The table renders only when entries() is
    // non-empty, is sorted by hostName ascending by default and is paginated. Clicking the header
    // checkbox flips allEnabledSelected, and its icon is hidden for single selection or when
    // allDisabled() is true.
    jamonWriter.write("<script type=\"text/html\" id=\"tmpl-host-selection-table\">\n    <!-- ko if: entries().length > 0 -->\n    <table class=\"table table-striped table-condensed table-hover\" data-bind=\"sortContext: $data, dataSource: 'filteredEntries', defaultSort: 'hostName', defaultDirection: 'asc', usePagination: true, useHash: false\">\n        <thead>\n            <tr>\n                <th class=\"table-checkbox\" data-bind=\"click: function() { allEnabledSelected(!allEnabledSelected()); }\">\n                <!-- ko ifnot: isSingleton -->\n                  <i class=\"fa\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.selectAll")), jamonWriter);
    jamonWriter.write("\" data-bind=\"visible: !allDisabled(), css: { 'fa-check-square-o': allEnabledSelected, 'fa-square-o': !allEnabledSelected() }\"></i>\n                <!-- /ko -->\n                </th>\n                <th class=\"nowrap\" data-bind=\"sortableColumn: 'hostName'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hostname")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"nowrap\" data-bind=\"sortableColumn: 'ipAddress'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.ipAddress")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"nowrap\" data-bind=\"sortableColumn: 'rackId'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rack")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"nowrap text-right\" data-bind=\"sortableColumn: 'numCores'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.numCores")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"nowrap text-right\" data-bind=\"sortableColumn: 'totalPhysMemBytes'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.physicalMemory")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"nowrap\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.existingRoles")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"nowrap\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.addedRoles")), jamonWriter);
    // Clicking a row on the current page toggles its entry through the parent's toggle. Both role
    // columns reuse the role template, and an empty entries list shows the no-entries message
    // instead of the table.
    jamonWriter.write("</th>\n            </tr>\n        </thead>\n        <tbody>\n            <!-- ko foreach: paginator.currentItems -->\n            <tr data-bind=\"css: { active: selected, disabled: disabled }, click: function() { $parent.toggle($data); }\">\n                <td class=\"table-checkbox\">\n                  <i class=\"fa\" data-bind=\"css: { 'fa-check-square-o': selected, 'fa-square-o': !selected()}\"></i>\n                </td>\n                <td data-bind=\"text: hostName\"></td>\n                <td data-bind=\"text: ipAddress\"></td>\n                <td data-bind=\"text: rackId\"></td>\n                <td data-bind=\"text: numCores\" class=\"text-right\"></td>\n                <td data-bind=\"formattedBytes: totalPhysMemBytes\" class=\"text-right\"></td>\n                <td class=\"wrap\">\n                    <!-- ko template: {name: 'tmpl-host-selection-role', foreach: existingRoles} --><!-- /ko -->\n                </td>\n                <td class=\"wrap\">\n                    <!-- ko template: {name: 'tmpl-host-selection-new-role', foreach: newList} --><!-- /ko -->\n                </td>\n            </tr>\n            <!-- /ko -->\n        </tbody>\n    </table>\n    <!-- ko component: { name: 'cui-pagination', params: { paginator: paginator } } --><!-- /ko -->\n    <!-- /ko -->\n    <!-- ko if: entries().length === 0 -->\n    <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.noEntriesFound")), jamonWriter);
    // The new-role template wraps the shared role template in a span whose visibility follows each
    // item's visible flag, and the role icon class is built from serviceType plus "ServiceIcon".
    jamonWriter.write("</p>\n    <!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-host-selection-role\">\n<span class=\"label-service showTooltip\" data-bind=\"attr: { title: title }\">\n  <i aria-hidden=\"true\" data-bind=\"attr: { class: 'serviceIcon ' + serviceType + 'ServiceIcon' }\"></i>\n  <span data-bind=\"text: abbr\"></span>\n</span>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-host-selection-new-role\">\n<span data-bind=\"visible: visible\">\n<!-- ko template: {name: 'tmpl-host-selection-role'} --><!-- /ko -->\n</span>\n</script>\n");
  }
}
