/*
 * Jamon template proxy for settings pages that declares no arguments beyond those of SimpleBase,
 * giving settings templates a shared parent level. A child template sets optional arguments
 * through ParentRenderer, whose setters write into this proxy, and makeParentRenderer then hands
 * SimpleBase a renderer that calls back into the child's renderChild.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Base class for settings pages.
 **/
@Template(signature = "58A0302A85348C18CA0DFC623D519528", inheritanceDepth = 2, optionalArguments = {
    @Argument(name = "pageId", type = "String"), @Argument(name = "pageClass", type = "String"),
    @Argument(name = "loggedIn", type = "boolean"), @Argument(name = "allowNoLicense", type = "boolean"),
    @Argument(name = "bodyClass", type = "String"), @Argument(name = "selectedAppTab", type = "String") },
    methods = { @Method(name = "bodyclass"), @Method(name = "renderTitleBar"), @Method(name = "pageclass"),
    @Method(name = "title") })
public abstract class SettingsBase extends com.wellerix.server.web.common.SimpleBase
{

    // Bridges a child template to this level: subclasses implement renderChild to write their
    // body, and the setters let the child fill optional arguments before rendering.
    public abstract class ParentRenderer
    {
        protected ParentRenderer()
        {}

        protected abstract void renderChild(Writer jamonWriter)
            throws IOException;

        public final SettingsBase.ParentRenderer setPageId(String p_pageId)
        {
            // Each setter writes into the enclosing SettingsBase proxy's data and returns this
            // ParentRenderer so calls chain.
            SettingsBase.this.setPageId(p_pageId);
            return this;
        }
        public final SettingsBase.ParentRenderer setPageClass(String p_pageClass)
        {
            SettingsBase.this.setPageClass(p_pageClass);
            return this;
        }
        public final SettingsBase.ParentRenderer setLoggedIn(boolean p_loggedIn)
        {
            SettingsBase.this.setLoggedIn(p_loggedIn);
            return this;
        }
        public final SettingsBase.ParentRenderer setAllowNoLicense(boolean p_allowNoLicense)
        {
            SettingsBase.this.setAllowNoLicense(p_allowNoLicense);
            return this;
        }
        public final SettingsBase.ParentRenderer setBodyClass(String p_bodyClass)
        {
            SettingsBase.this.setBodyClass(p_bodyClass);
            return this;
        }
        public final SettingsBase.ParentRenderer setSelectedAppTab(String p_selectedAppTab)
        {
            SettingsBase.this.setSelectedAppTab(p_selectedAppTab);
            return this;
        }

        public SimpleBase.ParentRenderer makeParentRenderer()
        {
            // The anonymous renderer forwards to this ParentRenderer's renderChild, so when
            // SimpleBase renders its child slot the settings child's body goes to the same writer.
            return new SimpleBase.ParentRenderer()
            {
                @Override
                protected void renderChild(Writer jamonWriter)
                    throws IOException
                {
                    SettingsBase.ParentRenderer.this.renderChild(jamonWriter);
                }
            };
        }
    }

    public SettingsBase(TemplateManager p_manager)
    {
      super(p_manager);
    }

    // Protected so that only subclasses, which pass their own template path, use this form.
    protected SettingsBase(String p_path)
    {
      super(p_path);
    }

    public interface Intf extends com.wellerix.server.web.common.SimpleBase.Intf
    {
    }

    public static class ImplData extends com.wellerix.server.web.common.SimpleBase.ImplData
    {
    }

    @Override
    public SettingsBase.ImplData getImplData()
    {
        // The cast holds only when the ImplData created for this proxy is a SettingsBase.ImplData
        // or subclass; otherwise it throws ClassCastException.
        return (SettingsBase.ImplData) super.getImplData();
    }

}
