/*
 * Renders the host search step of a wizard as HTML whose Knockout data-bind attributes tie each
 * part to a client-side view model. The page holds a message, a hostname textarea with an SSH port
 * field and a search button, scan progress, and a sortable, paginated table of found hosts with
 * checkboxes. It also writes one hidden "host" input per selected host. The server side only
 * supplies the message and translated labels. The view model supplies the hosts, scan state and
 * selection. The markup ends with a pattern dialog, linked to the help hint through a shared id.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.common.I18n;

public class NewHostsSelectionImpl
    extends org.jamon.AbstractTemplateImpl
  implements NewHostsSelection.Intf
{
    /**
     * Runs before the superclass stores the data, so any defaults would be in place first. Here it
     * returns the data unchanged.
     */
    protected static NewHostsSelection.ImplData __jamon_setOptionalArguments(NewHostsSelection.ImplData p_implData)
    {
      return p_implData;
    }
  
    public NewHostsSelectionImpl(org.jamon.TemplateManager p_templateManager, NewHostsSelection.ImplData p_implData)
    {
      super(p_templateManager, __jamon_setOptionalArguments(p_implData));
      // The message is read from the data once, at construction. Rendering uses this field, not
      // the data.
      message = p_implData.getMessage();
    }
    
    private final String message;

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The hint text receives "#" plus this id, and the dialog rendered at the end gets the same id
    // through setId. Change both together or they stop matching.
    String hostPatternDialogId = "hostPatternDialogId";
    jamonWriter.write("<p>");
    // HTML escaping makes any markup in the message show as literal text.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(message), jamonWriter);
    // The validation span shows only when at least one host is selected and validationMessage is
    // non-empty. The error paragraph hides while errorMessage is empty.
    jamonWriter.write(" <span class=\"text-error\" data-bind=\"visible: selectedHosts().length > 0 && validationMessage(), text: validationMessage\"></span></p>\n\n<p data-bind=\"visible: errorMessage\"><span data-bind=\"text: errorMessage\"></span></p>\n\n<div class=\"form-horizontal well\">\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hostname")), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <textarea class=\"form-control\" rows=\"2\" data-bind=\"textInput: hostnames\"></textarea>\n      <p class=\"help-block\" data-toggle=\"modal\"><strong>");
    // Escaping.NONE writes the translated hint and help text unchanged, so any markup in them
    // renders as HTML.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hint")), jamonWriter);
    jamonWriter.write(":</strong> ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepHostsScanHelp", "#" + hostPatternDialogId)), jamonWriter);
    jamonWriter.write("</p>\n    </div>\n  </div>\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.sshPort")), jamonWriter);
    // The literal value 22 is plain markup. The textInput binding ties the field to the view
    // model's sshPort. Search is enabled only while no scan is running (scanRequestId is null) and
    // hostnames is non-empty.
    jamonWriter.write(":</label>\n    <div class=\"controls form-inline\">\n      <input type=\"text\" data-bind=\"textInput: sshPort\" class=\"form-control input-mini text-right\" value=\"22\" />\n      <button class=\"btn btn-primary\" data-bind=\"enable: scanRequestId() === null && hostnames(), click: startScan\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.search")), jamonWriter);
    // The summary block shows while a scan runs or once any hosts exist. The abort link shows only
    // while a scan request is active.
    jamonWriter.write("</button>\n    </div>\n  </div>\n</div><!-- well -->\n\n<div data-bind=\"visible: scanRequestId() !== null || hosts().length\">\n  <span data-bind=\"text: progressSummary, visible: hosts().length\"></span>\n  <a href=\"#\" data-bind=\"visible: scanRequestId() !== null, click: abortScan\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.abortScan")), jamonWriter);
    // The bar's width comes from progressPercent, so 40 becomes "40%". It shows only during a scan
    // with a nonzero total. The shift-click tip appears only when more than two entries pass the
    // filter.
    jamonWriter.write("</a>\n</div>\n\n<div data-bind=\"visible: scanRequestId() !== null && totalCount() > 0\">\n  <div class=\"progress\">\n    <div class=\"bar\" data-bind=\"style: { width: progressPercent() + '%' }\"></div>\n  </div>\n</div>\n\n\n  <!-- ko with: koTable -->\n\n  <!-- ko if: filteredEntries().length > 2 -->\n  <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.shiftClickTip")), jamonWriter);
    // The table sorts by node, ascending, by default. It pages its rows, keeps sort state out of
    // the URL hash, and hides when no entries pass the filter.
    jamonWriter.write("</p>\n  <!-- /ko -->\n\n  <table class=\"table table-condensed table-selectable new-hosts-table\" data-bind=\"sortContext: $data, dataSource: 'filteredEntries', defaultSort: 'node', defaultDirection: 'asc', usePagination: true, useHash: false, visible: filteredEntries().length > 0\">\n    <thead>\n      <tr>\n        <th class=\"table-checkbox\">\n          <input title=\"");
    // The text lands inside a quoted title attribute, hence the stricter escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.selectAll")), jamonWriter);
    jamonWriter.write("\" type=\"checkbox\" data-bind=\"checked: allEnabledSelected, disabled: allDisabled\"/>\n        </th>\n        <th data-bind=\"sortableColumn: 'node'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.expandedQuery")), jamonWriter);
    jamonWriter.write("</th>\n        <th data-bind=\"sortableColumn: 'hostName'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hostnameFQDN")), jamonWriter);
    jamonWriter.write("</th>\n        <th data-bind=\"sortableColumn: 'ipAddressAsLong'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.ipAddress")), jamonWriter);
    jamonWriter.write("</th>\n        <th data-bind=\"sortableColumn: 'isManaged'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.currentlyManaged")), jamonWriter);
    jamonWriter.write("</th>\n        <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.result")), jamonWriter);
    // Clicking any data cell calls the parent table's toggle for that row. The checkbox itself is
    // disabled for entries flagged disabled.
    jamonWriter.write("</th>\n      </tr>\n    </thead>\n    <tbody data-bind=\"foreach: paginator.currentItems\">\n    <tr data-bind=\"css: { 'active': selected, 'disabled': disabled }\">\n      <td class=\"table-checkbox\"><input type=\"checkbox\" data-bind=\"disable: disabled, checked: selected\"/></td>\n      <td data-bind=\"click: function() { $parent.toggle($data); }, text: node\"></td>\n      <td data-bind=\"click: function() { $parent.toggle($data); }, text: hostName\"></td>\n      <td data-bind=\"click: function() { $parent.toggle($data); }, text: ipAddress\"></td>\n      <td data-bind=\"click: function() { $parent.toggle($data); }\">\n        <span data-bind=\"if: isManaged\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.yes")), jamonWriter);
    // The if binding unwraps isManaged by itself, but the negation must call it to read the value.
    jamonWriter.write("</span>\n        <span data-bind=\"if: !isManaged()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.no")), jamonWriter);
    // Only selected hosts produce a hidden "host" input, each holding the host name, so the form
    // submits just those names.
    jamonWriter.write("</span>\n      </td>\n      <td data-bind=\"text: displayState\"></td>\n    </tr>\n    </tbody>\n  </table>\n  <!-- ko component: { name: 'cui-pagination', params: { paginator: paginator } } --><!-- /ko -->\n  <!-- /ko -->\n\n<!-- ko foreach: selectedHosts -->\n<input type=\"hidden\" name=\"host\" data-bind=\"attr: { value : hostName }\"/>\n<!-- /ko -->\n\n");
    // The dialog uses the same template manager and writes into the same writer, after all host
    // markup.
    NewHostsPatternDialog hostPatternDialog = new NewHostsPatternDialog(getTemplateManager());
    hostPatternDialog.setId(hostPatternDialogId);
    // Flushing is left to whoever called this method.
    hostPatternDialog.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
  }

}
