/*
 * Renders a debug page listing URL mappings through Jamon's proxy-and-implementation split. A
 * caller passes the urls map to render or renderNoFlush, which stores it in ImplData. The
 * TemplateManager then builds the implementation (UrlMappingsImpl by default) from that ImplData,
 * the implementation writes the HTML, and reset clears the proxy afterwards. The argument must be
 * stored before construction, because the implementation copies it in its constructor.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
    signature="B21061FFA0FBC85657EA3704D9441D15",
    inheritanceDepth=3,
    requiredArguments={@Argument(name="urls", type="Map<String,Object>")},
    optionalArguments={@Argument(name="pageId", type="String"), @Argument(name="pageClass", type="String"), @Argument(name="loggedIn", type="boolean"), @Argument(name="allowNoLicense", type="boolean"), @Argument(name="bodyClass", type="String"), @Argument(name="selectedAppTab", type="String")},
    methods={@Method(name="bodyclass"), @Method(name="renderTitleBar"), @Method(name="pageclass"), @Method(name="title")}
)
public class UrlMappings extends DebugBase
{
    public UrlMappings(TemplateManager manager) {
        super(manager);
    }

    protected UrlMappings(String path) {
        super(path);
    }

    public UrlMappings()
    {
        super("/com/wellerix/server/web/cmf/debug/UrlMappings");
    }

    // Carries the required urls map next to the optional arguments inherited from
    // DebugBase.ImplData; it is how values reach the implementation.
    public static class ImplData extends DebugBase.ImplData {
        private Map<String,Object> m_urls;
        public void setUrls(Map<String,Object> p_urls)
        {
            m_urls = p_urls;
        }
        public Map<String,Object> getUrls()
        {
            return m_urls;
        }

    }

    public static interface Intf
        extends DebugBase.Intf
    {

        public void renderNoFlush(final Writer jamonWriter)
            throws IOException;

    }

    // Returning this subclass is what keeps the cast in getImplData valid.
    protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
        return new ImplData();
    }

    public ImplData getImplData() {
        return (ImplData) super.getImplData();
    }

    // p_class needs a public constructor taking (TemplateManager, ImplData); reflective failures
    // are wrapped in RuntimeException, while runtime exceptions pass through unchanged.
    public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
        try {
            return p_class
                .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class  })
                .newInstance(new Object [] { getTemplateManager(), getImplData()});
        }
        catch (RuntimeException e) { throw e; }
        catch (Exception e) { throw new RuntimeException(e); }
    }
    protected org.jamon.AbstractTemplateImpl constructImpl() {
        return new UrlMappingsImpl(getTemplateManager(), getImplData());
    }
    // Defers rendering until renderTo is called, and goes through render, so the writer gets
    // flushed.
    public org.jamon.Renderer makeRenderer(final Map<String,Object> urls)
    {
        return new org.jamon.AbstractRenderer() { public void renderTo(final Writer jamonWriter) throws IOException { UrlMappings.this.render(jamonWriter,urls); } };
    }

    public void render(final Writer jamonWriter, final Map<String,Object> urls)
        throws IOException
    {
        renderNoFlush(jamonWriter,urls);
        jamonWriter.flush();
    }

    public void renderNoFlush(final Writer jamonWriter, final Map<String,Object> urls)
        throws IOException
    {
        ImplData implData = getImplData();
        // Must precede constructImpl: UrlMappingsImpl reads getUrls once in its constructor, so a
        // value set later would not be seen.
        implData.setUrls(urls);
        Intf instance = (Intf) getTemplateManager().constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        reset();
    }

    // Lets an enclosing template render this page as its child without flushing the writer.
    public ParentRenderer makeParentRenderer(final Map<String,Object> urls)
    {
        return new ParentRenderer() { protected void renderChild(final Writer jamonWriter) throws IOException { UrlMappings.this.renderNoFlush(jamonWriter,urls); } };
    }

}
