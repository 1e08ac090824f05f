/*
 * Writes the import-view dialog as the parts ModalDialogBaseImpl asks its subclass for: a title, a
 * multipart form for a view name and a file, and a footer with submit and cancel buttons. Before
 * construction, each optional argument the caller left unset gets a default. This class settles
 * the four boolean flags, then hands the data to the base class's defaulting for the rest.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

public class ImportViewDialogImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements com.wellerix.server.web.cmf.view.ImportViewDialog.Intf
{
  protected static ImportViewDialog.ImplData __jamon_setOptionalArguments(ImportViewDialog.ImplData p_implData)
  {
    // Each flag the caller left at its default becomes false, and any flag the caller set is kept.
    // For example, if only showCloseButton was set to true, the result is showCloseButton true and
    // the other three false.
    if(! p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(false);
    }
    if(! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    if(! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if(! p_implData.getShowCloseButton__IsNotDefault())
    {
      p_implData.setShowCloseButton(false);
    }
    // The base class's defaulting runs after these four flags have already been settled here.
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ImportViewDialogImpl(org.jamon.TemplateManager p_templateManager, ImportViewDialog.ImplData p_implData)
  {
    // Defaults are applied as the argument of the super call, so both the base class and the field
    // copies below see the completed data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    focusFooterButton = p_implData.getFocusFooterButton();
    destroyOnClose = p_implData.getDestroyOnClose();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    showCloseButton = p_implData.getShowCloseButton();
  }
  
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form class=\"form-horizontal\" method=\"POST\" enctype=\"multipart/form-data\" action=\"");
    // The form posts a multipart body to the view import URL, carrying the fields viewName and
    // viewData.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.View.buildGetUrl("import")), jamonWriter);
    jamonWriter.write("\">\n    <p>");
    // The tip is written unescaped, so any markup in the translated text reaches the page as
    // markup.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.viewManageImportTip")), jamonWriter);
    jamonWriter.write("</p>\n    <div class=\"control-group\">\n        <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.name")), jamonWriter);
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <input type=\"text\" name=\"viewName\" data-bind=\"value: viewName\"/>\n        </div>\n    </div>\n\n    <div class=\"control-group\">\n        <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.file")), jamonWriter);
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <input type=\"file\" name=\"viewData\" data-bind=\"value: viewData\"/>\n        </div>\n    </div>\n</form>\n\n");
  }
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.import")), jamonWriter);
    jamonWriter.write("\n");
  }
  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The submit button finds its form through the selector '#<id> form', so id must name an
    // element that contains this form. With id importDialog, for example, the attribute reads
    // '#importDialog form'. The button stays disabled while submitButtonEnabled() is false.
    jamonWriter.write("<button class=\"btn btn-primary FormSubmitLink\" data-bind=\"attr: {'disabled': !submitButtonEnabled()}\" data-form-selector=\"#");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write(" form\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.ok")), jamonWriter);
    jamonWriter.write("</button>\n    <button data-bind=\"click: hideImportDialog\" class=\"btn\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.cancel")), jamonWriter);
    jamonWriter.write("</button>\n");
  }
  private final boolean focusFooterButton;
  private final boolean destroyOnClose;
  private final String id;
  private final boolean defaultVisible;
  private final boolean showCloseButton;
}
