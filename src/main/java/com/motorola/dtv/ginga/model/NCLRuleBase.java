package com.motorola.dtv.ginga.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Represents a rule base element.
 * 
 */
public class NCLRuleBase {

  private List<NCLRule> rules;

  private List<NCLCompositeRule> compositeRules;

  /**
   * Creates a new instance
   */
  public NCLRuleBase() {
    this.rules = new LinkedList<NCLRule>();
    this.compositeRules = new LinkedList<NCLCompositeRule>();
  }

  /**
   * Clear all the data entries
   */
  public void clearBase() {
    // Only the plain rules are removed; composite rules are kept.
    this.rules.clear();
  }

  /**
   * Check whether a rule is contained in this object
   * 
   * @param rule
   *          The rule to be searched
   * @return True if the rule is contained in this object
   */
  public boolean contains(NCLRule rule) {
    return this.rules.contains(rule);
  }

  /**
   * Get the index of a rule in this object
   * 
   * @param rule
   *          The rule to be searched
   * @return The index
   */
  public int indexOf(NCLRule rule) {
    return this.rules.indexOf(rule);
  }

  /**
   * Get a rule in a specific position
   */
  public NCLRule get(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to size-1.
    return this.rules.get(index);
  }

  /**
   * @return the compositeRules
   */
  public List<NCLCompositeRule> getCompositeRules() {
    return compositeRules;
  }

  /**
   * @param compositeRules
   *          the compositeRules to set
   */
  public void setCompositeRules(List<NCLCompositeRule> compositeRules) {
    // The list reference is replaced, not copied; passing null makes getCompositeRules return
    // null.
    this.compositeRules = compositeRules;
  }

  /**
   * @return the rules
   */
  public List<NCLRule> getRules() {
    return rules;
  }

}
