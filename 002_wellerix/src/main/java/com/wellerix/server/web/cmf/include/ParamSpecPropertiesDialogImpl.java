/*
 * Renders the body, title and footer of the parameter-spec properties dialog into the
 * ModalDialogBase layout. Before the superclass sees the argument data, a static defaulting step
 * fills in optional arguments the caller left unset. The constructor then copies the arguments
 * into final fields. The body writes Knockout-bound markup and a RequireJS script that builds a
 * client-side view model from the dialog id, the update message and the metadata URLs. The
 * footer's bindings to save, enableOK and saveReason refer to that view model.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

import java.util.List;

public class ParamSpecPropertiesDialogImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements com.wellerix.server.web.cmf.include.ParamSpecPropertiesDialog.Intf
{
  /**
   * Each default applies only when the matching IsNotDefault flag is false, so a value the caller
   * set, even null, is kept; these defaults are in place before the base class's own defaulting
   * step runs on the same data.
   */
  protected static com.wellerix.server.web.cmf.include.ParamSpecPropertiesDialog.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.ParamSpecPropertiesDialog.ImplData p_implData)
  {
    if (! p_implData.getBackdrop__IsNotDefault())
    {
      p_implData.setBackdrop("static");
    }
    if (! p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(false);
    }
    if (! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-xl config-and-filters-container");
    }
    if (! p_implData.getDefaultUpdateMessage__IsNotDefault())
    {
      p_implData.setDefaultUpdateMessage(I18n.t("message.configRevision.generic"));
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ParamSpecPropertiesDialogImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.ParamSpecPropertiesDialog.ImplData p_implData)
  {
    // The defaulting call runs inside the super call, so the superclass is built from completed
    // data and the fields below read the defaulted values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    backdrop = p_implData.getBackdrop();
    id = p_implData.getId();
    focusFooterButton = p_implData.getFocusFooterButton();
    title = p_implData.getTitle();
    desc = p_implData.getDesc();
    metadataConfigUrls = p_implData.getMetadataConfigUrls();
    defaultUpdateMessage = p_implData.getDefaultUpdateMessage();
  }
  
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // When desc is null, the description paragraph is left out entirely.
    if (desc != null) {
      jamonWriter.write("\n<p>"); 
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(desc), jamonWriter);
      jamonWriter.write("</p>\n"); 
    }
    // The spinner paragraph shows until the view model's loaded observable is true, each
    // propertiesList entry is rendered by the config-property-list component, and the container
    // selector is "#" followed by the dialog id.
    jamonWriter.write("\n\n<div class=\"form-horizontal\">\n  <p class=\"text-center\" data-bind=\"visible: !loaded()\" style=\"display: none;\">\n    <i data-bind=\"spinner: { spin: !loaded(), size: 'md' }\"></i>\n  </p>\n  <!-- ko foreach: propertiesList -->\n  <!-- ko component: { name: 'cmf-config-property-list', params: { properties: entries, visible: true } } --><!-- /ko -->\n  <!-- /ko -->\n</div>\n\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/config/viewModels/ParamSpecPropertiesDialog\" ], function(ParamSpecPropertiesDialog) {\n    jQuery(function($) {\n        var options = {\n            container: \"#"); 
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\",\n            defaultUpdateMessage: \""); 
    // The message goes through Util.escapeForJS and then Jamon's JavaScript escaping, and is
    // written inside double quotes as a string literal.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(defaultUpdateMessage)), jamonWriter);
    jamonWriter.write("\",\n            metadataConfigUrls: "); 
    // The URL list is serialized to JSON and written without surrounding quotes, so the script
    // receives it as a literal value rather than a string.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(metadataConfigUrls))), jamonWriter);
    jamonWriter.write("\n        };\n        var module = new ParamSpecPropertiesDialog(options);\n        module.applyBindings();\n    });\n});\n</script>\n\n"); 
  }
  /**
   * The title text is HTML-escaped.
   */
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(title), jamonWriter);
  }
  
  /**
   * The reason label and input stay hidden until enableOK is true, and the same observable enables
   * the save button; the cancel button comes from the inherited cancelButton unit.
   */
  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    jamonWriter.write("<span data-bind=\"visible: enableOK\" style=\"display: none\">"); 
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reasonForChange")), jamonWriter);
    jamonWriter.write(":</span>\n<input class=\"form-control input-xxlarge inlineBlock save-reason\" data-bind=\"visible: enableOK, value: saveReason\" type=\"text\" style=\"display: none\"/>\n"); 
    this.__jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n<button class=\"btn btn-primary\" data-bind=\"click: save, enable: enableOK\" >"); 
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.saveConfiguration")), jamonWriter);
    jamonWriter.write("</button>\n"); 
    
  }
  private final String dialogClass;
  private final String backdrop;
  private final String id;
  private final boolean focusFooterButton;
  private final String title;
  private final String desc;
  private final List<String> metadataConfigUrls;
  private final String defaultUpdateMessage;
  
}
