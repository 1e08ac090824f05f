/*
 * Writes the markup for a modal that lets the user pick a path and enable snapshots on it. The
 * constructor first fills this dialog's defaults into the ImplData, then lets ModalDialogBaseImpl
 * fill the rest, and only then copies three values into final fields. ModalDialogBaseImpl invokes
 * the overridden units (body, title, footer and end). The markup carries data-bind attributes that
 * only take effect once the client-side view model loaded by end binds to the container with this
 * dialog's id.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

public class EnableHdfsSnapshotsDialogImpl
  extends ModalDialogBaseImpl
  implements EnableHdfsSnapshotsDialog.Intf
{


  /**
   * Defaults go only into arguments the caller left unset, so values the caller supplied are kept.
   * This dialog's defaults are applied before the base ones are filled in.
   */
  protected static EnableHdfsSnapshotsDialog.ImplData __jamon_setOptionalArguments(EnableHdfsSnapshotsDialog.ImplData p_implData)
  {
    if(! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if(! p_implData.getId__IsNotDefault())
    {
      // The same id becomes the container selector in the script written by end, which is what
      // ties this markup to its view model.
      p_implData.setId("enableHdfsSnapshotsDialog");
    }
    if(! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  
final private String id;
final private boolean defaultVisible;
final private boolean destroyOnClose;
  public EnableHdfsSnapshotsDialogImpl(org.jamon.TemplateManager p_templateManager, EnableHdfsSnapshotsDialog.ImplData p_implData)
  {
    // The defaults are applied inside the super call, before the fields below read them, so an
    // unset id reads as "enableHdfsSnapshotsDialog" rather than the base's value.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }

  @Override
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // The error alert starts hidden and is shown only when the view model's error has a value.
    jamonWriter.write("<div data-bind=\"visible: error(), text: error\" class=\"alert alert-danger\" style=\"display: none\"></div>\n\n<p>");
    // Translated messages are written with no escaping, so any markup inside them reaches the page
    // as HTML. The field label below is HTML-escaped instead.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.browse.hdfs.enable.1")), jamonWriter);
    jamonWriter.write("</p>\n<p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.browse.hdfs.enable.2")), jamonWriter);
    jamonWriter.write("</p>\n<hr />\n\n<form class=\"form-horizontal\">\n    <fieldset>\n        <div class=\"control-group\">\n            <label class=\"control-label\" for=\"pathToEnable\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshottablePath") ), jamonWriter);
    // The select's choices come from availablePaths, and the chosen value goes into pathToEnable,
    // which the footer button checks.
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <select class=\"form-control input-xlarge\" id=\"pathToEnable\" data-bind=\"value: pathToEnable, options: availablePaths\"></select>\n            </div>\n        </div>\n    </fieldset>\n</form>\n\n");
  }


  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.enableSnapshots") ), jamonWriter);
    jamonWriter.write("\n");
  }


  @Override
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    // The button is disabled in the static markup and becomes enabled only when pathToEnable has a
    // value and no submission is in progress.
    jamonWriter.write("\n    <button class=\"btn btn-primary\" disabled data-bind=\"enable: pathToEnable() && !submitted(), click: enableSnapshots\">\n      ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.enableSnapshots") ), jamonWriter);
    jamonWriter.write("\n    </button>\n");
  }


  @Override
  protected void __jamon_innerUnit__end(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\n        require([ \"cloudera/cmf/browse/EnableHdfsSnapshotsDialog\" ], function(EnableHdfsSnapshotsDialog) {\n            var options = {\n                container: \"#");
    // The id is JavaScript-escaped because it is placed inside a quoted string literal that forms
    // the selector "#" plus id.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\"\n            };\n\n            var viewModel = new EnableHdfsSnapshotsDialog(options);\n            viewModel.applyBindings();\n        });\n    </script>\n");
  }


}
