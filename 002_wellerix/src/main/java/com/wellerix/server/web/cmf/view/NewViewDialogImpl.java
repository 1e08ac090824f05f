/*
 * Writes the new-view modal: a div with the given id and the classes modal and hide, a title, a
 * single name field, and OK and Cancel buttons. The buttons' clicks are bound to createNewView and
 * hide in the browser.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.server.web.common.I18n;

public class NewViewDialogImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.view.NewViewDialog.Intf
{
  /**
   * This template has no optional arguments, so the data is returned unchanged.
   */
  protected static NewViewDialog.ImplData __jamon_setOptionalArguments(NewViewDialog.ImplData p_implData)
  {
    return p_implData;
  }
  
  public NewViewDialogImpl(org.jamon.TemplateManager p_templateManager, NewViewDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The id becomes the modal's element id, so a selector such as '#newViewDialog' reaches this
    // div. The id is written with strict HTML escaping because it sits inside a quoted attribute.
    jamonWriter.write("<div class=\"modal hide\" id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\">\n    <div class=\"modal-header\">\n        <h3 class=\"title\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.saveAsView")), jamonWriter);
    jamonWriter.write("</h3>\n    </div>\n    <div class=\"modal-body\">\n        <div class=\"control-group\">\n            <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.name")), jamonWriter);
    jamonWriter.write("</label>\n            <div class=\"controls\">\n                <input type=\"text\" name=\"viewName\"/>\n            </div>\n        </div>\n    </div>\n    <div class=\"modal-footer\">\n        <button data-bind=\"click: createNewView\" class=\"btn btn-primary\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.ok")), jamonWriter);
    jamonWriter.write("</button>\n        <button data-bind=\"click: hide\" class=\"btn\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.cancel")), jamonWriter);
    jamonWriter.write("</button>\n    </div>\n</div>\n");
  }
  /**
   * The id is copied from ImplData in the constructor, so later changes to that ImplData do not
   * reach this instance.
   */
  private final String id;
}
