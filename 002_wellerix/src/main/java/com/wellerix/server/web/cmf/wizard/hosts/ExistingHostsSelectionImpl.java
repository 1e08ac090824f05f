/*
 * Renders the HTML fragment for choosing among existing hosts: a prompt message, a notice for when
 * no hosts exist, an error line, and a sortable, paginated, selectable host table. The constructor
 * copies the message out of the ImplData once. renderNoFlush then writes fixed markup to the given
 * writer, with escaped localized strings between the pieces. The server supplies only text. What
 * is visible, which rows appear and what is selected are decided in the browser through Knockout
 * bindings on a view model with members such as hosts, selectedHosts and koTable.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.common.I18n;

public class ExistingHostsSelectionImpl
   extends org.jamon.AbstractTemplateImpl
   implements ExistingHostsSelection.Intf
{

  /**
   * It is called inside the super(...) argument, so any defaulting finishes before the base
   * constructor receives the data. This template has no optional arguments, so the same object
   * comes back unchanged.
   */
  protected static com.wellerix.server.web.cmf.wizard.hosts.ExistingHostsSelection.ImplData __jamon_setOptionalArguments(final com.wellerix.server.web.cmf.wizard.hosts.ExistingHostsSelection.ImplData jamonImplData)
  {
    return jamonImplData;
  }
  
  public ExistingHostsSelectionImpl(org.jamon.TemplateManager p_manager, com.wellerix.server.web.cmf.wizard.hosts.ExistingHostsSelection.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    // The message is captured once, and the field is final. Reassigning the ImplData's message
    // after construction does not change what this instance prints.
    message = p_implData.getMessage();
  }
  
  private final java.lang.String message;
  
  /**
   * Writes the whole fragment in a fixed order and does not flush; flushing is left to the caller.
   */
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // This paragraph shows only after the model is initialized and has at least one host. The
    // inline validation span needs both a non-empty selection and a validation message.
    jamonWriter.write("<p data-bind=\"visible: initialized() && hosts().length > 0\">");
    // HTML escaping makes any markup in the message appear as literal text rather than being
    // parsed.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(message), jamonWriter);
    jamonWriter.write(" <span class=\"text-error\" data-bind=\"visible: selectedHosts().length > 0 && validationMessage(), text: validationMessage\"></span></p>\n<p data-bind=\"visible: initialized() && hosts().length === 0\">");
    // Uses the opposite condition (initialized with exactly zero hosts), so at most one of the two
    // paragraphs is visible at a time.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.noHostsFound")), jamonWriter);
    // Everything inside the koTable block binds against the table object. The shift-click tip
    // appears only when more than two filtered entries remain; with one or two rows it stays
    // hidden.
    jamonWriter.write("</p>\n\n<p data-bind=\"visible: errorMessage\"><span data-bind=\"text: errorMessage\"></span></p>\n\n<!-- ko with: koTable -->\n  <p class=\"summary\" data-bind=\"text: summary\"></p>\n  <!-- ko if: filteredEntries().length > 2 -->\n  <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.shiftClickTip")), jamonWriter);
    // The table starts sorted by hostName ascending and paginates. It is hidden entirely when
    // filtering leaves no entries, in which case only the summary line shows.
    jamonWriter.write("</p>\n  <!-- /ko -->\n\n  <table class=\"table table-condensed table-selectable existing-hosts-table\" data-bind=\"sortContext: $data, dataSource: 'filteredEntries', defaultSort: 'hostName', defaultDirection: 'asc', usePagination: true, useHash: false, visible: filteredEntries().length > 0\">\n    <thead>\n      <tr>\n        <th class=\"table-checkbox\">\n          <input title=\"");
    // STRICT_HTML is used because this text lands inside a quoted title attribute, where quote
    // characters must also be escaped.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.selectAll")), jamonWriter);
    jamonWriter.write("\" type=\"checkbox\" data-bind=\"checked: allEnabledSelected, disabled: allDisabled\"/>\n        </th>\n        <th class=\"nowrap\" data-bind=\"sortableColumn: 'hostName'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hostname")), jamonWriter);
    jamonWriter.write("</th>\n        <th class=\"nowrap\" data-bind=\"sortableColumn: 'ipAddress'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.ipAddress")), jamonWriter);
    jamonWriter.write("</th>\n        <th class=\"nowrap\" data-bind=\"sortableColumn: 'rackId'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rack")), jamonWriter);
    jamonWriter.write("</th>\n        <th class=\"nowrap\" data-bind=\"sortableColumn: 'cdhVersion'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.cdhVersion")), jamonWriter);
    jamonWriter.write("</th>\n        <th class=\"nowrap text-right\" data-bind=\"sortableColumn: 'numCores'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.numCores")), jamonWriter);
    // Only the current page's rows (paginator.currentItems) are rendered. Clicking any text cell
    // calls the parent table's toggle with that row. The checkbox binds straight to selected and
    // is disabled for disabled rows, which also get the disabled CSS class.
    jamonWriter.write("</th>\n      </tr>\n    </thead>\n    <tbody data-bind=\"foreach: paginator.currentItems\">\n    <tr data-bind=\"css: { 'active': selected, 'disabled': disabled }\">\n      <td class=\"table-checkbox\"><input type=\"checkbox\" data-bind=\"disable: disabled, checked: selected\"/></td>\n      <td data-bind=\"click: function() { $parent.toggle($data); }, text: hostName\"></td>\n      <td data-bind=\"click: function() { $parent.toggle($data); }, text: ipAddress\"></td>\n      <td data-bind=\"click: function() { $parent.toggle($data); }, text: rackId\"></td>\n      <td data-bind=\"click: function() { $parent.toggle($data); }, text: cdhVersion\"></td>\n      <td data-bind=\"click: function() { $parent.toggle($data); }, text: numCores\" class=\"text-right\"></td>\n    </tr>\n    </tbody>\n  </table>\n  <!-- ko component: { name: 'cui-pagination', params: { paginator: paginator } } --><!-- /ko -->\n<!-- /ko -->\n");
  }

}
