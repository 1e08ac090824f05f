/*
 * Writes the cluster rolling-restart dialog by filling in the title, body, footer and
 * trailing-script sections that the base dialog implementation calls. The constructor first
 * applies this dialog's defaults for dialogClass and id, then the base defaults, and only after
 * that copies the arguments into final fields. The body delegates to
 * ClusterRollingRestartConfirmForm. The script hands jsonArgs and the dialog id to a client-side
 * module whose bindings drive the footer's restart button.
 */
package com.wellerix.server.web.cmf.rr;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

public class ClusterRollingRestartConfirmPopupImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements ClusterRollingRestartConfirmPopup.Intf
{


    /**
     * Fills optional arguments the caller left unset: dialogClass falls back to modal-lg and id to
     * clusterRollingRestartPopup. Each default is chosen by checking its IsNotDefault flag, and
     * all of this runs before ModalDialogBaseImpl applies its own defaults.
     */
    protected static ClusterRollingRestartConfirmPopup.ImplData __jamon_setOptionalArguments(ClusterRollingRestartConfirmPopup.ImplData p_implData)
    {



        if (! (p_implData.getDialogClass__IsNotDefault())) {
            p_implData.setDialogClass("modal-lg");
        }
        if (! (p_implData.getId__IsNotDefault())) {
            p_implData.setId("clusterRollingRestartPopup");
        }



        ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);

        return p_implData;
    }



    private final DbCluster cluster;
    private final String jsonArgs;
    private final String dialogClass;
    private final String id;

    public ClusterRollingRestartConfirmPopupImpl(org.jamon.TemplateManager p_templateManager, ClusterRollingRestartConfirmPopup.ImplData p_implData)
    {
        // The defaults are applied inside the super call, so dialogClass and id already hold their
        // final values when the fields below read them.
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        dialogClass = p_implData.getDialogClass();
        id = p_implData.getId();
        cluster = p_implData.getCluster();
        jsonArgs = p_implData.getJsonArgs();
    }


    @Override
    protected void child_render_1(final java.io.Writer jamonWriter)
        throws java.io.IOException
    {

        // A new form template is built on every render and given only the cluster, not jsonArgs.
        ClusterRollingRestartConfirmForm confirmForm = new ClusterRollingRestartConfirmForm(getTemplateManager());
        confirmForm.renderNoFlush(jamonWriter, cluster);
        jamonWriter.write("\n\n");
    }

    @Override
    protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        // The title is the localized rolling-restart label, HTML-escaped.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rollingRestart") ), jamonWriter);
        jamonWriter.write("\n");
    }

    @Override
    protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        jamonWriter.write("<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/rr/ClusterRollingRestartConfirmPopup\" ], function(ClusterRollingRestartConfirmPopup) {\n    jQuery(function($) {\n        var options = {\n            jsonArgs: ");
        // jsonArgs is already JSON and is emitted as a literal, so it is not escaped
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(jsonArgs), jamonWriter);
        jamonWriter.write(",\n            container: \"#");
        // The id sits inside a quoted JavaScript string, so it is JavaScript-escaped. With the
        // default id, the selector becomes #clusterRollingRestartPopup.
        org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
        jamonWriter.write("\"\n        };\n        var module = new ClusterRollingRestartConfirmPopup(options);\n        module.applyBindings();\n    });\n});\n</script>\n");
    }

    @Override
    protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
        throws java.io.IOException
    {


        // The base cancel button comes first. The confirm button is enabled only while the page
        // module's isFormValid binding is true, and clicking it also dismisses the modal.
        this.__jamon_innerUnit__cancelButton(jamonWriter);
        jamonWriter.write("\n    <button data-bind=\"enable: isFormValid, click:clickRestartConfirm\"\n        data-dismiss=\"modal\" class=\"btn btn-danger restart-confirm-button\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rollingRestart") ), jamonWriter);
        jamonWriter.write("</button>\n");
    }

}
