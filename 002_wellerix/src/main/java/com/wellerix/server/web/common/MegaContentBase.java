/*
 * Declares the Jamon side of a content page template one level under MegaBase. The annotation
 * records which methods the template exposes for overriding. The constructors and ImplData pass
 * straight through to MegaBase, and ParentRenderer lets a child template hand its body up to
 * MegaBase's rendering.
 */
package com.wellerix.server.web.common;

import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Base template for content pages rendered within MegaBase, adding the CMS
 * styles to the header and the CMS scripts to the footer.
 */
@Template(
    signature = "AC759A94392B9469793F0DAEAC53D110",
    inheritanceDepth = 1,
    methods = {@Method(name = "cmfJS"), @Method(name = "cmfCSS"), @Method(name = "title"),
        @Method(name = "extraheader"), @Method(name = "extrafooter"), @Method(name = "bodyclass")})
public abstract class MegaContentBase
    extends com.wellerix.server.web.common.MegaBase
{

    public MegaContentBase(org.jamon.TemplateManager p_manager)
    {
        super(p_manager);
    }

    protected MegaContentBase(java.lang.String p_path)
    {
        super(p_path);
    }

    public static class ImplData
        extends com.wellerix.server.web.common.MegaBase.ImplData
    {
    }

    // Narrows the type of the data object held by MegaBase; the cast holds only when the object
    // was built as a MegaContentBase.ImplData or one of its subclasses.
    public com.wellerix.server.web.common.MegaContentBase.ImplData getImplData()
    {
        return (com.wellerix.server.web.common.MegaContentBase.ImplData) super.getImplData();
    }

    // Non-static inner class, so each instance needs an enclosing MegaContentBase; a subclass
    // supplies renderChild with its own body.
    public abstract class ParentRenderer
    {

        protected ParentRenderer()
        {
            super();
        }

        /**
         * Wraps this renderer in MegaBase's renderer type. Its renderChild forwards to this one,
         * so MegaBase can write the subclass's body through its own renderer.
         */
        public com.wellerix.server.web.common.MegaBase.ParentRenderer makeParentRenderer()
        {
            return new com.wellerix.server.web.common.MegaBase.ParentRenderer() {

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
        extends com.wellerix.server.web.common.MegaBase.Intf
    {
    }
}
