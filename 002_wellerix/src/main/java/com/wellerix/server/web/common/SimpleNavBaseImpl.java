/*
 * Lays out a full-height page with a header bar and a content pane. The header holds help, support
 * and logout links plus a logo and the translated product name, and the pane holds the child
 * template's output. An inline script makes the help link open the Dojo dialog with id helpDialog
 * when the page defines one; otherwise the link opens the user guide. The header hook writes the
 * page title and the CMS styles, and keeps the page from being shown inside a frame.
 */
package com.wellerix.server.web.common;

public abstract class SimpleNavBaseImpl
    extends com.wellerix.server.web.common.ContentBaseImpl
    implements com.wellerix.server.web.common.SimpleNavBase.Intf
{

    /**
     * Adds no optional arguments; it lets ContentBaseImpl set its defaults and hands back the same
     * object.
     */
    protected static com.wellerix.server.web.common.SimpleNavBase.ImplData __jamon_setOptionalArguments(final com.wellerix.server.web.common.SimpleNavBase.ImplData p_implData)
    {
        com.wellerix.server.web.common.ContentBaseImpl.__jamon_setOptionalArguments(p_implData);
        return p_implData;
    }

    public SimpleNavBaseImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.common.SimpleNavBase.ImplData p_implData)
    {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    }

    protected void child_render_2(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        // showDialog returns false and stops the event only when dijit finds the dialog. Otherwise
        // it returns undefined, and the browser follows the link's href. The click handler is
        // attached inside dojo.ready, so the helpAppLink element written below already exists.
        jamonWriter.write("<script type=\"text/javascript\">\nfunction showDialog(dialogId, event){\n\t// show help dialog if it exists\n\tvar dialog = dijit.byId(dialogId);\n\tif (dialog){\n\t\tdialog.show();\n\t\tif (event){\n    \t\tevent.stop();\n\t\t}\n\t\treturn false;\n\t}\n\t// else default link action\n}\n\nfunction showHelpDialog(event){\n    return showDialog(\"helpDialog\", event);\n}\n\ndojo.ready(function(){\n\t$('helpAppLink').addEvent('click', showHelpDialog);\n});\n</script>\n\n<div data-filters=\"SplitY\" style=\"width: 100%; height: 100%\">\n    <div class=\"AppHeader\">\n        <div class=\"AppLinks\">\n            ");
        __jamon_innerUnit__helpAppLink(jamonWriter);
        jamonWriter.write(" ");
        // Each link unit after the first begins with a bar, and the single spaces written here sit
        // around those bars.
        __jamon_innerUnit__supportAppLink(jamonWriter);
        jamonWriter.write(" ");
        __jamon_innerUnit__logoutAppLink(jamonWriter);
        jamonWriter.write("\n        </div>\n        <h1>\n            <img class=\"logo\" src=\"/static/cms/img/cloudera.png\" />\n             ");
        // The product name is looked up by id, translated through I18n, and HTML-escaped before it
        // is written.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf((I18n.t(com.wellerix.cmf.ProductState.getNameId()))), jamonWriter);
        jamonWriter.write("\n        </h1>\n    </div>\n    <div data-pane=\"expand\" class=\"SimpleContent\">\n        ");
        // Child content fills the pane marked data-pane expand inside the SplitY container.
        child_render_3(jamonWriter);
        jamonWriter.write("\n    </div>\n</div>\n");
    }


    protected abstract void child_render_3(java.io.Writer jamonWriter)
        throws java.io.IOException;

    protected void __jamon_innerUnit__helpAppLink(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        // The id must stay helpAppLink because the inline script looks the link up by it. With no
        // dialog present, target _blank opens the guide in a new window.
        jamonWriter.write("<a id=\"helpAppLink\" href=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf((com.wellerix.server.web.cmf.CmfPath.getUserGuide())), jamonWriter);
        jamonWriter.write("\" target=\"_blank\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf((I18n.t("label.help"))), jamonWriter);
        jamonWriter.write("</a>");
    }

    protected void __jamon_innerUnit__supportAppLink(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        // Starts with a bar so this link is set apart from the help link before it.
        jamonWriter.write("| <a href=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf((com.wellerix.server.web.cmf.CmfPath.getSupportLink())), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf((I18n.t("label.support"))), jamonWriter);
        jamonWriter.write("</a>");
    }

    protected void __jamon_innerUnit__logoutAppLink(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        // Points at the logout URL that Spring Security handles by default.
        jamonWriter.write("| <a href=\"/j_spring_security_logout\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf((I18n.t("label.logout"))), jamonWriter);
        jamonWriter.write("</a>");
    }

    protected void __jamon_innerUnit__extraheader(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        // The title reads as the page title, then " - ", then the product name; the page title
        // comes from the title unit, which a subclass can override.
        jamonWriter.write("<title>");
        __jamon_innerUnit__title(jamonWriter);
        jamonWriter.write(" - ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf((I18n.t(com.wellerix.cmf.ProductState.getNameId()))), jamonWriter);
        jamonWriter.write("</title>\n    ");
        __jamon_innerUnit__cmfCSS(jamonWriter);
        // If the page is loaded inside a frame, the script sends the top window to this page's
        // location.
        jamonWriter.write("\n    \n    <script> if (top != this) top.location = this.location </script>\n");
    }

    protected void __jamon_innerUnit__bodyclass(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        // Two class names, CMF and Fill, in one attribute value.
        jamonWriter.write("CMF Fill");
    }
}
