/*
 * Jamon proxy for a debug page of status icons that takes no required arguments. render and
 * renderNoFlush ask the TemplateManager for an implementation bound to this proxy's ImplData,
 * which adds no fields of its own. render flushes afterwards and renderNoFlush does not.
 * makeRenderer and makeParentRenderer defer those same calls until a writer is supplied.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature="23E229FD3BCB9B10FCF93BCAA100BD2A", inheritanceDepth=3, optionalArguments={ @Argument(name="loggedIn", type="boolean"), @Argument(name="selectedAppTab", type="String") }, methods={ @Method(name="title"), @Method(name="bodyclass") })
public class IconDemo
  extends DebugBase
{
    public IconDemo(TemplateManager p_manager)
    {
        super(p_manager);
    }
    
    protected IconDemo(String p_path)
    {
        super(p_path);
    }
    
    public IconDemo()
    {
        super("/com/wellerix/server/web/cmf/debug/IconDemo");
    }
    
    // Empty because the page has no required arguments; only the parent ImplData's contents apply.
    public static class ImplData
      extends DebugBase.ImplData
    {
    }
    public interface Intf
      extends DebugBase.Intf
    {
        
        public void renderNoFlush(final Writer jamonWriter)
          throws IOException;
        
    }
    @Override
    protected AbstractTemplateProxy.ImplData makeImplData()
    {
        return new ImplData();
    }
    
    @Override
    public ImplData getImplData()
    {
        return (ImplData) super.getImplData();
    }
    
    // Reflective build of a caller-chosen implementation class, which needs a public
    // (TemplateManager, ImplData) constructor. Checked reflection errors are wrapped in
    // RuntimeException, while RuntimeExceptions pass through as they are.
    public AbstractTemplateImpl constructImpl(Class <? extends AbstractTemplateImpl> p_class)
    {
        try
        {
            Constructor<? extends AbstractTemplateImpl> constructor = p_class.getConstructor(new Class [] {
                TemplateManager.class, ImplData.class
            });
            return (AbstractTemplateImpl) constructor.newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    
    // Default implementation, built directly rather than by reflection.
    @Override
    protected AbstractTemplateImpl constructImpl()
    {
        return new IconDemoImpl(getTemplateManager(), getImplData());
    }
    
    public Renderer makeRenderer()
    {
        return new AbstractRenderer()
        {
            @Override
            public void renderTo(final Writer jamonWriter)
              throws IOException
            {
                IconDemo.this.render(jamonWriter);
            }
        }
        ;
    }
    
    
    
    public void render(final Writer jamonWriter)
      throws IOException
    {
        this.renderNoFlush(jamonWriter);
        jamonWriter.flush();
    }
    
    // With nothing to store, it goes straight to building the implementation; reset() is reached
    // only if rendering returns normally.
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException
    {
        Intf instance = (Intf) getTemplateManager().constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        reset();
    }
    
    // For a wrapping template: renderChild writes this page without flushing, leaving the flush to
    // whoever owns the writer.
    public ParentRenderer makeParentRenderer()
    {
        return new ParentRenderer()
        {
            @Override
            protected void renderChild(final Writer jamonWriter)
              throws IOException
            {
                IconDemo.this.renderNoFlush(jamonWriter);
            }
        }
        ;
    }
    
}
