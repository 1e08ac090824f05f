/*
 * Renders the parts of a modal dialog for taking a snapshot of a path: a read-only path field, a
 * validated name field, a cancel and OK footer, and a script that starts the view model. Unset
 * optional arguments get defaults before the base constructor runs, and the resulting id is kept
 * for the script's container selector. The form's error text, field values and OK button state
 * depend on observables (error, path, snapshotName, okEnabled) that exist only after the script
 * applies its bindings.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

public class TakeHdfsSnapshotDialogImpl extends
        ModalDialogBaseImpl implements
        com.wellerix.server.web.cmf.include.TakeHdfsSnapshotDialog.Intf
{
  /**
   * Id that the closing script uses to find the dialog; "takeHdfsSnapshotDialog" unless the caller
   * sets one.
   */
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
  /**
   * Stores defaults for whichever of defaultVisible, id and destroyOnClose the caller left unset
   * (false, "takeHdfsSnapshotDialog", false), then lets the base fill its own arguments. It
   * returns the same object so it can run inside super(...).
   */
  protected static com.wellerix.server.web.cmf.include.TakeHdfsSnapshotDialog.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.TakeHdfsSnapshotDialog.ImplData p_implData)
  {
    if (! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("takeHdfsSnapshotDialog");
    }
    if (! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public TakeHdfsSnapshotDialogImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.TakeHdfsSnapshotDialog.ImplData p_implData)
  {
    // Defaults are filled before the base constructor sees the data, and the reads below see the
    // filled values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div data-bind=\"visible: error(), text: error\" class=\"alert alert-danger\" style=\"display: none\"></div>\n<form class=\"form-horizontal\">\n    <fieldset>\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.path")), jamonWriter);
    // The path input is disabled, so it shows the bound path but the user cannot change it.
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <input type=\"text\" class=\"form-control input-xlarge\" data-bind=\"value: path\" disabled/>\n            </div>\n        </div>\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshotName")), jamonWriter);
    // textInput updates snapshotName on every keystroke. The validator binding checks it under the
    // name 'snapshotName', and the block below shows snapshotName.invalidReason, so a message
    // appears under the field while the name is rejected.
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <input data-bind=\"textInput: snapshotName, validator: {name: 'snapshotName', value: snapshotName}\" type=\"text\" class=\"form-control input-xlarge\"/>\n                <div class=\"help-block error\" data-bind=\"text: snapshotName.invalidReason\"></div>\n            </div>\n        </div>\n    </fieldset>\n</form>\n\n");
  }
  
  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.takeSnapshot")), jamonWriter);
    jamonWriter.write("\n");
  }
  
  @Override
  protected void __jamon_innerUnit__footer(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Cancel comes first, then OK. The OK button starts disabled in markup and follows okEnabled
    // once the bindings are applied.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n    <button class=\"btn btn-primary\" disabled data-bind=\"enable: okEnabled, click: takeSnapshot\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.ok")), jamonWriter);
    jamonWriter.write("</button>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__end(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\n        require([ \"cloudera/cmf/browse/TakeHdfsSnapshotDialog\" ], function(TakeHdfsSnapshotDialog) {\n            var options = {\n                container: \"#");
    // The id is JavaScript-escaped because it sits inside a quoted selector string.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id), jamonWriter);
    jamonWriter.write("\"\n            };\n\n            var viewModel = new TakeHdfsSnapshotDialog(options);\n            viewModel.applyBindings();\n        });\n    </script>\n");
  }
  
}
