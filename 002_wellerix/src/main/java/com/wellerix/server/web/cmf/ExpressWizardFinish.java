/*
 * Proxy for the wizard's final page, which takes no required arguments, only the optional loggedIn
 * and selectedAppTab it inherits. A caller builds it with a TemplateManager and calls render or
 * renderNoFlush with just a writer. renderNoFlush asks the manager to build an ExpressWizardFinish
 * implementation from this proxy, renders it, then calls reset(). makeRenderer and
 * makeParentRenderer put off that same call until later.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * There are no required arguments, so every render entry point below takes only the writer.
 */
@Template(
    signature = "23E229FD3BCB9B10FCF93BCAA100BD2A",
    inheritanceDepth = 3,
    optionalArguments = {
        @Argument(name = "loggedIn", type = "boolean"),
        @Argument(name = "selectedAppTab", type = "String")},
    methods = {
        @Method(name = "wizardHelpBoilerplate"),
        @Method(name = "renderProgress"),
        @Method(name = "renderBackButton"),
        @Method(name = "title"),
        @Method(name = "renderPagination", requiredArguments = @Argument(name = "pageCount", type = "int")),
        @Method(name = "renderSpinner"),
        @Method(name = "renderFakePagination2", requiredArguments = {
            @Argument(name = "currentIndex", type = "int"),
            @Argument(name = "totalPageCount", type = "int")}),
        @Method(name = "renderWizardButtons", requiredArguments = @Argument(name = "pageCount", type = "int")),
        @Method(name = "bodyclass"),
        @Method(name = "renderReview")})
public class ExpressWizardFinish extends WizardBase
{
    public ExpressWizardFinish(TemplateManager p_manager)
    {
        super(p_manager);
    }

    protected ExpressWizardFinish(String p_path)
    {
        super(p_path);
    }

    public ExpressWizardFinish()
    {
        super("/com/wellerix/server/web/cmf/ExpressWizardFinish");
    }

    // Declares no fields of its own, but gives this page a distinct data type: the reflective
    // constructor lookup and the cast in getImplData both depend on it.
    public static class ImplData extends WizardBase.ImplData
    {
    }

    public interface Intf extends WizardBase.Intf
    {
        void renderNoFlush(Writer jamonWriter) throws IOException;
    }

    protected AbstractTemplateProxy.ImplData makeImplData()
    {
        return new ExpressWizardFinish.ImplData();
    }

    @Override
    public ExpressWizardFinish.ImplData getImplData()
    {
        return (ExpressWizardFinish.ImplData) super.getImplData();
    }

    // Builds a chosen implementation class by reflection. It must declare a public
    // (TemplateManager, ExpressWizardFinish.ImplData) constructor. Unchecked exceptions pass
    // through, and checked reflection failures are wrapped in a RuntimeException.
    public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
    {
        try
        {
            return (AbstractTemplateImpl) p_class.getConstructor(TemplateManager.class,
                    ExpressWizardFinish.ImplData.class).newInstance(getTemplateManager(), getImplData());
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    protected AbstractTemplateImpl constructImpl()
    {
        return new ExpressWizardFinishImpl(getTemplateManager(), getImplData());
    }

    // The returned renderer calls render, so output is flushed once renderTo finishes.
    public Renderer makeRenderer()
    {
        return new AbstractRenderer()
        {
            @Override
            public void renderTo(Writer jamonWriter) throws IOException
            {
                ExpressWizardFinish.this.render(jamonWriter);
            }
        };
    }

    public void render(Writer jamonWriter) throws IOException
    {
        renderNoFlush(jamonWriter);
        jamonWriter.flush();
    }

    // The manager chooses how to build the implementation, which must implement Intf. reset() runs
    // only if rendering returns normally.
    public void renderNoFlush(Writer jamonWriter) throws IOException
    {
        ExpressWizardFinish.Intf instance = (ExpressWizardFinish.Intf) getTemplateManager().constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        reset();
    }

    // For use by an enclosing layout; renderChild leaves flushing to the parent.
    public WizardBase.ParentRenderer makeParentRenderer()
    {
        return new WizardBase.ParentRenderer()
        {
            @Override
            protected void renderChild(Writer jamonWriter) throws IOException
            {
                ExpressWizardFinish.this.renderNoFlush(jamonWriter);
            }
        };
    }
}
