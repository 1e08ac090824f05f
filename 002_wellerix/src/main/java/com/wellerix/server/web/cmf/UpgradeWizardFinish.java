/*
 * Jamon proxy for the last page of the upgrade wizard, built on the WizardBase layout. It adds no
 * arguments of its own; the only optional ones, loggedIn and selectedAppTab, are declared with the
 * layout's. renderNoFlush has the template manager build the Impl from the current ImplData,
 * writes the page and resets the proxy. makeRenderer wraps a later render-and-flush, and
 * makeParentRenderer lets the WizardBase layout render this page as its child.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The methods list names the layout's inner units; the Impl overrides title and calls
 * wizardHelpBoilerplate.
 */
@Template(
    signature = "23E229FD3BCB9B10FCF93BCAA100BD2A",
    inheritanceDepth=3,
    optionalArguments = {
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "selectedAppTab", type = "String")},
    methods = {
    @Method(name = "wizardHelpBoilerplate"),
    @Method(name = "renderProgress"),
    @Method(name = "renderBackButton"),
    @Method(name = "title"),
    @Method(name = "renderPagination", requiredArguments = {
        @Argument(name = "pageCount", type = "int")}),
    @Method(name = "renderSpinner"),
    @Method(name = "renderFakePagination2", requiredArguments = {
        @Argument(name = "currentIndex", type = "int"),
        @Argument(name = "totalPageCount", type = "int")}),
    @Method(name = "renderWizardButtons", requiredArguments = {
        @Argument(name = "pageCount", type = "int")}),
    @Method(name = "bodyclass"),
    @Method(name = "renderReview")})
public class UpgradeWizardFinish
  extends com.wellerix.server.web.cmf.WizardBase
{

    public UpgradeWizardFinish(org.jamon.TemplateManager p_manager)
    {
        super(p_manager);
    }

    protected UpgradeWizardFinish(String p_path)
    {
        super(p_path);
    }

    public UpgradeWizardFinish()
    {
        super("/com/wellerix/server/web/cmf/UpgradeWizardFinish");
    }

    // Holds no values of its own; it exists so the Impl's constructor can be found by this exact
    // parameter type.
    public static class ImplData
        extends com.wellerix.server.web.cmf.WizardBase.ImplData
    {

    }
    public interface Intf
        extends com.wellerix.server.web.cmf.WizardBase.Intf
    {

        void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException;

    }

    @Override
    protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
    {
        return new ImplData();
    }

    @Override
    public ImplData getImplData()
    {
        return (ImplData) super.getImplData();
    }

    @Override
    public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
    {
        try
        {
            // The Impl class must have a public constructor taking (TemplateManager,
            // UpgradeWizardFinish.ImplData); checked reflection exceptions are wrapped, runtime
            // ones rethrown unchanged.
            return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, UpgradeWizardFinish.ImplData.class }).
                newInstance(new Object [] { getTemplateManager(), getImplData() });
        }
        catch(RuntimeException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected org.jamon.AbstractTemplateImpl constructImpl()
    {
        return new com.wellerix.server.web.cmf.UpgradeWizardFinishImpl(getTemplateManager(), getImplData());
    }

    public org.jamon.Renderer makeRenderer()
    {
        return new org.jamon.AbstractRenderer() {
            
            public void renderTo(java.io.Writer jamonWriter)
                throws java.io.IOException
            {
                UpgradeWizardFinish.this.render(jamonWriter);
            }
        }
        ;
    }

    public void render(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        renderNoFlush(jamonWriter);
        // Flushing happens only here; embedded renders go through renderNoFlush and leave the
        // flush to the caller.
        jamonWriter.flush();
    }

    public void renderNoFlush(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        (((Intf) getTemplateManager().constructImpl(this))).renderNoFlush(jamonWriter);
        // Clears the proxy's data after each render, so every render starts from fresh arguments.
        reset();
    }

    public WizardBase.ParentRenderer makeParentRenderer()
    {
        // Hands this page to the WizardBase layout as the child it renders inside its frame.
        return new WizardBase.ParentRenderer() {
            
            protected void renderChild(Writer jamonWriter)
                throws IOException
            {
                UpgradeWizardFinish.this.renderNoFlush(jamonWriter);
            }
        }
        ;
    }

}
