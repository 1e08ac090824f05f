/*
 * Jamon template proxy for a page that lists the contents of a ValidationCollection, built on the
 * DebugBase page template. A caller passes the required collection to render, renderNoFlush,
 * makeRenderer or makeParentRenderer. renderNoFlush stores it in ImplData, asks the
 * TemplateManager to construct the implementation, renders, then resets the proxy. constructImpl()
 * builds ValidationsImpl by default, and constructImpl(Class) builds a chosen implementation class
 * reflectively. The optional page arguments listed in the annotation come from the parent
 * templates.
 */
package com.wellerix.server.web.cmf;

// jamon string: 302FE98D88FEBB0DE0BDBFBF60D39488
/**
 *
 * @param validationCollection @required
 *
 */
@org.jamon.annotations.Template(
    signature = "302FE98D88FEBB0DE0BDBFBF60D39488",
    inheritanceDepth = 3,
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "validationCollection", type = "ValidationCollection")},
    optionalArguments = {
        @org.jamon.annotations.Argument(name = "pageId", type = "String"),
        @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
        @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
        @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
        @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
        @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
    methods = {
        @org.jamon.annotations.Method(name = "bodyclass"),
        @org.jamon.annotations.Method(name = "renderTitleBar"),
        @org.jamon.annotations.Method(name = "pageclass"),
        @org.jamon.annotations.Method(name = "title")})
public class Validations extends com.wellerix.server.web.cmf.debug.DebugBase {

    // Uses the supplied TemplateManager to build implementations.
    public Validations(final org.jamon.TemplateManager manager)
    {
        super(manager);
    }

    // Lets a subclass bind the proxy to a different template path.
    protected Validations(final String path)
    {
        super(path);
    }

    // Binds the proxy to this template's own path, "/com/wellerix/server/web/cmf/Validations".
    public Validations()
    {
        super("/com/wellerix/server/web/cmf/Validations");
    }

    public static class ImplData extends com.wellerix.server.web.cmf.debug.DebugBase.ImplData {

        /**
         * Holds the collection between renderNoFlush storing it and the implementation's
         * constructor reading it.
         */
        private com.wellerix.cmf.service.ValidationCollection m_validationCollection;

        public void setValidationCollection(final com.wellerix.cmf.service.ValidationCollection p_validationCollection)
        {
            m_validationCollection = p_validationCollection;
        }

        public com.wellerix.cmf.service.ValidationCollection getValidationCollection()
        {
            return m_validationCollection;
        }

    }

    public interface Intf extends com.wellerix.server.web.cmf.debug.DebugBase.Intf
    {

        void renderNoFlush(java.io.Writer jamonWriter)
        throws java.io.IOException;
    }

    @Override
    protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
    {
        // Returning this subclass is what keeps the cast in getImplData valid.
        return new ImplData();
    }

    @Override
    public ImplData getImplData()
    {
        return (ImplData) super.getImplData();
    }

    @Override
    @SuppressWarnings("unchecked")
    public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
    {
        try
        {
            // The class must have a public constructor taking (TemplateManager,
            // Validations.ImplData). Checked reflection failures are wrapped in RuntimeException,
            // and runtime exceptions are rethrown unchanged.
            return p_class
            .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
            .newInstance(new Object [] { getTemplateManager(), getImplData() });
        }
        catch (RuntimeException e) { throw e; }
        catch (Exception e)        { throw new RuntimeException(e); }
    }

    @Override
    protected org.jamon.AbstractTemplateImpl constructImpl()
    {
        return new ValidationsImpl(getTemplateManager(), getImplData());
    }

    public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.service.ValidationCollection validationCollection)
    {
        // Captures the collection and renders only when renderTo is called. That path goes through
        // render, so it flushes.
        return new org.jamon.AbstractRenderer() {

            @Override
            public void renderTo(final java.io.Writer jamonWriter)
            throws java.io.IOException
            {
                render(jamonWriter, validationCollection);
            }
        };

    }
    public void render(final java.io.Writer jamonWriter, final com.wellerix.cmf.service.ValidationCollection validationCollection)
    throws java.io.IOException
    {
        renderNoFlush(jamonWriter, validationCollection);
        // Flushing is the only difference from renderNoFlush.
        jamonWriter.flush();
    }

    public void renderNoFlush(final java.io.Writer jamonWriter, final com.wellerix.cmf.service.ValidationCollection validationCollection)
    throws java.io.IOException
    {
        ImplData implData = getImplData();
        // The collection must be stored before the implementation is constructed, because
        // ValidationsImpl reads it in its constructor.
        implData.setValidationCollection(validationCollection);
        Intf instance = (Intf) getTemplateManager().constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        // Discards this render's argument data so the proxy can be reused. If rendering throws,
        // this line is not reached.
        reset();
    }

    public ParentRenderer makeParentRenderer(final com.wellerix.cmf.service.ValidationCollection validationCollection)
    {
        // For use when this page is embedded in a parent template. The body is written without
        // flushing, and the parent controls flushing.
        return new ParentRenderer()
        {
            @Override
            protected void renderChild(final java.io.Writer jamonWriter)
            throws java.io.IOException
            {
                renderNoFlush(jamonWriter, validationCollection);
            }
        };
    }
}
