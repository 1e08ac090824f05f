/*
 * Checks that CmfUsernamePasswordAuthenticationToken survives Java serialization: a token with a
 * null principal, a credential string and one global-scope entry mapping to ROLE_ADMIN's authority
 * set is written to a byte array and read back. The copy's scoped authorities must equal the
 * original's, so every object in that map must be serializable and compare by content.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.user.UserRole;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class CmfUsernamePasswordAuthenticationTokenTest {
  @Test
  public void testSerialization() throws Exception{
    // Create cmfToken with some authorities
    CmfUsernamePasswordAuthenticationToken cmfToken = new CmfUsernamePasswordAuthenticationToken(null, "does-not-matter",
            Collections.singletonMap(AuthScope.global(),
                CMFUserDetailsService.createAuthoritySet(UserRole.ROLE_ADMIN.getAuthorities())));
    // Marshal
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    new ObjectOutputStream(bout).writeObject(cmfToken);
    // Unmarshal
    CmfUsernamePasswordAuthenticationToken newToken = (CmfUsernamePasswordAuthenticationToken)
            new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray())).readObject();
    Assert.assertEquals(cmfToken.getScopedAuths(), newToken.getScopedAuths());
  }
}
