package com.motorola.dtv.ginga.model;

import com.motorola.dtv.ginga.enums.EventTypeEnum;
import com.motorola.dtv.ginga.enums.TransitionEnum;

/**
 * Simple link condition
 * 
 */
public class NCLSimpleCondition extends NCLCondition {

  /**
   * Numeric fields default to 0 and object fields to null until their setters run.
   */
  private float delay;

  private EventTypeEnum eventType;

  private String key;

  private TransitionEnum transition;

  private String role;

  /**
   * Neither max nor min is range-checked, and nothing here keeps min at or below max.
   */
  private int max;

  private int min;

  /**
   * Stored as given; no value is checked against a fixed set.
   */
  private String qualifier;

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
   * @return the delay
   */
  public float getDelay() {
    return delay;
  }

  /**
   * @param delay
   *          the delay to set
   */
  public void setDelay(float delay) {
    this.delay = delay;
  }

  /**
   * @return the eventType
   */
  public EventTypeEnum getEventType() {
    return eventType;
  }

  /**
   * @param eventType
   *          the eventType to set
   */
  public void setEventType(EventTypeEnum eventType) {
    this.eventType = eventType;
  }

  /**
   * @return the transition
   */
  public TransitionEnum getTransition() {
    return transition;
  }

  /**
   * @param transition
   *          the transition to set
   */
  public void setTransition(TransitionEnum transition) {
    this.transition = transition;
  }

  /**
   * @return the key
   */
  public String getKey() {
    return key;
  }

  /**
   * @param key
   *          the key to set
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**
   * @return the min
   */
  public int getMin() {
    return min;
  }

  /**
   * @param min
   *          the min to set
   */
  public void setMin(int min) {
    this.min = min;
  }

  /**
   * @return the max
   */
  public int getMax() {
    return max;
  }

  /**
   * @param max
   *          the max to set
   */
  public void setMax(int max) {
    this.max = max;
  }

  /**
   * @return the qualifier
   */
  public String getQualifier() {
    return qualifier;
  }

  /**
   * @param qualifier
   *          the qualifier to set
   */
  public void setQualifier(String qualifier) {
    this.qualifier = qualifier;
  }

}
