/*
 * Renders the body of the upgrade wizard's finish page: a heading, a body paragraph and an info
 * note, a GET form whose Continue button submits to "out", and a hidden help dialog. It also
 * overrides the title inner unit with its own translated title. The body, note and help paragraph
 * are written with no escaping, so those translated messages may carry HTML markup; the heading,
 * button label and title are HTML-escaped.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

public class UpgradeWizardFinishImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements com.wellerix.server.web.cmf.UpgradeWizardFinish.Intf
{

    protected static UpgradeWizardFinish.ImplData __jamon_setOptionalArguments(UpgradeWizardFinish.ImplData p_implData)
    {
        // No optional arguments of its own; it only applies WizardBase's defaults before the
        // parent constructor runs.
        com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
        return p_implData;
    }

    public UpgradeWizardFinishImpl(org.jamon.TemplateManager p_templateManager, UpgradeWizardFinish.ImplData p_implData)
    {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    }

    @Override
    protected void child_render_3(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        jamonWriter.write("<div id=\"Main\">\n    <div class=\"Wizard container\">\n\n        <h1>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.upgradeWizard.stepFinishDesc")), jamonWriter);
        jamonWriter.write("</h1>\n\n        <p>");
        // Escaping.NONE writes the translated text as-is, so tags in the message reach the page as
        // markup.
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.upgradeWizard.stepFinishBody")), jamonWriter);
        jamonWriter.write("</p>\n        <div class=\"alert alert-standalone alert-info\">\n            ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepFinishNote")), jamonWriter);
        jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n<form action=\"");
        // The action is the relative path "out", so the form submits to a path resolved against
        // the current page's address.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( "out"), jamonWriter);
        jamonWriter.write("\" method=GET>\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"alignRight\">\n                <button data-disable-after-click-once=\"true\" class=\"btn btn-primary\" type=submit name=\"submit\" value=\"");
        // The submitted value stays the literal "Continue" whatever the language, while the
        // visible label below is translated.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( "Continue"), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.continue")), jamonWriter);
        jamonWriter.write("</button>\n            </div>\n        </div>\n    </div>\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n                ");
        // The layout's shared help text is written before this page's own help paragraph.
        __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
        jamonWriter.write("\n                <p>");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.upgradeWizardFinish.continue")), jamonWriter);
        jamonWriter.write("</p>\n        </div>\n    </div>\n</div>\n");
    }

    @Override
    protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        // Supplies the translated page title, HTML-escaped and followed by a newline.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.upgradeWizard.stepFinishTitle")), jamonWriter);
        jamonWriter.write("\n");
    }

}
