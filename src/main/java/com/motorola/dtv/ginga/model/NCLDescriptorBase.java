/*
 * Process-wide store of descriptors and descriptor switches with lookup by id. The first
 * getInstance call creates the single instance and keeps the id passed then; later calls ignore
 * their argument. findById checks each descriptor switch's sub nodes before the plain descriptor
 * list, so a match inside a switch wins. dispose replaces the instance with a fresh one that has
 * no id.
 */
package com.motorola.dtv.ginga.model;

import java.util.LinkedList;
import java.util.List;

public class NCLDescriptorBase {
    private static NCLDescriptorBase instance;
    private String id;
    private List<NCLDescriptor> descriptors;
    private List<NCLDescriptorSwitch> descriptorSwitches;
    
    private NCLDescriptorBase(String id){
        this.id = id;
        this.descriptors = new LinkedList<NCLDescriptor>();
        descriptorSwitches = new LinkedList<NCLDescriptorSwitch>();
    }
    
    private NCLDescriptorBase(){
        this.descriptors = new LinkedList<NCLDescriptor>();
        descriptorSwitches = new LinkedList<NCLDescriptorSwitch>();
    }
    
    public static NCLDescriptorBase getInstance(String id){
        if(instance == null){
            instance = new NCLDescriptorBase(id);
        }
        return instance;
    }

    public static NCLDescriptorBase getInstance(){
        if(instance == null){
            instance = new NCLDescriptorBase();
        }
        return instance;
    }
    
    
    public NCLDescriptor get(int index){
        return descriptors.get(index);
    }
    
    public boolean contains(NCLDescriptor descriptor){
        return descriptors.contains(descriptor);
    }
    
    public int indexOf(NCLDescriptor descriptor){
        return descriptors.indexOf(descriptor);
    }

    public List<NCLDescriptorSwitch> getDescriptorSwitches() {
        return descriptorSwitches;
    }

    /**
     * The plain list is probed with a temporary NCLDescriptor carrying the wanted id, using
     * equals-based contains and indexOf, and the stored object is returned. Returns null when
     * nothing matches.
     */
    public NCLNode findById(String id){
    	
        for(NCLDescriptorSwitch descriptorSwitch : descriptorSwitches){
            NCLNode node = descriptorSwitch.getSubNode(id);
            if(node!=null){
                return node;
            }
        }
        
        NCLNode descriptor = new NCLDescriptor(id);
        if(descriptors.contains(descriptor)){
            return descriptors.get(descriptors.indexOf(descriptor));    
        }
        
        return null;
   }
    
    public void addDescriptor(NCLDescriptor desc){
        try{
            descriptors.add(desc);
        }catch(Exception ex){
            descriptors.add(desc);
        }
    }
    
    public void addDescriptorSwitch(NCLDescriptorSwitch descriptorSwitch){
        descriptorSwitches.add(descriptorSwitch);
    }
    
    public List<NCLDescriptor> getDescriptors(){
        return descriptors;
    }
    
    /**
     * Empties only the descriptor list; registered descriptor switches remain.
     */
    public void clearBase(){
        descriptors.clear();
        id =null;
    }

    public void dispose() {
		instance = new NCLDescriptorBase();
	}
}
