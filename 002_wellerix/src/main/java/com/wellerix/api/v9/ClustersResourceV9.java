package com.wellerix.api.v9;

import com.wellerix.api.v8.ClustersResourceV8;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Version 9 takes rolling restart arguments in the distribution upgrade command.
 */
@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV9 extends ClustersResourceV8 {
}
