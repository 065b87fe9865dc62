package com.motorola.dtv.ginga.model;

import java.util.ArrayList;
import java.util.List;

public class NCLTransitionBase extends NCLNode {

  private List<NCLTransition> transitions;

  public NCLTransitionBase(String id) {
    super(id);
    this.transitions = new ArrayList<NCLTransition>();
  }

  public List<NCLTransition> getTransitions() {
    return transitions;
  }

  public void setTransitions(List<NCLTransition> transitions) {
    // The list reference is replaced, not copied, so the lookups below then work on the given
    // list.
    this.transitions = transitions;
  }

  /**
   * Check whether a transition is contained in this object
   * 
   * @param transition
   *          to be searched.
   * @return True if the transition is contained in this object
   */
  public boolean containsTransition(NCLTransition transition) {
    // Matches by NCLTransition equality, not by reference.
    return this.transitions.contains(transition);
  }

  /**
   * Get the index of a transition in this object
   * 
   * @param transition
   *          to be searched.
   * @return The index
   */
  public int indexOf(NCLTransition transition) {
    return this.transitions.indexOf(transition);
  }

  /**
   * Get a transition in a specific position
   */
  public NCLTransition getTransition(int index) {
    return this.transitions.get(index);
  }

  /**
   * Clear all the data entries
   */
  public void clearBase() {
    this.transitions.clear();
    // Also clears the id inherited from NCLNode, so the base keeps no identity after clearing.
    this.id = null;
  }

}
