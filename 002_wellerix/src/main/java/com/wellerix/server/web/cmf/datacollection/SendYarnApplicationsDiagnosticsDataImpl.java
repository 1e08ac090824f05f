/*
 * Renders a modal dialog asking the user to confirm sending diagnostics for a list of
 * applications. The static defaulting step fills in the dialog class, id and focus flag before the
 * superclass constructor receives the data. The constructor then copies each argument into final
 * fields that the render methods read. child_render_1 emits a POST form with one hidden input per
 * application ID, an optional ticket number, comments and a phone-home checkbox, plus a script
 * bound to the modal id. The footer's submit button finds that form through its
 * "#sendDiagnosticsForm" selector.
 */
package com.wellerix.server.web.cmf.datacollection;

import com.wellerix.server.web.common.I18n;

public class SendYarnApplicationsDiagnosticsDataImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements SendYarnApplicationsDiagnosticsData.Intf
{

  /**
   * Sets a value only for arguments the caller left at their default: no footer-button focus, the
   * "modal-lg" dialog class and the id "sendDiagnosticDataPopup". It returns the same object, so
   * it can be used inline inside the super(...) call.
   */
  protected static SendYarnApplicationsDiagnosticsData.ImplData __jamon_setOptionalArguments(SendYarnApplicationsDiagnosticsData.ImplData p_implData)
  {
    if(! p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(false);
    }
    if(! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-lg");
    }
    if(! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("sendDiagnosticDataPopup");
    }
    // The base dialog's own defaults are applied after the three above, so both levels of defaults
    // are in place before rendering.
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public SendYarnApplicationsDiagnosticsDataImpl(org.jamon.TemplateManager p_templateManager, SendYarnApplicationsDiagnosticsData.ImplData p_implData)
  {
    // Defaulting has to happen inside the super call, because Java requires super first; the field
    // reads below then see the defaulted dialog class, id and focus flag.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    focusFooterButton = p_implData.getFocusFooterButton();
    phoneHome = p_implData.getPhoneHome();
    applicationIds = p_implData.getApplicationIds();
    ticketNumber = p_implData.getTicketNumber();
    comments = p_implData.getComments();
    service = p_implData.getService();
  }
  
  final private java.lang.String dialogClass;
  
  final private java.lang.String id;
  
  final private boolean focusFooterButton;
  
  final private boolean phoneHome;
  
  final private java.util.List<String> applicationIds;
  
  final private java.lang.String ticketNumber;
  
  final private java.lang.String comments;
  
  final private com.wellerix.cmf.model.DbService service;
  
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form class=\"form-horizontal\" id=\"sendDiagnosticsForm\" action=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( "yarnDiagnosticsCollection" ), jamonWriter);
    jamonWriter.write("\" method=\"POST\" >\n    <fieldset>\n        ");
    
                        // Each application ID becomes its own hidden input, all named
                        // "applicationIds", so the POST carries the whole list under one repeated
                        // name. An empty list emits no hidden inputs.
                        for (int i = 0; i < applicationIds.size(); ++i) {
                    
    jamonWriter.write("\n            <input type=\"hidden\" name=\"applicationIds\" value=\"");
    // STRICT_HTML escaping is used because the ID sits inside a quoted attribute value.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( applicationIds.get(i) ), jamonWriter);
    jamonWriter.write("\" />\n        ");
    
                        }
                    
    jamonWriter.write("\n        <p>\n            ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendYarnApplicationsDiagnostics.privacy", "http://www.vendor.example/privacy-policy/") ), jamonWriter);
    jamonWriter.write("\n        </p>\n        <hr />\n\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.ticketNumber") ), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <input type=\"number\" class=\"form-control input-medium custom\" name=\"ticketNumber\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.optional") ), jamonWriter);
    jamonWriter.write("\" value=\"");
    // Prefills the ticket field from the caller's value, escaped for the attribute context; the
    // input is typed as a number, so the browser handles non-numeric text.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( ticketNumber ), jamonWriter);
    jamonWriter.write("\" />\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.ticketNumber.details") ), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.comments") ), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <textarea class=\"form-control input-xlarge custom\" name=\"comments\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( comments ), jamonWriter);
    jamonWriter.write("\"></textarea>\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.comments.details") ), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendYarnApplicationsDiagnostics.phoneHome") ), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <div class=\"checkbox\">\n                    <label>\n                        <input type=\"checkbox\" class=\"custom\" name=\"phoneHome\" ");
    
                        // The checkbox starts checked only when phoneHome is true. Browsers leave
                        // an unchecked box out of the form post entirely.
                        if (phoneHome) {
                    
    jamonWriter.write("checked");
    
                        }
                    
    jamonWriter.write(" />\n                        <span class=\"help-inline\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendYarnApplicationsDiagnostics.phoneHome.details") ), jamonWriter);
    jamonWriter.write("</span>\n                    </label>\n                </div>\n            </div>\n        </div>\n    </fieldset>\n</form>\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/page/SendYarnApplicationsDiagnosticsData\" ], function(SendYarnApplicationsDiagnosticsData) {\n    jQuery(function($){\n        var page = new SendYarnApplicationsDiagnosticsData({\n            modalId : \"");
    // The id lands inside a JavaScript string literal, hence JAVASCRIPT escaping. It is the same
    // id given to the modal, which is how the page script locates the dialog.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\"\n        });\n    });\n});\n</script>\n");
  }
  
  /**
   * Title slot of the base modal: a single translated label, HTML-escaped, followed by a newline.
   */
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.sendYarnApplicationDiagnosticDataToCloudera") ), jamonWriter);
  jamonWriter.write("\n");
  }
  
  /**
   * Footer slot: the base cancel button comes first, then the primary submit button. Its
   * data-form-selector must match the form id written in child_render_1, or the button has no form
   * to post.
   */
  protected void __jamon_innerUnit__footer(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n    <button class=\"btn btn-primary AjaxLink sendDiagnosticsButton\"\n      data-form-selector=\"#sendDiagnosticsForm\"\n      name=\"command\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( "YarnApplicationDiagnosticsCollection" ), jamonWriter);
    // Both label variants are always emitted; which one is visible is left to CSS or script keyed
    // on the two class names.
    jamonWriter.write("\">\n        <span class=\"collectAndSendDiagnosticDataText\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.collectAndSendDiagnosticData") ), jamonWriter);
    jamonWriter.write("</span>\n        <span class=\"collectDiagnosticDataText\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.collectDiagnosticData") ), jamonWriter);
    jamonWriter.write("</span>\n    </button>\n");
  }
  
}
