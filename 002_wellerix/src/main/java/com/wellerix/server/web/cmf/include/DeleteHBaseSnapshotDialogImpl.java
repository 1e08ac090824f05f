/*
 * Writes the HTML for the delete-snapshot modal, filling the sections the base dialog leaves open:
 * body, title, footer and a closing script. The constructor completes missing arguments before the
 * base class sees them, then copies the id out. The end section writes that id into the script so
 * the browser-side view model knows which container to bind.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class DeleteHBaseSnapshotDialogImpl extends com.wellerix.server.web.common.ModalDialogBaseImpl implements DeleteHBaseSnapshotDialog.Intf
{
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;

  /**
   * Sets a default only for arguments the caller left unset, then lets the base fill its own. It
   * runs inside the super call so the base constructor receives ImplData that is already complete.
   */
  protected static DeleteHBaseSnapshotDialog.ImplData __jamon_setOptionalArguments(DeleteHBaseSnapshotDialog.ImplData p_implData)
  {
    if(! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if(! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("deleteHBaseSnapshotDialog");
    }
    if(! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public DeleteHBaseSnapshotDialogImpl(org.jamon.TemplateManager p_templateManager, DeleteHBaseSnapshotDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }

  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The error alert starts hidden through display: none until the bound view model reports an
    // error; the message span is filled by that same view model.
    jamonWriter.write("<div data-bind=\"visible: error(), text: error\" class=\"alert alert-danger\" style=\"display: none\"></div>\n\n<span data-bind=\"safeHTML: message\"></span>\n\n");
  }

  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.deleteSnapshot")), jamonWriter);
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    // The button is written disabled so it cannot be clicked before the bindings apply;
    // afterwards, enable keeps it off whenever submitted() is true.
    jamonWriter.write("\n    <button class=\"btn btn-primary btn-danger\" disabled data-bind=\"enable: !submitted(), click: deleteSnapshot\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
    jamonWriter.write("</button>\n");
  }

  @Override
  protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\n        require([ \"cloudera/cmf/browse/DeleteHBaseSnapshotDialog\" ], function(DeleteHBaseSnapshotDialog) {\n            var options = {\n                container: \"#");
    // JavaScript escaping because the id lands inside a string literal; with the default id the
    // selector becomes #deleteHBaseSnapshotDialog.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\"\n            };\n\n            var viewModel = new DeleteHBaseSnapshotDialog(options);\n            viewModel.applyBindings();\n        });\n    </script>\n");
  }
}
