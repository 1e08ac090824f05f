/*
 * Renders a content page by placing the child's output where MegaBase asks for it, adding the CMS
 * stylesheets to the header hook and the CMS scripts to the footer hook. Both are wrapped in a
 * conditional comment that hides them from Internet Explorer below version 7 and shows them to
 * newer IE and other browsers. Environment.getLessMode() decides on each render whether the styles
 * come as a LESS source plus the LESS script, or as the Dojo theme files plus prebuilt cms.css.
 */
package com.wellerix.server.web.common;

public abstract class MegaContentBaseImpl
    extends com.wellerix.server.web.common.MegaBaseImpl
    implements com.wellerix.server.web.common.MegaContentBase.Intf
{

    /**
     * Adds no optional arguments of its own. It only lets MegaBaseImpl fill in its defaults, then
     * returns the same object so the constructor can pass it on.
     */
    protected static com.wellerix.server.web.common.MegaContentBase.ImplData __jamon_setOptionalArguments(final com.wellerix.server.web.common.MegaContentBase.ImplData p_implData)
    {
        com.wellerix.server.web.common.MegaBaseImpl.__jamon_setOptionalArguments(p_implData);
        return p_implData;
    }

    public MegaContentBaseImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.common.MegaContentBase.ImplData p_implData)
    {
        // Defaults are filled in inside the argument expression because nothing may run before the
        // super constructor call.
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    }

    /**
     * Writes the body from child_render_2, which the next template down must implement, then ends
     * it with a newline.
     */
    protected void child_render_1(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        child_render_2(jamonWriter);
        jamonWriter.write("\n");
    }


    protected abstract void child_render_2(java.io.Writer jamonWriter)
        throws java.io.IOException;

    protected void __jamon_innerUnit__cmfJS(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        // Downlevel-revealed conditional comment: IE below 7 treats the whole block as a comment,
        // while other browsers ignore the markers and load the script.
        jamonWriter.write("<!--[if (gte IE 7)|!(IE)]><!-->\n    ");

        com.wellerix.server.web.common.include.DependerScript __jamon__var_0 = new com.wellerix.server.web.common.include.DependerScript(getTemplateManager());
        __jamon__var_0.renderNoFlush(jamonWriter, "/static/build/js/Behavior.go.js");

        jamonWriter.write("\n    <!--<![endif]-->\n");

    }

    protected void __jamon_innerUnit__cmfCSS(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        jamonWriter.write("<!--[if (gte IE 7)|!(IE)]><!-->\n    ");
// The mode is read on every call, not cached here, so each render follows the current setting.
if (com.wellerix.cmf.Environment.getLessMode()) { jamonWriter.write("\n        ");

        com.wellerix.server.web.common.include.Css __jamon__var_1 = new com.wellerix.server.web.common.include.Css(getTemplateManager());
        __jamon__var_1.renderNoFlush(jamonWriter, "/static/cms/css/less/cms/cms.less");

        jamonWriter.write("\n        <script src=\"/static/ext/less-1.0.41.min.js\"></script>\n    ");
}
else { jamonWriter.write("\n      <link rel=\"stylesheet\" href=\"/static/ext/dojo-1.6/dijit/themes/claro/document.css\"    />\n      <link rel=\"stylesheet\" href=\"/static/ext/dojo-1.6/dojox/grid/resources/Grid.css\"      />\n      <link rel=\"stylesheet\" href=\"/static/ext/dojo-1.6/dojox/grid/resources/claroGrid.css\" />\n      ");

        // The Dojo theme and grid sheets are linked before cms.css, so under the CSS cascade
        // cms.css rules win where selectors tie.
        com.wellerix.server.web.common.include.Css __jamon__var_2 = new com.wellerix.server.web.common.include.Css(getTemplateManager());
        __jamon__var_2.renderNoFlush(jamonWriter, "/static/cms/css/cms.css");

        jamonWriter.write("\n    ");
}
jamonWriter.write("\n    <!--<![endif]-->\n");

    }

    protected void __jamon_innerUnit__extraheader(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        // Overrides MegaBase's header hook so the page gets the CMS styles, followed by a newline.
        __jamon_innerUnit__cmfCSS(jamonWriter);
        jamonWriter.write("\n");
    }

    protected void __jamon_innerUnit__bodyclass(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        jamonWriter.write("TabbedPage");
    }

    protected void __jamon_innerUnit__extrafooter(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        // The scripts go into the footer hook rather than the header, after the page markup has
        // been written.
        __jamon_innerUnit__cmfJS(jamonWriter);
        jamonWriter.write("\n");
    }
}
