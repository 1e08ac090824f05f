/*
 * Declares lookup of a role's process and of one named config file of that role, returned as an
 * in-memory byte stream.
 */
package com.wellerix.api.dao;

import com.wellerix.api.model.ApiProcess;

import java.io.ByteArrayInputStream;

public interface ProcessManagerDao {
  ApiProcess getProcess(String clusterName, String serviceName, String roleName);
  ByteArrayInputStream getConfigFile(String clusterName, String serviceName, String roleName,
                            String file);
}
