package com.wellerix.cmf.rules;

/**
 * Marker fact for a kerberized cluster.
 */
public class KerberizedCluster {

}
