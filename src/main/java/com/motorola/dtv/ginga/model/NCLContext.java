/*
 * Composite document node that owns lists of media, ports, nested contexts, switches, meta
 * entries, metadata and links, each starting empty. findSwitch searches the switch list and the
 * switches nested inside it, then the nested contexts. getLinksByConnector gathers matching links
 * from this context and every nested context into one list. Switch lookups build a temporary
 * NCLSwitch with the wanted id and use the list's contains and indexOf, so matching depends on the
 * nodes' equals method.
 */
package com.motorola.dtv.ginga.model;

import java.util.ArrayList;
import java.util.List;

public class NCLContext extends NCLNode{
    /**
     * Stored and returned only; none of the searches here follow it.
     */
    private NCLContext referContext;
    private List<NCLMedia> mediaList;
    private List<NCLPort> portList;
    private List<NCLContext> contextList;
    private List<NCLSwitch> switchList;
    private List<NCLMeta> metaInfoList;
    private List<NCLMetadata> metadataList;
    private List<NCLLink> linkList;

    public NCLContext(String id){
    	super(id);
        this.mediaList = new ArrayList<>();
        this.portList = new ArrayList<>();
        this.contextList = new ArrayList<>();
        this.switchList = new ArrayList<>();
        this.metaInfoList = new ArrayList<>();
        this.metadataList = new ArrayList<>();
        this.linkList = new ArrayList<NCLLink>();
    }

    public NCLContext getReferContext() {
        return referContext;
    }

    public void setReferContext(NCLContext referContext) {
        this.referContext = referContext;
    }

    public List<NCLMedia> getMediaList() {
        return mediaList;
    }

    public void setMediaList(List<NCLMedia> mediaList) {
        this.mediaList = mediaList;
    }

    public List<NCLPort> getPortList() {
        return portList;
    }

    public void setPortList(List<NCLPort> portList) {
        this.portList = portList;
    }

    public List<NCLContext> getContextList() {
        return contextList;
    }

    public void setContextList(List<NCLContext> contextList) {
        this.contextList = contextList;
    }

    public List<NCLSwitch> getSwitchList() {
        return switchList;
    }

    public void setSwitchList(List<NCLSwitch> switchList) {
        this.switchList = switchList;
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
    
    public List<NCLLink> getLinkList() {
        return linkList;
    }

    public void setLinkList(List<NCLLink> linkList) {
        this.linkList = linkList;
    }

    /**
     * Returns the first media in list order whose type equals the argument, or null. Media with a
     * null type are skipped, and nested contexts are not searched.
     */
    public NCLNode findMediaByType(String type)
    {
        NCLNode mediaFound=null;
        for(NCLMedia media : mediaList){
            if (media.getType()!=null && media.getType().equals(type))
            {
                mediaFound=media;
                break;
            }
        }
        return mediaFound;
    }

    /**
     * A match among this context's own switches, or the switches nested in them, wins over one
     * inside a nested context.
     */
    public NCLNode findSwitch(String id)
    {
    	NCLSwitch switchTmp = new NCLSwitch(id);
    	NCLNode result = getSwitch(switchTmp, switchList);
        
        if(result==null){
            result = getSwitchContext(switchTmp,contextList);
        }
        
        return result;
    }
    
    /**
     * Compares each link's connector id and collects matches in order: this context's links first,
     * then each nested context depth-first.
     */
    public List<NCLLink> getLinksByConnector(String connectorId) {
        List<NCLLink> result = findLinksRecursively(connectorId, this, new ArrayList<NCLLink>());
        return result;
    }

    // Collects into the shared list the links of this context and its nested contexts
    private List<NCLLink> findLinksRecursively(String connectorId, NCLContext context, List<NCLLink> linkList) {
        for (NCLLink link : context.getLinkList()) {
            if (link.getConnector().getId().equals(connectorId)) {
                linkList.add(link);
            }
        }
        
        for (NCLContext nclContext : context.getContextList()) {
            findLinksRecursively(connectorId, nclContext, linkList);
        }
        
        return linkList;
    }
    
    /**
     * Depth-first over nested contexts: each context's own switch list is checked directly, and
     * its child contexts are searched only if that list lacks the id. Switches nested inside a
     * nested context's switches are not reached by this path.
     */
    private NCLNode getSwitchContext(NCLSwitch switchTmp, List<NCLContext> listTmp){
    	for(NCLContext context : listTmp){
            if(context.getSwitchList().contains(switchTmp))
            {
                // indexOf locates the stored switch, which is returned in place of the temporary
                // probe.
                return context.getSwitchList().get(context.getSwitchList().indexOf(switchTmp));
            }
            else{
                NCLNode found = getSwitchContext(switchTmp, context.getContextList());
                if(found != null){
                    return found;
                }
            }
        }
        return null;
    	
    }
    
    /**
     * Checks this list first, then recurses into each switch's own switch list in order. Returns
     * the first match, or null once every branch is exhausted.
     */
    private NCLNode getSwitch(NCLSwitch switchTmp, List<NCLSwitch> listTmp){
    	
    	if(listTmp.contains(switchTmp))
        {
            return listTmp.get(listTmp.indexOf(switchTmp));
        }
        else{
            for(NCLSwitch switchTmp2: listTmp){
                NCLNode found = getSwitch(switchTmp, switchTmp2.getSwitchList());
                if(found != null){
                    return found;
                }
            }
        }
        return null;
    }
}
