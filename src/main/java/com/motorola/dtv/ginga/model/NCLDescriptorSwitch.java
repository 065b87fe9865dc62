/*
 * Switch node holding candidate descriptors, the bind rules that choose among them, and an
 * optional default descriptor. getSubNode resolves an id against these in a fixed order.
 */
package com.motorola.dtv.ginga.model;

import java.util.LinkedList;
import java.util.List;

public class NCLDescriptorSwitch extends NCLNode {
    private List<NCLDescriptor> descriptors;
    private List<NCLBindRule> bindRules;
    /**
     * Held apart from the descriptors list; starts null.
     */
    private NCLDescriptor defaultDescriptor;

    public NCLDescriptorSwitch(String id) {
        super(id);
        descriptors = new LinkedList<NCLDescriptor>();
        bindRules = new LinkedList<NCLBindRule>();
    }
    
    public List<NCLDescriptor> getDescriptors() {
        return descriptors;
    }

    public List<NCLBindRule> getBindRules() {
        return bindRules;
    }
    
    public void addBindRule(NCLBindRule bindRule) {
        this.bindRules.add(bindRule);
    }

    public void setDefaultDescriptor(NCLDescriptor defaultDescriptor) {
        this.defaultDescriptor = defaultDescriptor;
    }

    /**
     * Checks the bind rules first, then the descriptor list, then the default descriptor,
     * returning the first stored node whose id matches, or null. List lookups use temporary nodes
     * with the same id and rely on equals, while the default is compared by its id string
     * directly.
     */
    public NCLNode getSubNode(String id){
        NCLNode nclNode = new NCLBindRule(id);
        if ( bindRules.contains(nclNode) ) {
            return bindRules.get(bindRules.indexOf(nclNode));
        }
        
        nclNode = new NCLDescriptor(id);
        if ( descriptors.contains(nclNode) ) {
            return descriptors.get(descriptors.indexOf(nclNode));
        }
        if(defaultDescriptor != null && defaultDescriptor.getId().equals(id)){
            return defaultDescriptor;
        }
        
        return null;
    }
}
