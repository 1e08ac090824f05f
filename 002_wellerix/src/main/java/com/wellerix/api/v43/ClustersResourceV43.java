/*
 * Declares no endpoints: it is the version 42 clusters interface under the type that the version
 * 43 root's /clusters locator returns.
 */
package com.wellerix.api.v43;

import com.wellerix.api.v42.ClustersResourceV42;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV43 extends ClustersResourceV42 {
}
