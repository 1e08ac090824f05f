/*
 * Writes the body and title of the stale-configuration dialog by overriding the child_render_1
 * hook and the title unit of ModalDialogBaseImpl. The markup only declares Knockout bindings such
 * as title, services, searchQuery, isFiltered and filterByRoleName; their values and handlers must
 * come from the client-side view model bound to the dialog. Labels are looked up with I18n.t and
 * escaped as they are written. The constructor first fills any optional arguments the caller left
 * unset with this template's defaults, then lets the base fill its own, and finally copies five of
 * the values into final fields.
 */
package com.wellerix.server.web.cmf.staleness;

import java.io.IOException;
import java.io.Writer;

public class StaleConfigPopupImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements StaleConfigPopup.Intf
{
  /**
   * Like the four fields below, this holds the resolved value: the caller's setting, or the
   * default applied in __jamon_setOptionalArguments.
   */
  private final boolean primaryActionOnEnterKey;

  private final String id;

  private final boolean defaultVisible;

  private final boolean focusFooterButton;

  private final boolean destroyOnClose;

  /**
   * Emits, in order, a heading naming the changed item, a role search box with a clear button, and
   * a nested list of services. Each service shows its stale roles and, only when
   * staleClientConfigHosts is non-empty, an expandable list of hosts. A notice for filtered
   * results follows.
   */
  @Override
  protected void child_render_1(Writer jamonWriter)
  throws IOException
  {
    jamonWriter.write("<p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.changesFrom")), jamonWriter);
    jamonWriter.write(": <b data-bind=\"text: title\"></b></p>\n\n<div class=\"form-inline\">\n    <div class=\"input-prepend input-append\">\n        <button class=\"btn btn-default\" data-bind=\"click: filterByRoleName\"><i class=\"fa fa-search\"></i></button>\n        <input class=\"form-control input-xlarge need-focus\" type=\"text\" placeholder=\"");
    // Uses STRICT_HTML rather than HTML because this text lands inside a double-quoted placeholder
    // attribute, and STRICT_HTML also escapes quote characters.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.searchRoles.input")), jamonWriter);
    // The badge calls $parent.countStaleObjectsForService with the current service. The view model
    // must therefore provide that function, in addition to the per-service fields serviceType,
    // displayName, staleRoles and staleClientConfigHosts.
    jamonWriter.write("\"\n                data-bind=\"value: searchQuery, valueUpdate: 'afterkeydown', enterKey: filterByRoleName\">\n        <button class=\"btn btn-default clear-filters\" data-bind=\"visible: isFiltered, click: clearFilters\"><i class=\"fa fa-exclamation-circle\"></i></button>\n    </div>\n</div>\n\n<ul class=\"service-list\" data-bind=\"foreach: services\">\n    <li>\n        <i data-bind=\"attr: {class: 'serviceIcon ' + serviceType + 'ServiceIcon'}\"></i>\n        <span data-bind=\"text: displayName\"></span> <span class=\"badge\"\n                data-bind=\"text: $parent.countStaleObjectsForService($data)\"></span>\n        <ul class=\"roles-list\" data-bind=\"foreach: staleRoles\">\n            <li>\n                <span data-bind=\"text: displayName\"></span>\n            </li>\n        </ul>\n        <ul class=\"roles-list\" data-bind=\"if: staleClientConfigHosts.length > 0\">\n            <li>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.clientConfiguration")), jamonWriter);
    // The link's click handler and its text both call $parent functions. Each service needs a
    // showClientConfigDetails observable to control whether its host list is visible.
    jamonWriter.write("\n                &nbsp;\n                <a href=\"#\" data-bind=\"click: $parent.toggleClientConfigDetailsForService, text: $parent.staleClientConfigHostsMessageForService($data)\"></a>\n                <ul class=\"client-config-list\" data-bind=\"visible: showClientConfigDetails, foreach: staleClientConfigHosts\">\n                    <li><span data-bind=\"text: $data\"></span></li>\n                </ul>\n            </li>\n        </ul>\n    </li>\n</ul>\n<div class=\"filtered-results-info\" data-bind=\"visible: isFiltered\">\n    <span class=\"label\" data-bind=\"text: filteredResultsMessage\"></span>\n</div>\n");
  }


  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // The title is a single translated, HTML-escaped label followed by a newline.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.affectedByThisChange")), jamonWriter);
    jamonWriter.write("\n");
  }


  /**
   * Applies a default only to an argument whose IsNotDefault flag is false. id becomes
   * "staleConfigPopup" and the four flags become false. For example, a caller that set only
   * defaultVisible(true) keeps true, while id still gets "staleConfigPopup". These defaults are
   * applied before the base class makes its own pass over the remaining arguments.
   */
  protected static StaleConfigPopup.ImplData __jamon_setOptionalArguments(StaleConfigPopup.ImplData p_implData)
  {
    if (!p_implData.getPrimaryActionOnEnterKey__IsNotDefault())
    {
      p_implData.setPrimaryActionOnEnterKey(false);
    }
    if (!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(false);
    }
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("staleConfigPopup");
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public StaleConfigPopupImpl(org.jamon.TemplateManager p_templateManager, StaleConfigPopup.ImplData p_implData)
  {
    // The defaults must be in place before super runs and before the fields are read, so the
    // static helper is called inside the super argument. The fields then read the resolved values
    // from the same ImplData object.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    primaryActionOnEnterKey = p_implData.getPrimaryActionOnEnterKey();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    focusFooterButton = p_implData.getFocusFooterButton();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
}
