package com.wellerix.api.v11.impl;

import static org.junit.Assert.assertEquals;

import com.wellerix.api.DataView;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.List;

import javax.ws.rs.HttpMethod;

import org.apache.cxf.jaxrs.model.ClassResourceInfo;
import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.jaxrs.utils.ResourceUtils;
import org.junit.Test;

/**
 * The operations that the API's JAX-RS runtime finds on the v11 replications resource.
 */
public class ReplicationsResourceV11DispatchTest {

  @Test
  public void testGetOnRootReadsTheView() {
    ClassResourceInfo cri = ResourceUtils.createClassResourceInfo(
        ReplicationsResourceV11Impl.class, ReplicationsResourceV11Impl.class, true, true);
    List<Method> gets = Lists.newArrayList();
    for (OperationResourceInfo ori : cri.getMethodDispatcher().getOperationResourceInfos()) {
      if (HttpMethod.GET.equals(ori.getHttpMethod())
          && "/".equals(ori.getURITemplate().getValue())) {
        gets.add(ori.getAnnotatedMethod());
      }
    }
    // Two operations on one path and method would be taken in the order the class lists them.
    assertEquals(gets.toString(), 1, gets.size());
    assertEquals(DataView.class, gets.get(0).getParameterTypes()[0]);
  }
}
