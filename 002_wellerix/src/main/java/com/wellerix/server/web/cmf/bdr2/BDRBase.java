/*
 * Jamon template base for the replication pages. On top of SimpleBase it adds two optional
 * arguments, timeControlModel and selectedTab. Their values live in ImplData, and each one is
 * paired with a flag recording whether a caller set it. Callers set them either on the template
 * itself or through ParentRenderer, whose setters write to the enclosing template and return the
 * renderer so calls can be chained. makeParentRenderer adapts a child page's rendering into
 * SimpleBase's parent renderer, so the child's content is drawn inside the base layout.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.common.SimpleBase;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Replication base page
 */
@Template(
    signature = "D3DD7FFFC15B913100F7F1C8AAE14DC2",
    inheritanceDepth = 2,
    optionalArguments = {
      @Argument(name = "pageId", type = "String"),
      @Argument(name = "pageClass", type = "String"),
      @Argument(name = "loggedIn", type = "boolean"),
      @Argument(name = "allowNoLicense", type = "boolean"),
      @Argument(name = "bodyClass", type = "String"),
      @Argument(name = "selectedAppTab", type = "String"),
      @Argument(name = "timeControlModel", type = "TimeControlModel"),
      @Argument(name = "selectedTab", type = "String")
    },
    methods = {
      @Method(name = "bodyclass"),
      @Method(name = "renderTitleBar"),
      @Method(name = "pageclass"),
      @Method(name = "title")
    })
public abstract class BDRBase
    extends SimpleBase
{

    // Used by a child template to fill in this page's optional arguments before it is handed to
    // the base layout for rendering.
    public abstract class ParentRenderer
    {
        protected ParentRenderer()
        {
        }

        /**
         * Each setter of this renderer forwards to the enclosing template's setter of the same
         * name, so the value reaches that template rather than the renderer.
         */
        public final BDRBase.ParentRenderer setPageId(String p_pageId)
        {
            BDRBase.this.setPageId(p_pageId);
            return this;
        }

        public final BDRBase.ParentRenderer setPageClass(String p_pageClass)
        {
            BDRBase.this.setPageClass(p_pageClass);
            return this;
        }

        public final BDRBase.ParentRenderer setLoggedIn(boolean p_loggedIn)
        {
            BDRBase.this.setLoggedIn(p_loggedIn);
            return this;
        }

        public final BDRBase.ParentRenderer setAllowNoLicense(boolean p_allowNoLicense)
        {
            BDRBase.this.setAllowNoLicense(p_allowNoLicense);
            return this;
        }

        public final BDRBase.ParentRenderer setBodyClass(String p_bodyClass)
        {
            BDRBase.this.setBodyClass(p_bodyClass);
            return this;
        }

        public final BDRBase.ParentRenderer setSelectedAppTab(String p_selectedAppTab)
        {
            BDRBase.this.setSelectedAppTab(p_selectedAppTab);
            return this;
        }

        public final BDRBase.ParentRenderer setTimeControlModel(TimeControlModel p_timeControlModel)
        {
            BDRBase.this.setTimeControlModel(p_timeControlModel);
            return this;
        }

        public final BDRBase.ParentRenderer setSelectedTab(String p_selectedTab)
        {
            BDRBase.this.setSelectedTab(p_selectedTab);
            return this;
        }

        /**
         * Subclasses write the page body here; makeParentRenderer calls it when the base layout
         * reaches the child content.
         */
        protected abstract void renderChild(Writer jamonWriter)
            throws IOException;

        /**
         * Wraps this renderer in an anonymous SimpleBase.ParentRenderer whose renderChild calls
         * back into this object, so the outer layout invokes the body supplied by the subclass.
         */
        public SimpleBase.ParentRenderer makeParentRenderer() {
          return new SimpleBase.ParentRenderer() {
              @Override
              protected void renderChild(Writer jamonWriter)
                  throws IOException {
                  BDRBase.ParentRenderer.this.renderChild(jamonWriter);
              }
          };
        }
    }

    public interface Intf
        extends SimpleBase.Intf
    {
    }

    protected TimeControlModel timeControlModel;
    protected String selectedTab;

    public BDRBase(TemplateManager p_manager)
    {
        super(p_manager);
    }

    protected BDRBase(String p_path)
    {
        super(p_path);
    }

    // Every optional argument pairs a value with an __IsNotDefault flag. The setter sets the flag
    // even when the value is null, so BDRBaseImpl can tell an explicit null from an argument that
    // was never set and apply defaults only in the second case.
    public static class ImplData
        extends SimpleBase.ImplData
    {
        private TimeControlModel m_timeControlModel;
        private boolean m_timeControlModel__IsNotDefault;

        public void setTimeControlModel(TimeControlModel p_timeControlModel)
        {
            m_timeControlModel = p_timeControlModel;
            m_timeControlModel__IsNotDefault = true;
        }

        public TimeControlModel getTimeControlModel()
        {
            return m_timeControlModel;
        }

        public boolean getTimeControlModel__IsNotDefault()
        {
            return m_timeControlModel__IsNotDefault;
        }

        private String m_selectedTab;
        private boolean m_selectedTab__IsNotDefault;

        public void setSelectedTab(String p_selectedTab)
        {
            m_selectedTab = p_selectedTab;
            m_selectedTab__IsNotDefault = true;
        }

        public String getSelectedTab()
        {
            return m_selectedTab;
        }

        public boolean getSelectedTab__IsNotDefault()
        {
            return m_selectedTab__IsNotDefault;
        }

    }

    // The cast throws ClassCastException unless the ImplData held by the superclass is a
    // BDRBase.ImplData.
    @Override
    public BDRBase.ImplData getImplData() {
        return (BDRBase.ImplData)(super.getImplData());
    }

    // Marks timeControlModel as set, so the default step leaves the value alone, and returns this
    // for chaining.
    public final BDRBase setTimeControlModel(TimeControlModel p_timeControlModel)
    {
        (getImplData()).setTimeControlModel(p_timeControlModel);
        return this;
    }

    public final BDRBase setSelectedTab(String p_selectedTab)
    {
        (getImplData()).setSelectedTab(p_selectedTab);
        return this;
    }

}
