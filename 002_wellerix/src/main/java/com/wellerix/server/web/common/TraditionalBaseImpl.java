/*
 * Wraps the child template's content in a div with class Traditional. Also supplies a bar graph
 * that shows num and denom as readable byte sizes, with num/denom used as the width of an inner
 * element.
 */
package com.wellerix.server.web.common;

public abstract class TraditionalBaseImpl
    extends com.wellerix.server.web.common.ContentBaseImpl
    implements com.wellerix.server.web.common.TraditionalBase.Intf
{

    protected static com.wellerix.server.web.common.TraditionalBase.ImplData __jamon_setOptionalArguments(final com.wellerix.server.web.common.TraditionalBase.ImplData p_implData)
    {
        com.wellerix.server.web.common.ContentBaseImpl.__jamon_setOptionalArguments(p_implData);
        return p_implData;
    }

    public TraditionalBaseImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.common.TraditionalBase.ImplData p_implData)
    {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    }

    protected void child_render_2(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        jamonWriter.write("<div class=\"Traditional\">\n    ");
        // The concrete page's content goes inside the Traditional div; child_render_3 must be
        // implemented below.
        child_render_3(jamonWriter);
        jamonWriter.write("\n</div>\n");
    }


    protected abstract void child_render_3(java.io.Writer jamonWriter)
        throws java.io.IOException;

    /**
     * Writes the reading "num/denom" with both values humanized as bytes, then the bar with the
     * ratio as its CSS width.
     */
    protected void __jamon_innerUnit__bytesBarGraph(java.io.Writer jamonWriter, final long num, final long denom)
        throws java.io.IOException
    {
        jamonWriter.write("<div class=\"CapacityUsage\">\n        <span class=\"reading\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(( Humanize.humanizeBytes(num))), jamonWriter);
        jamonWriter.write("/");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(( Humanize.humanizeBytes(denom))), jamonWriter);
        // Example: num 512 and denom 2048 give 100.0 * 512 / 2048.0 = 25.00000, so the style reads
        // width:25.00000%. Locale.ROOT keeps the decimal point a period, as CSS requires, whatever
        // the server locale is. The division is done in double, so a zero denom throws nothing and
        // yields Infinity or NaN, and a num above denom gives a width over 100%.
        jamonWriter.write("</span>\n        <span class=\"bar\"><i style=\"width:");
        // The width is written as a percentage of the bar.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(( String.format(java.util.Locale.ROOT, "%.5f", (100.0 * num / (double)denom)))), jamonWriter);
        jamonWriter.write("%\"></i>\n    </div>\n");
    }
}
