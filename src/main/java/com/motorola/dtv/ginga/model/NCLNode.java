package com.motorola.dtv.ginga.model;

/**
 * Base of every node with an id. Equality and hash use the id only, whatever the subclass, so an
 * NCLNode built from an id alone stands for (and finds) the real node with that id.
 */
public class NCLNode {

	protected String id;

	public NCLNode(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NCLNode) {
			String otherId = ((NCLNode) obj).getId();
			return id == null ? otherId == null : id.equals(otherId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
