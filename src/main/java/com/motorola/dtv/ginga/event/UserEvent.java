package com.motorola.dtv.ginga.event;

/**
 * UserEvent interface represents a common interface to all events peculiar to the
 * users interaction.
 * 
 */

public interface UserEvent {

}
