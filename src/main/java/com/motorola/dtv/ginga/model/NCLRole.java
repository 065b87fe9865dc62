package com.motorola.dtv.ginga.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a querable role element.
 * 
 */
public class NCLRole {

  private NCLNode component;

  private String role;

  private String mediaInterface;

  private Map<String, String> bindParams;

  public NCLRole() {
    // The map starts empty and has no setter, so it is filled through the map that getBindParams
    // returns.
    this.bindParams = new HashMap<String, String>();
  }

  /**
   * @return the component
   */
  public NCLNode getComponent() {
    return component;
  }

  /**
   * @param component
   *          the component to set
   */
  public void setComponent(NCLNode component) {
    this.component = component;
  }

  /**
   * @return the role
   */
  public String getRole() {
    return role;
  }

  /**
   * @param role
   *          the role to set
   */
  public void setRole(String role) {
    this.role = role;
  }

  /**
   * @return the mediaInterface
   */
  public String getMediaInterface() {
    return mediaInterface;
  }

  /**
   * @param mediaInterface
   *          the mediaInterface to set
   */
  public void setMediaInterface(String mediaInterface) {
    this.mediaInterface = mediaInterface;
  }

  /**
   * @return the bindParams
   */
  public Map<String, String> getBindParams() {
    // The live map is returned, so changes made through it go straight into this role.
    return bindParams;
  }

}
