/*
 * Checks ParamSpecLabel's static registry that tags parameters with labels and looks them up.
 * addParamSpecLabels attaches one or more labels to a spec. getParamSpecs with labels returns only
 * the specs that carry every label asked for, and in any order; with no labels it returns an empty
 * set. The test clears the registry first and then adds three specs step by step, checking the
 * result sets after each addition.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.HadoopSSLParams;
import com.google.common.collect.Iterables;

import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class ParamSpecLabelTest {

    @Test
    public void test() {
        // ps1 is labelled TLS_ENABLED
        // ps2 is labelled TLS_JKS and TLS_KEYSTORE
        // ps3 is labelled TLS_JKS, TLS_KEYSTORE and TLS_KS_PASSWORD
        ParamSpec<?> ps1 = HadoopSSLParams.CORE_HADOOP_SSL_ENABLED;
        ParamSpec<?> ps2 = HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_LOCATION;
        ParamSpec<?> ps3 = HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_PASSWORD;

        // The registry is static, so anything left by earlier code would change the set sizes
        // below; clearing makes the start state empty.
        ParamSpecLabel.clearMap();
        Set<ParamSpec<?>> paramSet;
        paramSet = ParamSpecLabel.getParamSpecs();
        Assert.assertEquals(0, paramSet.size());
        paramSet = ParamSpecLabel.getParamSpecs(ParamSpecLabel.TLS_JKS);
        Assert.assertEquals(0, paramSet.size());

        ParamSpecLabel.addParamSpecLabels(ps1, ParamSpecLabel.TLS_ENABLED);
        // Even with ps1 labelled, a query with no labels still returns an empty set rather than
        // every spec.
        paramSet = ParamSpecLabel.getParamSpecs();
        Assert.assertEquals(0, paramSet.size());
        paramSet = ParamSpecLabel.getParamSpecs(ParamSpecLabel.TLS_ENABLED);
        Assert.assertEquals(ps1, Iterables.getOnlyElement(paramSet));
        paramSet = ParamSpecLabel.getParamSpecs(ParamSpecLabel.TLS_JKS);
        Assert.assertEquals(0, paramSet.size());
        // ps1 has TLS_ENABLED but not TLS_JKS, and this and the next query, with the labels
        // swapped, are both empty. A spec must carry every requested label, whatever their order.
        paramSet = ParamSpecLabel.getParamSpecs(ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_ENABLED);
        Assert.assertEquals(0, paramSet.size());
        paramSet = ParamSpecLabel.getParamSpecs(ParamSpecLabel.TLS_ENABLED, ParamSpecLabel.TLS_JKS);
        Assert.assertEquals(0, paramSet.size());

        ParamSpecLabel.addParamSpecLabels(ps2, ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_KEYSTORE);
        paramSet = ParamSpecLabel.getParamSpecs(ParamSpecLabel.TLS_JKS);
        Assert.assertEquals(ps2, Iterables.getOnlyElement(paramSet));
        // ps2 carries both labels, so asking for them in the reverse of the order they were added
        // still finds it.
        paramSet = ParamSpecLabel.getParamSpecs(ParamSpecLabel.TLS_KEYSTORE, ParamSpecLabel.TLS_JKS);
        Assert.assertEquals(ps2, Iterables.getOnlyElement(paramSet));
        paramSet = ParamSpecLabel.getParamSpecs(ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_ENABLED);
        Assert.assertEquals(0, paramSet.size());

        ParamSpecLabel.addParamSpecLabels(ps3, ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_KS_PASSWORD, ParamSpecLabel.TLS_KEYSTORE);
        Set<ParamSpec<?>> pair = new HashSet<ParamSpec<?>>();
        pair.add(ps2);
        pair.add(ps3);
        // ps2 lacks TLS_KS_PASSWORD, so only ps3 matches all three labels, even though ps3's
        // labels were added in a different order.
        paramSet = ParamSpecLabel.getParamSpecs(ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_KEYSTORE,
          ParamSpecLabel.TLS_KS_PASSWORD);
        Assert.assertEquals(ps3, Iterables.getOnlyElement(paramSet));
        paramSet = ParamSpecLabel.getParamSpecs(ParamSpecLabel.TLS_KS_PASSWORD);
        Assert.assertEquals(ps3, Iterables.getOnlyElement(paramSet));
        paramSet = ParamSpecLabel.getParamSpecs(ParamSpecLabel.TLS_KEYSTORE);
        // ps2 and ps3 both carry TLS_KEYSTORE and TLS_JKS, so each single-label query returns
        // both, compared as sets without regard to order.
        Assert.assertEquals(pair, paramSet);
        paramSet = ParamSpecLabel.getParamSpecs(ParamSpecLabel.TLS_JKS);
        Assert.assertEquals(pair, paramSet);
    }
}
