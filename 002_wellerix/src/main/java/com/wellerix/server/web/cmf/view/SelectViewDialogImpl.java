/*
 * Writes the HTML markup for a modal dialog whose element id comes from the proxy's ImplData. The
 * dialog holds a titled select list and OK and Cancel buttons. Its labels are looked up through
 * I18n, and its behaviour is wired through data-bind attributes to a client-side view model.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.server.web.common.I18n;

public class SelectViewDialogImpl
  extends org.jamon.AbstractTemplateImpl
  implements SelectViewDialog.Intf
{
  
  /**
   * The template declares no optional arguments, so there are no defaults to fill in and the
   * ImplData is passed on untouched.
   */
  protected static SelectViewDialog.ImplData __jamon_setOptionalArguments(SelectViewDialog.ImplData p_implData)
  {
    return p_implData;
  }
  
  public SelectViewDialogImpl(org.jamon.TemplateManager p_templateManager, SelectViewDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The id is copied once at construction, so changing ImplData afterwards does not affect this
    // instance's output.
    id = p_implData.getId();
  }
  
  private final String id;
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"modal hide\" id=\"");
    // The id lands inside a double-quoted attribute, so it goes through the strict HTML escaper
    // rather than the plain one used for the label text.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\">\n    <div class=\"modal-header\">\n        <h3 class=\"title\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.addToView")), jamonWriter);
    jamonWriter.write("</h3>\n    </div>\n    <div class=\"modal-body\">\n        <div class=\"control-group\">\n            <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.name")), jamonWriter);
    // The page's view model must expose list.allViews, whose items have name and label properties,
    // and a chosenView value, along with the addToView and hide handlers used by the buttons
    // below.
    jamonWriter.write("</label>\n            <div class=\"controls\">\n                <select data-bind=\"options: list.allViews, optionsValue: 'name', optionsText: 'label', value: chosenView\"></select>\n            </div>\n        </div>\n    </div>\n    <div class=\"modal-footer\">\n        <button data-bind=\"click: addToView\" class=\"btn btn-primary\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.ok")), jamonWriter);
    jamonWriter.write("</button>\n        <button data-bind=\"click: hide\" class=\"btn\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.cancel")), jamonWriter);
    jamonWriter.write("</button>\n    </div>\n</div>\n");
  }
}
