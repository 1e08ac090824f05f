/*
 * Abstract Jamon proxy base for wizard pages, extending SimpleBase with two optional boolean
 * arguments, showFooter and showSideBar. The proxy's setters write into ImplData, which keeps both
 * the value and a flag recording that it was set explicitly. That lets the implementation tell a
 * caller's false apart from an unset default. ParentRenderer lets a child template set inherited
 * and own optional arguments by chained calls. It then plugs into SimpleBase's parent-renderer
 * chain, forwarding renderChild back to the child.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBase;

// jamon string: 9006F050E40881D935372577FF1063E3
@org.jamon.annotations.Template(
    signature = "9006F050E40881D935372577FF1063E3",
    inheritanceDepth = 2,
    methods = { 
        @org.jamon.annotations.Method(
            name = "renderWizardFooter"),
        @org.jamon.annotations.Method(
            name = "renderWizardTitleBar",
            requiredArguments = {
                @org.jamon.annotations.Argument(name = "title", type = "String")}),
        @org.jamon.annotations.Method(
            name = "wizardHelpBoilerplate"),
        @org.jamon.annotations.Method(
            name = "renderKOStep",
            requiredArguments = {
                @org.jamon.annotations.Argument(name = "id", type = "String"),
                @org.jamon.annotations.Argument(name = "componentName", type = "String")}),
        @org.jamon.annotations.Method(
            name = "bodyclass"),
        @org.jamon.annotations.Method(
            name = "renderTitleBar"),
        @org.jamon.annotations.Method(
            name = "pageclass"),
        @org.jamon.annotations.Method(
            name = "title")},
    optionalArguments = {
        @org.jamon.annotations.Argument(name = "pageId", type = "String"),
        @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
        @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
        @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
        @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
        @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
        @org.jamon.annotations.Argument(name = "showFooter", type = "boolean"),
        @org.jamon.annotations.Argument(name = "showSideBar", type = "boolean")})
public abstract class WizardBase
  extends com.wellerix.server.web.common.SimpleBase
{

    // Uses the supplied TemplateManager to build implementations.
    public WizardBase(final org.jamon.TemplateManager manager)
    {
        super(manager);
    }

    // Binds the proxy to the template path given by a concrete subclass.
    protected WizardBase(final String path)
    {
        super(path);
    }

    // Adds the wizard's optional arguments to the fields inherited from SimpleBase.ImplData.
    public static class ImplData
      extends com.wellerix.server.web.common.SimpleBase.ImplData
    {
        private boolean m_showFooter;
        /**
         * Setting also marks the argument as supplied. setShowFooter(false) therefore leaves the
         * value false but the flag true, unlike never calling it.
         */
        public void setShowFooter(final boolean p_showFooter) { m_showFooter = p_showFooter; m_showFooter__IsNotDefault = true; }
        public boolean getShowFooter() { return m_showFooter; }
        /**
         * Starts false and is only ever set to true, by setShowFooter.
         */
        private boolean m_showFooter__IsNotDefault;
        public boolean getShowFooter__IsNotDefault() { return m_showFooter__IsNotDefault; }
        
        private boolean m_showSideBar;
        public void setShowSideBar(final boolean p_showSideBar) { m_showSideBar = p_showSideBar; m_showSideBar__IsNotDefault = true; }
        public boolean getShowSideBar() { return m_showSideBar; }
        /**
         * Starts false and is only ever set to true, by setShowSideBar.
         */
        private boolean m_showSideBar__IsNotDefault;
        public boolean getShowSideBar__IsNotDefault() { return m_showSideBar__IsNotDefault; }
        
    }

    public interface Intf
      extends com.wellerix.server.web.common.SimpleBase.Intf
    {

    }


    @Override
    public ImplData getImplData()
    {
        // The cast relies on the concrete template creating a WizardBase.ImplData or a subclass of
        // it.
        return (ImplData) super.getImplData();
    }

    
    protected boolean showFooter;
    // Writes through to ImplData and returns this so calls can be chained. It is final so
    // subclasses cannot bypass the not-default flag.
    public final WizardBase setShowFooter(final boolean p_showFooter)
    {
        getImplData().setShowFooter(p_showFooter);
        return this;
    }
    
    protected boolean showSideBar;
    public final WizardBase setShowSideBar(final boolean p_showSideBar)
    {
        getImplData().setShowSideBar(p_showSideBar);
        return this;
    }

    // Each setter forwards to the enclosing proxy and returns this renderer, so a child can chain
    // arguments before rendering.
    public abstract class ParentRenderer
    {
        protected ParentRenderer() {}

        public final WizardBase.ParentRenderer setPageId(final String p_pageId)
        {
            WizardBase.this.setPageId(p_pageId);
            return this;
        }
        public final WizardBase.ParentRenderer setPageClass(final String p_pageClass)
        {
            WizardBase.this.setPageClass(p_pageClass);
            return this;
        }
        public final WizardBase.ParentRenderer setLoggedIn(final boolean p_loggedIn)
        {
            WizardBase.this.setLoggedIn(p_loggedIn);
            return this;
        }
        public final WizardBase.ParentRenderer setAllowNoLicense(final boolean p_allowNoLicense)
        {
            WizardBase.this.setAllowNoLicense(p_allowNoLicense);
            return this;
        }
        public final WizardBase.ParentRenderer setBodyClass(final String p_bodyClass)
        {
            WizardBase.this.setBodyClass(p_bodyClass);
            return this;
        }
        public final WizardBase.ParentRenderer setSelectedAppTab(final String p_selectedAppTab)
        {
            WizardBase.this.setSelectedAppTab(p_selectedAppTab);
            return this;
        }
        
        public final WizardBase.ParentRenderer setShowFooter(final boolean p_showFooter)
        {
            WizardBase.this.setShowFooter(p_showFooter);
            return this;
        }
        public final WizardBase.ParentRenderer setShowSideBar(final boolean p_showSideBar)
        {
            WizardBase.this.setShowSideBar(p_showSideBar);
            return this;
        }
        /**
         * Wraps this renderer in a SimpleBase.ParentRenderer whose renderChild delegates back
         * here, so SimpleBase's page layout surrounds the child's body.
         */
        public SimpleBase.ParentRenderer makeParentRenderer()
        {
            return new SimpleBase.ParentRenderer()
            {
                @Override
                protected void renderChild(final java.io.Writer jamonWriter)
                throws java.io.IOException
                {
                    WizardBase.ParentRenderer.this.renderChild(jamonWriter);
                }
            };
        }
        /**
         * The concrete child writes its own body here, inside the layout of the enclosing
         * templates.
         */
        protected abstract void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException;
    }
}
