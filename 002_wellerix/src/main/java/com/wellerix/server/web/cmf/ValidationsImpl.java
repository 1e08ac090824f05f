/*
 * Writes the page body as an HTML unordered list with one item per validation, showing the
 * validation's state followed by its message. Both values are HTML-escaped before output.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.Validation;

/**
 *
 * @param validationCollection @required
 *
 */
public class ValidationsImpl extends com.wellerix.server.web.cmf.debug.DebugBaseImpl implements Validations.Intf
{

    /**
     * Adds no optional arguments of its own, so it only applies the defaults from the DebugBase
     * chain and returns the same ImplData.
     */
    protected static Validations.ImplData __jamon_setOptionalArguments(final Validations.ImplData p_implData)
    {
        com.wellerix.server.web.cmf.debug.DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
        return p_implData;
    }

    private final com.wellerix.cmf.service.ValidationCollection validationCollection;

    public ValidationsImpl(final org.jamon.TemplateManager p_templateManager, final Validations.ImplData p_implData)
    {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        // Reads the collection that Validations.renderNoFlush stored before constructing this
        // object.
        validationCollection = p_implData.getValidationCollection();
    }

    @Override
    protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
    {
        jamonWriter.write("<ul>\n");
        // An empty collection still produces the surrounding <ul> and </ul> with no items.
        for (Validation pv : validationCollection.getAllValidations()) {
          jamonWriter.write("\n<li>\n  ");
          // Escaping means a message containing "<b>" appears as literal text and is not rendered
          // as markup.
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(pv.getState()), jamonWriter);
          jamonWriter.write(" ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(pv.getMessage()), jamonWriter);
          jamonWriter.write("\n</li>\n");
        }
        jamonWriter.write("\n</ul>\n");
    }
}
