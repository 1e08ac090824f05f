/*
 * Renders the script section of SimpleReactPage at inheritance depth 2: a shared vendors bundle,
 * then the page bundle named by jsPath.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBaseImpl;
import com.wellerix.server.web.common.include.Script;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class SimpleReactPageImpl
        extends SimpleBaseImpl
        implements SimpleReactPage.Intf {
    private final String jsPath;

    /**
     * Nulls jsPath only when no caller set it, then applies SimpleBaseImpl's defaults. It runs
     * inside the super call, so the values are filled before the parent constructor reads them.
     */
    protected static SimpleReactPage.ImplData __jamon_setOptionalArguments(final SimpleReactPage.ImplData p_implData) {
        if (! p_implData.getJsPath__IsNotDefault()) {
            p_implData.setJsPath((String) null);
        }
        SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
        return p_implData;
    }

    public SimpleReactPageImpl(final TemplateManager p_templateManager, final SimpleReactPage.ImplData p_implData) {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        jsPath = p_implData.getJsPath();
    }

    @Override
    protected void child_render_2(final Writer jamonWriter)
            throws IOException
    {
        Script script1 = new Script(getTemplateManager());
        script1.renderNoFlush(jamonWriter, "/static/bundles/vendors.js");
        jamonWriter.write("\n");
        Script script2 = new Script(getTemplateManager());
        // With jsPath "roles" this writes an include for "/static/bundles/roles.js", after the
        // vendors.js include.
        script2.renderNoFlush(jamonWriter, "/static/bundles/" + jsPath + ".js");
        jamonWriter.write("\n");
    }

    @Override
    protected void __jamon_innerUnit__pageclass(final Writer jamonWriter)
            throws IOException
    {
    }
}
