/*
 * Declares the Jamon side of a page template under ContentBase whose one added unit is
 * bytesBarGraph, a bar graph that callers give two long arguments, num and denom. The constructors
 * and ImplData pass through to ContentBase. ParentRenderer's makeParentRenderer lets a child
 * template's body reach ContentBase's renderer.
 */
package com.wellerix.server.web.common;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * bytesBarGraph's two arguments are listed as required, so each call must pass both num and denom.
 */
@Template(
    signature = "3717FB77A7903CACE48EEC8D205D31E0",
    inheritanceDepth = 2,
    methods = {@Method(name = "bytesBarGraph", requiredArguments = {@Argument(name = "num", type = "long"),
        @Argument(name = "denom", type = "long")}), @Method(name = "extraheader"), @Method(name = "title"),
        @Method(name = "cmfJS"), @Method(name = "cmfCSS"), @Method(name = "extrafooter"), @Method(name = "bodyclass")})
public abstract class TraditionalBase
    extends com.wellerix.server.web.common.ContentBase
{

    public TraditionalBase(org.jamon.TemplateManager p_manager)
    {
        super(p_manager);
    }

    protected TraditionalBase(java.lang.String p_path)
    {
        super(p_path);
    }

    public static class ImplData
        extends com.wellerix.server.web.common.ContentBase.ImplData
    {
    }

    // Narrows the data object's type; this is valid only when it was created as a
    // TraditionalBase.ImplData.
    public com.wellerix.server.web.common.TraditionalBase.ImplData getImplData()
    {
        return (com.wellerix.server.web.common.TraditionalBase.ImplData) super.getImplData();
    }

    public abstract class ParentRenderer
    {

        protected ParentRenderer()
        {
            super();
        }

        /**
         * Returns a ContentBase renderer whose renderChild delegates here, passing the child's
         * body up the chain.
         */
        public com.wellerix.server.web.common.ContentBase.ParentRenderer makeParentRenderer()
        {
            return new com.wellerix.server.web.common.ContentBase.ParentRenderer() {

                protected void renderChild(java.io.Writer jamonWriter)
                    throws java.io.IOException
                {
                    ParentRenderer.this.renderChild(jamonWriter);
                }
            };
        }

        protected abstract void renderChild(java.io.Writer jamonWriter)
            throws java.io.IOException;
    }

    protected static interface Intf
        extends com.wellerix.server.web.common.ContentBase.Intf
    {
    }
}
