package com.motorola.dtv.ginga.model;

/**
 * Represents a selection rule element.
 * 
 */
public class NCLRule extends NCLNode {

  private String comparator;

  private String value;

  private String var;

  public String getComparator() {
    return comparator;
  }

  public String getValue() {
    return value;
  }

  public String getVar() {
    return var;
  }

  /**
   * Create a new instance with automatically assigned ID
   */
  public NCLRule() {
    // The ID is the current time in milliseconds, so two rules created within the same millisecond
    // get the same ID.
    super(Long.toString(System.currentTimeMillis()));
  }

  /**
   * Create a new instance.
   * 
   * @param id
   *          The ID of a new instance.
   */
  public NCLRule(String id) {
    super(id);
  }

  public void setComparator(String comparator) {
    this.comparator = comparator;
  }

  public void setVar(String var) {
    this.var = var;
  }

  public void setValue(String value) {
    this.value = value;
  }

}
