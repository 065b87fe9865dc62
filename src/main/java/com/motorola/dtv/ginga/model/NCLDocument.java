/*
 * Models a document as a body context plus descriptor, connector, region, rule and transition
 * bases, a list of imported documents and meta lists. Each lookup builds a throwaway probe object
 * carrying only the requested id and relies on the base's contains and indexOf to find the stored
 * element that matches it. When the local base has no match, the lookup descends depth-first into
 * the imported documents in list order and returns the first hit. A local definition therefore
 * shadows an imported one with the same id.
 */
package com.motorola.dtv.ginga.model;

import java.util.List;

public class NCLDocument extends NCLNode{

	private String alias;
	private String location;
	private NCLContext body;
	private NCLDescriptorBase descriptorBase;
	private NCLConnectorBase connectorBase;
	private NCLRegionBase regionBase;
	private NCLRuleBase ruleBase;
	private NCLTransitionBase transitionBase;
	/**
	 * Imported documents. The connector, transition, descriptor, region and rule lookups fall back
	 * to these when the local base has no match, and they recurse through each import's own
	 * imports.
	 */
	private List<NCLDocument> documentBase;
	private List<NCLMeta> metaInfoList;
	private List<NCLMetadata> metadataList;

	/**
	 * The body context gets the document's own id, so getMedia and getNodeRecursively can
	 * dereference body straight after construction.
	 */
	public NCLDocument(String id) {
		super(id);
		this.body = new NCLContext(id);
	}

	/**
	 * Also records the location, which equals treats as a second identity.
	 */
	public NCLDocument(String id, String location) {
		super(id);
		this.location = location;
		this.body = new NCLContext(id);
	}

	/**
	 * Resets id, alias and location and empties the imports, bases and meta lists in place. The
	 * base objects stay attached and the body is left as it is.
	 */
	public void clear(){
		this.id = null;
		this.alias = null;
		this.location = null;
		if(documentBase != null){
			documentBase.clear();
		}
		if(descriptorBase != null){
			descriptorBase.clearBase();
		}
		if(regionBase != null){
			regionBase.clearBase();
		}
		if(ruleBase != null){
			ruleBase.clearBase();
		}
		if(transitionBase != null){
			transitionBase.clearBase();
		}
		if(connectorBase != null){
			connectorBase.clearBase();
		}
		if(metaInfoList != null){
			metaInfoList.clear();
		}
		if(metadataList != null){
			metadataList.clear();
		}
	}

	/**
	 * Searches the local connector base first. Only when that base is absent or lacks the id are
	 * the imports searched, each through its own getConnector, stopping at the first non-null
	 * result. Returns null when nothing matches.
	 */
	public NCLCausalConnector getConnector(String id){
		NCLCausalConnector conec = null;
		NCLCausalConnector cAux = new NCLCausalConnector(id);
		if(this.connectorBase != null && this.connectorBase.containsConnector(cAux)){
			conec = connectorBase.getCausalConnector(connectorBase.indexOf(cAux));
		}
		else{
			if(this.getDocumentBase() != null){
				for(NCLDocument docAux: this.getDocumentBase()){
					conec = docAux.getConnector(id);
					if(conec != null){
						break;
					}
				}
			}
		}
		return conec;
	}

	public NCLTransition getTransition(String id){
		NCLTransition transition = null;
		NCLTransition tAux = new NCLTransition(id);
		if(transitionBase != null && this.transitionBase.containsTransition(tAux)){
			transition = transitionBase.getTransition(this.transitionBase.indexOf(tAux));
		}
		else if(this.getDocumentBase() != null){
			for(NCLDocument docAux: this.getDocumentBase()){
				transition = docAux.getTransition(id);
				if(transition != null){
					break;
				}
			}
		}
		return transition;
	}

	public NCLDescriptor getDescriptor(String id){
		NCLDescriptor descriptor = null;
		NCLDescriptor dAux = new NCLDescriptor(id);
		if(descriptorBase != null && descriptorBase.contains(dAux)){
			descriptor = descriptorBase.get(descriptorBase.indexOf(dAux));
		}
		else if(this.getDocumentBase() != null){
			for(NCLDocument docAux: this.getDocumentBase()){
				descriptor = docAux.getDescriptor(id);
				if(descriptor != null){
					break;
				}
			}
		}
		return descriptor;
	}

	/**
	 * Checks only the direct imports and does not recurse. The probe has no location, so
	 * NCLDocument.equals matches on id alone.
	 */
	public NCLDocument getDocument(String id){
		NCLDocument dAux = new NCLDocument(id);
		if(documentBase != null && documentBase.contains(dAux)){
			return documentBase.get(documentBase.indexOf(dAux));
		}
		else
			return null;
	}

	public NCLRegion getRegion(String id){
		NCLRegion region = null;

		NCLRegion rAux = new NCLRegion(id);
		if(regionBase != null && regionBase.containsRegion(rAux)){
			region = regionBase.getRegion(regionBase.indexOf(rAux));
		}
		else if(this.getDocumentBase() != null){
			for(NCLDocument docAux: this.getDocumentBase()){
				region = docAux.getRegion(id);
				if(region != null){
					break;
				}
			}
		}
		return region;
	}

	public NCLRule getRule(String id){
		NCLRule rule = null;
		NCLRule rAux = new NCLRule(id);
		if(ruleBase != null && ruleBase.contains(rAux)){
			rule = ruleBase.get(ruleBase.indexOf(rAux));
		}
		else if(this.getDocumentBase() != null){
			for(NCLDocument docAux: this.getDocumentBase()){
				rule = docAux.getRule(id);
				if(rule != null){
					break;
				}
			}
		}
		return rule;
	}

	/**
	 * Searches the given list, then depth-first through each context's nested context list, and
	 * returns the first match or null. The list must be non-null because contains is called on it
	 * directly.
	 */
	public NCLContext getContext(String id,List<NCLContext> list){

		NCLContext cAux = new NCLContext(id);
		if(list.contains(cAux)){
			return list.get(list.indexOf(cAux));
		}
		else{
			for(NCLContext context: list){
				cAux = getContext(id,context.getContextList());
				if(cAux != null){
					return cAux;
				}
			}
		}

		return null;
	}

	/**
	 * Only the body's own media list is searched. Media held elsewhere, including in imported
	 * documents, are not reached here.
	 */
	public NCLNode getMedia(String id){
		NCLMedia mAux = new NCLMedia(id);
		if(body.getMediaList().contains(mAux)){
			return body.getMediaList().get(body.getMediaList().indexOf(mAux));
		}
		else{
			return null;
		}

	}

	/**
	 * Tries each kind in a fixed order, so when two kinds share an id the earlier kind wins; for
	 * example, a connector is returned before a region with the same id. The connector-to-rule
	 * lookups already search imports, so the final loop chiefly adds imported documents, media and
	 * switches.
	 */
	public NCLNode getNodeRecursively(String id){
		NCLNode node = null;

		node = getConnector(id);
		if(node != null){
			return node;
		}
		node = getDescriptor(id);
		if(node != null){
			return node;
		}
		node = getRegion(id);
		if(node != null){
			return node;
		}
		node = getTransition(id);
		if(node != null){
			return node;
		}
		node = getRule(id);
		if(node != null){
			return node;
		}
		node = getDocument(id);
		if(node != null){
			return node;
		}
		node = getMedia(id);
		if(node != null){
			return node;
		}
		node = body.findSwitch(id);
		if(node != null){
			return node;
		}
		// Fall back to a full search in the imported documents
		if(this.getDocumentBase() != null){
			for(NCLDocument docAux: this.getDocumentBase()){
				node = docAux.getNodeRecursively(id);
				if(node != null){
					break;
				}
			}
		}
		return node;
	}

	/**
	 * Documents are equal when their ids match, or when this document has a non-null location
	 * equal to the other's. getDocument and documentBase's contains and indexOf depend on this.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NCLDocument) {
			if((this.getId().equals(((NCLDocument)obj).getId())) || 
					(this.getLocation() != null && this.getLocation().equals(((NCLDocument)obj).getLocation()))){
					// documents with the same id or the same location are equal
				return true;
			}

		}
		return false;
	}

	/**
	 * When alias and location are both set, their hashes are combined with bitwise OR; otherwise
	 * the superclass hash is used.
	 */
	@Override
	public int hashCode() {
		if(this.alias == null || this.location == null){
			return super.hashCode();
		}
		else{
			return (this.alias.hashCode() | this.location.hashCode());
		}
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public NCLContext getBody() {
		return body;
	}

	public void setBody(NCLContext body) {
		this.body = body;
	}

	public NCLDescriptorBase getDescriptorBase() {
		return descriptorBase;
	}

	public void setDescriptorBase(NCLDescriptorBase descriptorBase) {
		this.descriptorBase = descriptorBase;
	}

	public NCLConnectorBase getConnectorBase() {
		return connectorBase;
	}

	public void setConnectorBase(NCLConnectorBase connectorBase) {
		this.connectorBase = connectorBase;
	}

	public NCLRegionBase getRegionBase() {
		return regionBase;
	}

	public void setRegionBase(NCLRegionBase regionBase) {
		this.regionBase = regionBase;
	}

	public NCLRuleBase getRuleBase() {
		return ruleBase;
	}

	public void setRuleBase(NCLRuleBase ruleBase) {
		this.ruleBase = ruleBase;
	}

	public List<NCLDocument> getDocumentBase() {
		return documentBase;
	}

	public void setDocumentBase(List<NCLDocument> documentBase) {
		this.documentBase = documentBase;
	}

	public NCLTransitionBase getTransitionBase() {
		return transitionBase;
	}

	public void setTransitionBase(NCLTransitionBase transitionBase) {
		this.transitionBase = transitionBase;
	}

	public List<NCLMeta> getMetaInfoList() {
		return metaInfoList;
	}

	public void setMetaInfoList(List<NCLMeta> metaInfoList) {
		this.metaInfoList = metaInfoList;
	}

	public List<NCLMetadata> getMetadataList() {
		return metadataList;
	}

	public void setMetadataList(List<NCLMetadata> metadataList) {
		this.metadataList = metadataList;
	}

}
