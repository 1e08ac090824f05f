/*
 * Parses an XML configuration string, adds a property element for each known KMS ACL or blacklist
 * key that the XML does not already define, and stores the pretty-printed result in the upgrade
 * state session under a fixed key. The constructor builds the defaults. saveACLUpgradeState then
 * runs parse, fill and save in that order. The static methods read the stored string back in a
 * later step.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.config.HadoopConfigXmlUtils;
import com.wellerix.cmf.service.yarn.FSSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper class for saving the Key Trustee KMS ACLs, completed with default values, to the upgrade state
 */
public class KeytrusteeKMSACLHelper {
  public final static String key = "kt-kms-acls";
  /**
   * Defaults are held per instance because the seven blacklist entries all take the blacklist
   * value passed to the constructor.
   */
  private final Map<String, String> DEFAULT_VALUES = new HashMap<>();
  private final String safetyValve;
  private final UpgradeStateSession upgradeStateSession;

  public KeytrusteeKMSACLHelper(String safetyValve, String blacklist, UpgradeStateSession upgradeStateSession) {
    DEFAULT_VALUES.put("default.key.acl.MANAGEMENT", "*");
    DEFAULT_VALUES.put("default.key.acl.GENERATE_EEK", "*");
    DEFAULT_VALUES.put("default.key.acl.DECRYPT_EEK", "*");
    DEFAULT_VALUES.put("default.key.acl.READ", "*");
    // These three keys default to a single space instead of "*", so their value elements are
    // written with that text.
    DEFAULT_VALUES.put("default.key.acl.MIGRATE", " ");
    DEFAULT_VALUES.put("keytrustee.kms.acl.UNDELETE", " ");
    DEFAULT_VALUES.put("keytrustee.kms.acl.PURGE", " ");

    // A null blacklist becomes an empty string, so every blacklist property is still added, with
    // an empty value.
    String kmsBlacklistUsers = blacklist == null ? "" : blacklist;
    DEFAULT_VALUES.put("hadoop.kms.blacklist.CREATE", kmsBlacklistUsers);
    DEFAULT_VALUES.put("hadoop.kms.blacklist.DELETE", kmsBlacklistUsers);
    DEFAULT_VALUES.put("hadoop.kms.blacklist.ROLLOVER", kmsBlacklistUsers);
    DEFAULT_VALUES.put("hadoop.kms.blacklist.GET", kmsBlacklistUsers);
    DEFAULT_VALUES.put("hadoop.kms.blacklist.GET_KEYS", kmsBlacklistUsers);
    DEFAULT_VALUES.put("hadoop.kms.blacklist.SET_KEY_MATERIAL", kmsBlacklistUsers);
    DEFAULT_VALUES.put("hadoop.kms.blacklist.DECRYPT_EEK", kmsBlacklistUsers);
    this.safetyValve = safetyValve;
    this.upgradeStateSession = upgradeStateSession;
  }

  public void saveACLUpgradeState() throws IOException, SAXException, ParserConfigurationException, TransformerException {
    Document xmlDoc = HadoopConfigXmlUtils.parse(safetyValve);
    setDefaultValues(HadoopConfigXmlUtils.getProperties(xmlDoc), xmlDoc);
    saveState(xmlDoc);
  }

  /**
   * Names are collected first so that any property already in the document keeps its value, even
   * an empty one. Only missing keys are appended, in HashMap iteration order, which is not fixed.
   */
  private void setDefaultValues(NodeList propertyNodes, Document xmlDocument) {
    List<String> foundProperties = new ArrayList<>();
    for (int i = 0; i < propertyNodes.getLength(); i++) {
      foundProperties.add(HadoopConfigXmlUtils.getPropertyName(propertyNodes.item(i)));
    }

    for (Map.Entry<String, String> entry : DEFAULT_VALUES.entrySet()) {
      if (!foundProperties.contains(entry.getKey())) {
        Element nameElement = xmlDocument.createElement("name");
        nameElement.setTextContent(entry.getKey());
        Element valueElement = xmlDocument.createElement("value");
        valueElement.setTextContent(entry.getValue());
        Element propElement = xmlDocument.createElement("property");
        propElement.appendChild(nameElement);
        propElement.appendChild(valueElement);
        // New properties go directly under the root element, after any existing ones.
        xmlDocument.getDocumentElement().appendChild(propElement);
      }
    }
  }

  private void saveState(Document xmlDocument) throws TransformerException {
    String value = FSSerializer.xmlToString(xmlDocument, true);
    upgradeStateSession.putValue(key, value);
  }

  /**
   * Throws IllegalArgumentException only when nothing is stored. An empty string is returned as it
   * is.
   */
  public static String getXMLFromUpgradeState(UpgradeStateSession upgradeStateSession) {
    String xml = upgradeStateSession.getValue(key);
    if (xml == null) {
      throw new IllegalArgumentException("Unable to find saved KMS ACL state");
    } else {
      return xml;
    }
  }

  /**
   * Unlike getXMLFromUpgradeState, this treats an empty stored string as unavailable.
   */
  public static boolean isAvailableForImport(UpgradeStateSession upgradeStateSession) {
    String xml = upgradeStateSession.getValue(key);
    return StringUtils.isNotEmpty(xml);
  }
}
