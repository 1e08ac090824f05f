/*
 * Acts as the caller-facing Jamon template proxy for a page that adds a bundled script to the
 * SimpleBase layout. A caller may set jsPath through the chained setter, which stores it in
 * ImplData. render or renderNoFlush then has the TemplateManager build a SimpleReactPageImpl from
 * that ImplData, writes the page and resets the proxy. makeRenderer and makeParentRenderer wrap
 * the same render path for code that takes a Renderer or embeds this page in a parent template.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBase;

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

@Template(signature = "DD7832B32F5DE027555C8C34C44A99BA",
          optionalArguments = {
        @Argument(name = "pageId", type = "String"),
        @Argument(name = "pageClass", type = "String"),
        @Argument(name = "loggedIn", type = "boolean"),
        @Argument(name = "allowNoLicense", type = "boolean"),
        @Argument(name = "bodyClass", type = "String"),
        @Argument(name = "selectedAppTab", type = "String"),
        @Argument(name = "jsPath", type = "String")
},
          inheritanceDepth = 2,
          methods = {
        @Method(name = "bodyclass"),
        @Method(name = "renderTitleBar"),
        @Method(name = "pageclass"),
        @Method(name = "title")
})
public class SimpleReactPage extends SimpleBase {
    protected String jsPath;

    public SimpleReactPage(TemplateManager p_manager) {
        super(p_manager);
    }

    protected SimpleReactPage(String p_path) {
        super(p_path);
    }

    public SimpleReactPage() {
        super("/com/wellerix/server/web/cmf/SimpleReactPage");
    }

    // Holds the arguments for one render. The IsNotDefault flag records that a caller set jsPath,
    // so SimpleReactPageImpl keeps an explicit value, even null, instead of applying its default.
    public static class ImplData extends SimpleBase.ImplData {
        private String m_jsPath;
        private boolean m_jsPath__IsNotDefault;


        public void setJsPath(final String p_jsPath) {
            m_jsPath = p_jsPath;
            m_jsPath__IsNotDefault = true;
        }
        public String getJsPath() {
            return m_jsPath;
        }
        public boolean getJsPath__IsNotDefault() {
            return m_jsPath__IsNotDefault;
        }
    }

    public interface Intf extends SimpleBase.Intf{
        void renderNoFlush(final Writer jamonWriter)
                throws IOException;
    }

    @Override
    protected AbstractTemplateProxy.ImplData makeImplData() {
        return new SimpleReactPage.ImplData();
    }

    @Override
    public SimpleReactPage.ImplData getImplData() {
        return (SimpleReactPage.ImplData)super.getImplData();
    }

    // Returns this so calls can be chained. Set the value again before each render, because
    // renderNoFlush calls reset() once the page is written.
    public final SimpleReactPage setJsPath(final String p_jsPath) {
        getImplData().setJsPath(p_jsPath);
        return this;
    }

    // Builds the implementation class chosen by the TemplateManager through its public
    // (TemplateManager, ImplData) constructor. Unchecked exceptions pass through unchanged.
    // Checked reflection failures come back wrapped in RuntimeException, and that includes an
    // exception thrown inside the constructor itself, since reflection reports it as
    // InvocationTargetException.
    @Override
    public AbstractTemplateImpl constructImpl(final Class<? extends AbstractTemplateImpl> p_class) {
        try
        {
            return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, SimpleReactPage.ImplData.class })
                    .newInstance(getTemplateManager(), getImplData());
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

    @Override
    protected AbstractTemplateImpl constructImpl() {
        return new SimpleReactPageImpl(getTemplateManager(), getImplData());
    }

    public Renderer makeRenderer() {
        return new AbstractRenderer() {
            @Override
            public void renderTo(final Writer jamonWriter)
                    throws IOException
            {
                SimpleReactPage.this.render(jamonWriter);
            }
        };
    }

    // Writes the page and then flushes the writer; renderNoFlush leaves flushing to the caller.
    public void render(final Writer jamonWriter)
            throws IOException
    {
        renderNoFlush(jamonWriter);
        jamonWriter.flush();
    }

    public void renderNoFlush(final Writer jamonWriter)
            throws IOException
    {
        // The cast to Intf holds for SimpleReactPageImpl, which constructImpl() builds. reset()
        // runs only after a successful render, so if rendering throws, the arguments set so far
        // stay on the proxy.
        Intf instance = (Intf)getTemplateManager().constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        reset();
    }

    // The parent supplies only the writer; this page renders with whatever arguments were set on
    // the proxy beforehand.
    public ParentRenderer makeParentRenderer() {
        return new ParentRenderer() {
            @Override
            protected void renderChild(final Writer jamonWriter)
                    throws IOException
            {
                SimpleReactPage.this.renderNoFlush(jamonWriter);
            }
        };
    }
}
