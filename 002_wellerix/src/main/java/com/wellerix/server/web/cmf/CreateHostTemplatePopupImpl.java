/*
 * Renders a modal dialog for building a host template out of role groups, filling in the dialog
 * body, title, footer and a closing script. The constructor first fills defaults for every
 * optional argument the caller left unset, then copies each argument into a final field that the
 * render methods read. child_render_1 writes the form markup with data-bind attributes, and
 * __jamon_innerUnit__end writes a script that passes the target URL, dialog id, cluster and
 * template details to a client-side view model, which then binds to that form. The title and
 * footer units show the title and the action label.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

import java.util.Set;

/**
 * Displays a popup with UI for creating a host template from the current selection of
 * role groups.
 */
public class CreateHostTemplatePopupImpl
        extends com.wellerix.server.web.common.ModalDialogBaseImpl
        implements CreateHostTemplatePopup.Intf
{

  /**
   * Each field is copied once in the constructor after defaults are applied, so setting arguments
   * on the bundle after construction does not change what this instance renders.
   */
  private final String dialogClass;
  private final String backdrop;
  private final String id;
  private final boolean focusFooterButton;
  private final String supportedItems;
  /**
   * Written into the script as a bare number, not as a quoted string.
   */
  private final long clusterId;
  private final String clusterName;
  private final String action;
  private final Set<DbRoleConfigGroup> existingGroups;
  private final String title;
  private final String targetUrl;
  private final String templateName;

  /**
   * Fills in a default for each optional argument whose getX__IsNotDefault() reports false, so a
   * value the caller set explicitly is kept even when it is null. For example, a caller that never
   * sets backdrop gets "static", and one that never sets id gets "createHostTemplatePopup". It
   * returns the same object it was given, which lets the constructor call it inline as the
   * super(...) argument.
   */
  protected static CreateHostTemplatePopup.ImplData __jamon_setOptionalArguments(CreateHostTemplatePopup.ImplData p_implData)
  {
    if(!p_implData.getBackdrop__IsNotDefault())
    {
      p_implData.setBackdrop("static");
    }
    if(!p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(false);
    }
    if(!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-lg ht-modal");
    }
    if(!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("createHostTemplatePopup");
    }
    // Action, title, target URL and template name have no real default here; they stay null unless
    // the caller provides them.
    if(!p_implData.getAction__IsNotDefault())
    {
      p_implData.setAction(null);
    }
    if(!p_implData.getExistingGroups__IsNotDefault())
    {
      p_implData.setExistingGroups(null);
    }
    if(!p_implData.getTitle__IsNotDefault())
    {
      p_implData.setTitle(null);
    }
    if(!p_implData.getTargetUrl__IsNotDefault())
    {
      p_implData.setTargetUrl(null);
    }
    if(!p_implData.getTemplateName__IsNotDefault())
    {
      p_implData.setTemplateName(null);
    }
    // The parent's defaults run after this class's own, so the dialog class, backdrop and id
    // chosen above are already in place when the parent fills in whatever is still unset.
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public CreateHostTemplatePopupImpl(org.jamon.TemplateManager p_templateManager, CreateHostTemplatePopup.ImplData p_implData)
  {
    // Defaults are applied inside the super(...) argument because Java allows no statement before
    // super, so the field copies below read the defaulted values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    backdrop = p_implData.getBackdrop();
    id = p_implData.getId();
    focusFooterButton = p_implData.getFocusFooterButton();
    supportedItems = p_implData.getSupportedItems();
    clusterId = p_implData.getClusterId();
    clusterName = p_implData.getClusterName();
    action = p_implData.getAction();
    existingGroups = p_implData.getExistingGroups();
    title = p_implData.getTitle();
    targetUrl = p_implData.getTargetUrl();
    templateName = p_implData.getTemplateName();
  }

  /**
   * Writes the dialog body: a text input for the template name and a per-service list of roles,
   * each with a checkbox and a select of role groups. The list starts with display:none and is
   * shown by its visible binding once the client-side templateDef is loaded, while a spinner shows
   * until then.
   */
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form class=\"form-horizontal\">\n    <fieldset>\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.templateName") ), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <input type=\"text\" class=\"form-control input-xlarge\" name=\"templateName\"\n                    value=\"");
    // STRICT_HTML is used rather than HTML because the value sits inside a double-quoted
    // attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( templateName ), jamonWriter);
    jamonWriter.write("\"\n                    data-bind=\"value: templateName, valueUpdate: 'afterkeydown'\"/>\n                <p class=\"help-block message\"></p>\n            </div>\n        </div>\n\n        <span>\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hostTemplates.selectRoleGroups") ), jamonWriter);
    jamonWriter.write("\n            <i data-bind=\"spinner: { spin: !templateDef }\"></i>\n        </span>\n        <div class=\"ht-edit\">\n            <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: templateDef, visible: templateDef\" style=\"display:none\">\n                <li>\n                    <div class=\"ht-svc\">\n                        <div class=\"ht-svc-heading\" data-bind=\"css: { 'collapse-title': !expanded() }\">\n                            <a href=\"#\" data-bind=\"click: toggleExpand, attr: { title: service }\">\n                                <i class=\"cui-chevron\" data-bind=\"css: { 'cui-chevron-down': expanded }\"></i>\n                                <i aria-hidden=\"true\" data-bind=\"attr: {class: 'serviceIcon ' + serviceType() + 'ServiceIcon'}\"></i>\n                                <span data-bind=\"text: service\"></span>\n                            </a>\n                        </div>\n                        <div class=\"rcg-summary\" data-bind=\"fadeVisible: !expanded() && selectedSummary().length>0\">\n                            <ol class=\"ordered-link-list list-unstyled unstyled\" data-bind=\"foreach: selectedSummary\">\n                                <li data-bind=\"text:$data\"></li>\n                            </ol>\n                        </div>\n                        <div style=\"clear:both\"></div>\n                    </div>\n                    <ul class=\"ht-roles list-unstyled unstyled\" data-bind=\"slideVisible: expanded, foreach: roles\">\n                        <li>\n                            <div class=\"control-group clearfix\">\n                                <div class=\"checkbox control-label\">\n                                    <label>\n                                        <input type=\"checkbox\" data-bind=\"checked: marked\">\n                                        <span data-bind=\"formattedRoleType: roletype\"></span>\n                                    </label>\n                                </div>\n                                <div class=\"controls\">\n                                    <select class=\"form-control input-xlarge\" data-bind=\"options: groups,\n                                                fadeVisible: marked,\n                                                optionsText: 'displayName',\n                                                value: selectedGroup\">\n                                    </select>\n                                    <div class=\"form-control-static\" data-bind=\"visible: !marked()\"></div>\n                                </div>\n                            </div>\n                        </li>\n                    </ul>\n                </li>\n            </ul>\n        </div>\n    </fieldset>\n</form>\n\n");
  }

  /**
   * Supplies the dialog title, HTML-escaped; with no title argument it writes the null default.
   */
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( title ), jamonWriter);
    jamonWriter.write("\n");
  }

  /**
   * Footer: the cancel button first, then a create button labelled with action and disabled while
   * the view model's isSubmitted is true.
   */
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n    <button class=\"btn btn-primary createTemplateButton\"\n        data-bind=\"click: createButtonClick, disable: isSubmitted\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( action ), jamonWriter);
    jamonWriter.write("</button>\n");
  }

  /**
   * Writes a script that loads the CreateHostTemplatePopupViewModel module through require, waits
   * for the document to be ready, builds the options object from the fields and applies the view
   * model's bindings to the form.
   */
  protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\n        require([ \"cloudera/cmf/page/CreateHostTemplatePopupViewModel\" ], function(CreateHostTemplatePopupViewModel) {\n            jQuery(function($) {\n                var options = {\n                    url : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( targetUrl ), jamonWriter);
    jamonWriter.write("\",\n                    modalId : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\",\n                    okMessage : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "OK" ), jamonWriter);
    jamonWriter.write("\",\n                    clusterId : ");
    // No quotes surround this value, so the cluster id reaches the script as a numeric literal.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( clusterId ), jamonWriter);
    jamonWriter.write(",\n                    clusterName: \"");
    // clusterName and templateName are escaped once, for a JavaScript string in a script element.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJSString(clusterName) ), jamonWriter);
    jamonWriter.write("\",\n                    templateName : \"");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJSString(templateName) ), jamonWriter);
    jamonWriter.write("\",\n                    supportedItems: ");
    // Unlike the two strings above, this value is not wrapped in quotes, so its text becomes a
    // JavaScript value in the options object rather than a string literal.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(supportedItems) ), jamonWriter);
    jamonWriter.write("\n                };\n\n                var viewModel = new CreateHostTemplatePopupViewModel(options);\n                viewModel.applyBindings();\n            });\n        });\n    </script>\n");
  }

}
