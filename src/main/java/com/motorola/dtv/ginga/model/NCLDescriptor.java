/*
 * Presentation descriptor node carrying the settings used when a media node is shown. These are
 * the region, player name, explicit duration, freeze flag, move targets, focus and selection
 * border styling, focus images, transitions and free-form parameters. The transition lists and the
 * parameter map start empty and are returned live, so callers fill them through the getters.
 * Border width is either absolute or a percentage of the element width and is resolved by
 * getComputedBorderWidth. A flag records whether a focus border transparency was ever set.
 */
package com.motorola.dtv.ginga.model;

import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NCLDescriptor extends NCLNode {
    private long explicitDuration;
    private String focusBorderColor;
    private int focusBorderWidth;
    private Uri focusSelSrc;
    private Uri focusSrc;
    private String moveDown;
    private String moveLeft;
    private String moveRight;
    private String moveUp;
    private NCLRegion region;
    private boolean freeze;
    private String playerName;
    private List<NCLTransition> inputTransitions;
    private List<NCLTransition> outputTransitions;
    
    private String selBorderColor;
    /**
     * Extra parameters by name; setDescriptorParameters replaces the whole map.
     */
    private Map<String, String> descriptorParameters;
    private boolean grabFocus;
    /**
     * When true, focusBorderWidth is a percentage of the element width rather than an absolute
     * width.
     */
    private boolean isBorderPercent;
    private float focusBorderTransparency;
    /**
     * Tells an explicitly set transparency, including 0, apart from the field's default of 0.
     */
    private boolean transparencySeted = false;
    
    /**
     * Only stored and returned by this class.
     */
    private NCLNode media;
    /**
     * Kept as the raw string; it is not parsed to a number here.
     */
    private String focusIndex;

    public NCLDescriptor (String id){
        super(id);
        inputTransitions = new LinkedList<>();
        outputTransitions = new LinkedList<>();
        descriptorParameters = new HashMap<>();
    }

    public void setRegion(NCLRegion region) {
        this.region = region;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    /**
     * @return the explicitDur attribute in milliseconds, 0 when absent
     */
    public long getExplicitDuration() {
        return explicitDuration;
    }

    public void setExplicitDuration(long explicitDuration) {
        this.explicitDuration = explicitDuration;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
    
    public String getMoveUp() {
        return moveUp;
    }

    public void setMoveUp(String moveUp) {
        this.moveUp = moveUp;
    }

    public String getMoveDown() {
        return moveDown;
    }

    public void setMoveDown(String moveDown) {
        this.moveDown = moveDown;
    }

    public String getMoveLeft() {
        return moveLeft;
    }

    public void setMoveLeft(String moveLeft) {
        this.moveLeft = moveLeft;
    }

    public String getMoveRight() {
        return moveRight;
    }

    public void setMoveRight(String moveRight) {
        this.moveRight = moveRight;
    }

    public String getFocusBorderColor() {
        return focusBorderColor;
    }

    public void setFocusBorderColor(String focusBorderColor) {
        this.focusBorderColor = focusBorderColor;
    }

    public float getFocusBorderTransparency() {
      return focusBorderTransparency;
    }

    /**
     * Setting any value, even 0, marks the transparency as explicitly given.
     */
    public void setFocusBorderTransparency(float focusBorderTransparency) {
      this.focusBorderTransparency = focusBorderTransparency;
      transparencySeted=true;
    }
    
    public boolean isTransparencySeted() {
      return transparencySeted;
    }

    public Uri getFocusSrc() {
        return focusSrc;
    }

    public void setFocusSrc(Uri focusSrc) {
        this.focusSrc = focusSrc;
    }

    /**
     * Live list: transitions added through it become part of the descriptor.
     */
    public List<NCLTransition> getInputTransitions() {
        return inputTransitions;
    }

    public List<NCLTransition> getOutputTransitions() {
        return outputTransitions;
    }

    public int getFocusBorderWidth() {
        return focusBorderWidth;
    }
    
    public boolean isBorderWidthPercent(){
      return isBorderPercent;
    }
    
    public void setBorderWidthPercent(boolean isBorderPercent){
      this.isBorderPercent = isBorderPercent;
    }

    public void setFocusBorderWidth(int focusBorderWidth) {
        this.focusBorderWidth = focusBorderWidth;
    }
    
    /**
     * Integer arithmetic truncates toward zero: a width of 5 percent on an element 250 wide gives
     * 5*250/100 = 12. When the percent flag is off, the stored width is returned and the argument
     * is ignored.
     */
    public int getComputedBorderWidth(int computedElementWidth) {
      int computedWidth = focusBorderWidth;
      if(isBorderWidthPercent()){
        computedWidth = (focusBorderWidth*computedElementWidth)/100;
      }
      return computedWidth;
    }

    public String getSelBorderColor() {
        return selBorderColor;
    }

    public void setSelBorderColor(String selBorderColor) {
        this.selBorderColor = selBorderColor;
    }

    public Uri getFocusSelSrc() {
        return focusSelSrc;
    }

    public void setFocusSelSrc(Uri focusSelSrc) {
        this.focusSelSrc = focusSelSrc;
    }

    public Map<String, String> getDescriptorParameters() {
        return descriptorParameters;
    }

    public void setDescriptorParameters(Map<String, String> descriptorParameters) {
        this.descriptorParameters = descriptorParameters;
    }

    public boolean isGrabFocus() {
        return grabFocus;
    }

    public void setGrabFocus(boolean grabFocus) {
        this.grabFocus = grabFocus;
    }

    public NCLRegion getRegion() {
        return region;
    }

    public String getFocusIndex() {
        return focusIndex;
    }

    public void setFocusIndex(String focusIndex) {
        this.focusIndex = focusIndex;
    }

    public NCLNode getMedia() {
        return media;
    }

    public void setMedia(NCLNode media) {
        this.media = media;
    }
}
