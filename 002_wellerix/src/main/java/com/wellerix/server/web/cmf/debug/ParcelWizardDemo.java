/*
 * The parcel wizard demo page is rendered through this proxy. A caller supplies a TemplateManager
 * and calls render or renderNoFlush. The manager builds a ParcelWizardDemoImpl via constructImpl
 * and passes it this proxy's ImplData. No required arguments exist beyond the optional ones
 * inherited from DebugBase. The inherited reset runs after the impl writes its output.
 * makeRenderer and makeParentRenderer reuse this path for deferred or nested output.
 */
package com.wellerix.server.web.cmf.debug;

/**
 * Only the inherited optional arguments and methods are declared, so every render entry point
 * takes just a writer.
 */
@org.jamon.annotations.Template(
    optionalArguments = {
       @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
       @org.jamon.annotations.Argument(name="selectedAppTab", type="String")
    },
    methods = {
        @org.jamon.annotations.Method(name="title"),
        @org.jamon.annotations.Method(name="bodyclass")
    },
    signature = "23E229FD3BCB9B10FCF93BCAA100BD2A",
    inheritanceDepth = 3
)
public class ParcelWizardDemo extends DebugBase
{
    public ParcelWizardDemo(org.jamon.TemplateManager p_manager)
    {
        super(p_manager);
    }

    protected ParcelWizardDemo(String p_path)
    {
        super(p_path);
    }

    public ParcelWizardDemo()
    {
        // Gives the superclass this template's path instead of a manager.
        super("/com/wellerix/server/web/cmf/debug/ParcelWizardDemo");
    }

    public static class ImplData extends DebugBase.ImplData
    {
    }

    protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
    {
        // Supplies the subclass so that getImplData's cast holds.
        return new ImplData();
    }

    @Override
    public ImplData getImplData()
    {
        return (ImplData) super.getImplData();
    }

    @Override
    public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
    {
        try
        {
            // Calls the impl's (TemplateManager, ImplData) constructor by reflection. Checked
            // exceptions are wrapped in RuntimeException, and unchecked ones pass through as they
            // are.
            return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
        }
        catch(RuntimeException e) { throw e; }
        catch(Exception e) { throw new RuntimeException(e); }
    }

    protected org.jamon.AbstractTemplateImpl constructImpl()
    {
        // Non-reflective construction with the same manager and data.
        return new ParcelWizardDemoImpl(getTemplateManager(), getImplData());
    }

    public org.jamon.Renderer makeRenderer()
    {
        return new org.jamon.AbstractRenderer() {

            public void renderTo(java.io.Writer jamonWriter)
                throws java.io.IOException
            {
                ParcelWizardDemo.this.render(jamonWriter);
            }

        };
    }

    public void render(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        // The write completes before the flush, so buffered output reaches the target only after
        // the whole page is written.
        renderNoFlush(jamonWriter);
        jamonWriter.flush();
    }

    public void renderNoFlush(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        // Impl selection belongs to the manager. A returned object that is not an Intf makes this
        // cast throw.
        Intf instance = (Intf) getTemplateManager().constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        // Skipped if the impl threw while writing.
        reset();
    }

    public ParentRenderer makeParentRenderer()
    {
        return new ParentRenderer() {

            protected void renderChild(java.io.Writer jamonWriter)
                throws java.io.IOException
            {
                // Calls renderNoFlush so that a parent template decides when flushing happens.
                ParcelWizardDemo.this.renderNoFlush(jamonWriter);
            }

        };
    }

    public interface Intf extends DebugBase.Intf
    {
        public void renderNoFlush(java.io.Writer jamonWriter)
            throws java.io.IOException;
    }

}
