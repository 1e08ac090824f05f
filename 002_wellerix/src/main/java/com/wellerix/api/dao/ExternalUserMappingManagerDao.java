package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiExternalUserMapping;
import com.wellerix.api.model.ApiExternalUserMappingList;
import com.wellerix.cmf.model.ExternalMappingType;

public interface ExternalUserMappingManagerDao {
  public ApiExternalUserMappingList createExternalUserMappings(ApiExternalUserMappingList mappings);

  public ApiExternalUserMapping deleteExternalUserMapping(String mappingName);

  public ApiExternalUserMapping getExternalUserMapping(String mappingName);

  public ApiExternalUserMappingList listExternalUserMappings(DataView view);

  /**
   * Changes to mappings can affect which users are admins; see checkForAdmins.
   */
  public ApiExternalUserMapping updateExternalUserMapping(String mappingName, ApiExternalUserMapping mapping);

  /**
   * Use carefully! This method will throw an exception if the user mapping update in question
   * would remove *all* admins from the system.
   */
  public void checkForAdmins();

  /**
   * Delete external user mapping by name and mapping type.
   *
   * @param externalUserMappingName name of the user to delete.
   * @param mappingType type of the mapping (SAML, LDAP).
   * @return deleted entity.
   */
  ApiExternalUserMapping deleteExternalUserMappingByName(String externalUserMappingName, ExternalMappingType mappingType);
}
