/*
 * Plain data holder for one attribute assessment: a role name, an event type and an attribute
 * type. Each field stays null until its setter is called after the no-argument constructor.
 */
package com.motorola.dtv.ginga.model;

import com.motorola.dtv.ginga.enums.EventTypeEnum;

public class NCLAttributeAssessment {
    private String role;
    private EventTypeEnum eventType;
    private String attributeType;
    
    public NCLAttributeAssessment() {
        
    }
    
    public String getRole() {
        return role;
    }
    public void setRole(String role) {
        this.role = role;
    }
    public EventTypeEnum getEventType() {
        return eventType;
    }
    public void setEventType(EventTypeEnum eventType) {
        this.eventType = eventType;
    }
    public String getAttributeType() {
        return attributeType;
    }
    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    } 
}
