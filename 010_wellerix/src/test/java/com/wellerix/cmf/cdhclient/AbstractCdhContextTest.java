/*
 * Installs a mocked CdhContext through CdhContext.setTestContext before each test and clears it
 * after, so code under test that reaches the context gets mock Hadoop and HBase factories.
 * Subclasses stub behaviour on the mocks through the protected fields set in setupContext.
 */
package com.wellerix.cmf.cdhclient;

import org.junit.After;
import org.junit.Before;
import org.mockito.Mockito;

public abstract class AbstractCdhContextTest {

    protected CdhContext context;
    protected CdhHadoopObjectFactory hadoopFactory;

    @Before
    public void setupContext() {
        context = mockContext();
        hadoopFactory = context.getHadoopFactory();
    }

    @After
    public void clearContext() {
        unmockContext();
    }

    public static CdhContext mockContext() {
        CdhContext context = Mockito.mock(CdhContext.class);
        CdhHadoopObjectFactory hadoopFactory = Mockito.mock(CdhHadoopObjectFactory.class);
        CdhHbaseObjectFactory hbaseFactory = Mockito.mock(CdhHbaseObjectFactory.class);
        Mockito.when(context.getHadoopFactory()).thenReturn(hadoopFactory);
        Mockito.when(context.getHbaseFactory()).thenReturn(hbaseFactory);
        // The context is registered statically, so callers of mockContext outside this class's
        // lifecycle must pair it with unmockContext.
        CdhContext.setTestContext(context);
        return context;
    }

    public static void unmockContext() {
        CdhContext.setTestContext(null);
    }

}
