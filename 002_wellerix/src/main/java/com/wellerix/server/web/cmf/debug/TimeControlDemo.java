/*
 * The time control demo page is rendered through this proxy, which needs one TimeControlModel per
 * render. renderNoFlush stores the model in ImplData and then asks the manager to build a
 * TimeControlDemoImpl. The impl copies the model in its constructor, so the model must be set
 * before constructImpl. The inherited reset runs once the impl has finished writing. makeRenderer
 * and makeParentRenderer capture a model in a final variable and pass it through the same path
 * later.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.server.web.common.TimeControlModel;

/**
 * Declares timeControlModel as a required argument. That is why every render entry point takes a
 * TimeControlModel alongside the writer.
 */
@org.jamon.annotations.Template(
    requiredArguments = {
       @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel")
    },
    optionalArguments = {
       @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
       @org.jamon.annotations.Argument(name="selectedAppTab", type="String")
    },
    methods = {
        @org.jamon.annotations.Method(name="title"),
        @org.jamon.annotations.Method(name="bodyclass")
    },
    signature = "3371EFF8BF9C707A3EF22AB303EFDC2F",
    inheritanceDepth = 3
)
public class TimeControlDemo extends DebugBase
{
    public TimeControlDemo(org.jamon.TemplateManager p_manager)
    {
        super(p_manager);
    }

    protected TimeControlDemo(String p_path)
    {
        super(p_path);
    }

    public TimeControlDemo()
    {
        // Gives the superclass this template's path instead of a manager.
        super("/com/wellerix/server/web/cmf/debug/TimeControlDemo");
    }

    public static class ImplData extends DebugBase.ImplData
    {
        /**
         * Null until renderNoFlush sets it. Each render overwrites it with the model passed to
         * that call.
         */
        private TimeControlModel m_timeControlModel;

        public void setTimeControlModel(TimeControlModel timeControlModel)
        {
            m_timeControlModel = timeControlModel;
        }

        public TimeControlModel getTimeControlModel()
        {
            return m_timeControlModel;
        }
    }

    protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
    {
        // Returns the subclass that carries the model field, so getImplData's cast and
        // setTimeControlModel work.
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
            // Reflectively calls the impl's (TemplateManager, ImplData) constructor. Checked
            // exceptions are wrapped in RuntimeException, and unchecked ones pass through.
            return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
        }
        catch(RuntimeException e) { throw e; }
        catch(Exception e) { throw new RuntimeException(e); }
    }

    protected org.jamon.AbstractTemplateImpl constructImpl()
    {
        // Direct, non-reflective construction with the same manager and data.
        return new TimeControlDemoImpl(getTemplateManager(), getImplData());
    }

    // The model is captured now but used only when renderTo runs, so it must still be valid at
    // that later point.
    public org.jamon.Renderer makeRenderer(final TimeControlModel timeControlModel)
    {
        return new org.jamon.AbstractRenderer() {

            public void renderTo(java.io.Writer jamonWriter)
                throws java.io.IOException
            {
                TimeControlDemo.this.render(jamonWriter, timeControlModel);
            }

        };
    }

    public void render(java.io.Writer jamonWriter, TimeControlModel timeControlModel)
        throws java.io.IOException
    {
        // The model is forwarded as given, and the flush happens after the full write.
        renderNoFlush(jamonWriter, timeControlModel);
        jamonWriter.flush();
    }

    public void renderNoFlush(java.io.Writer jamonWriter, TimeControlModel timeControlModel)
        throws java.io.IOException
    {
        ImplData implData = getImplData();
        // Must come before constructImpl, because the impl reads the model once in its
        // constructor. Setting the model afterwards would not affect this render.
        implData.setTimeControlModel(timeControlModel);
        Intf instance = (Intf) getTemplateManager().constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        // Runs only if the impl wrote without throwing.
        reset();
    }

    public ParentRenderer makeParentRenderer(final TimeControlModel timeControlModel)
    {
        return new ParentRenderer() {

            protected void renderChild(java.io.Writer jamonWriter)
                throws java.io.IOException
            {
                // The captured model goes to renderNoFlush, and the parent template keeps control
                // of flushing.
                TimeControlDemo.this.renderNoFlush(jamonWriter, timeControlModel);
            }

        };
    }

    public interface Intf extends DebugBase.Intf
    {
        /**
         * Takes only a writer: the model reaches the impl through ImplData, not as a parameter.
         */
        public void renderNoFlush(java.io.Writer jamonWriter)
            throws java.io.IOException;
    }

}
