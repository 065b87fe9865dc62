/*
 * Node holding an ordered list of causal connectors, with lookup by membership and position.
 * containsConnector and indexOf rely on the connectors' equals method, and getCausalConnector
 * throws when the index is out of range.
 */
package com.motorola.dtv.ginga.model;

import java.util.ArrayList;
import java.util.List;

public class NCLConnectorBase extends NCLNode {
    private List<NCLCausalConnector> causalConnectorList;

    public NCLConnectorBase(String id) {
        super(id);
        causalConnectorList = new ArrayList<NCLCausalConnector>();
    }
    
    public List<NCLCausalConnector> getCausalConnectorList() {
        return causalConnectorList;
    }

    public void setCausalConnectorList(List<NCLCausalConnector> causalConnectorList) {
        this.causalConnectorList = causalConnectorList;
    }
    
    public boolean containsConnector(NCLCausalConnector connector) {
        return causalConnectorList.contains(connector);
    }
    
    public int indexOf(NCLCausalConnector connector) {
    	return causalConnectorList.indexOf(connector);
    }
    
    public NCLCausalConnector getCausalConnector(int index) {
    	return causalConnectorList.get(index);
    }

    /**
     * Also sets the inherited id field to null, so the base keeps no identity after clearing.
     */
    public void clearBase() {
        causalConnectorList.clear();
        id = null;
    }

}
