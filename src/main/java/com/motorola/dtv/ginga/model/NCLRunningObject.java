/*
 * Pairs a node with a float delay. The delay stays zero until setDelay is called, and the node can
 * be replaced after construction.
 */
package com.motorola.dtv.ginga.model;

public class NCLRunningObject {

  private float delay;
  private NCLNode component;

  public NCLRunningObject(NCLNode component) {
    this.component = component;
  }

  public NCLNode getComponent() {
    return component;
  }

  public void setComponent(NCLNode component) {
    this.component = component;
  }

  public float getDelay() {
    return delay;
  }

  public void setDelay(float delay) {
    this.delay = delay;
  }

}
