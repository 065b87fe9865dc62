/*
 * Stores a transition element's attributes as plain values with getters and setters, and does no
 * validation or range checking. Until a setter is called, the float and int fields are zero, the
 * strings are null and the boolean is false. Consumers must treat those defaults as unset.
 */
package com.motorola.dtv.ginga.model;

/**
 * Represents a transition element.
 * 
 */
public class NCLTransition extends NCLNode {

  /**
   * The constructor appears before the field declarations, but all fields still start at their
   * defaults. Only the id is passed to the superclass.
   */
  public NCLTransition(String id) {
    super(id);
  }

  private String type;

  private String subtype;

  private String direction;

  /**
   * The duration and the start and end progress values are stored exactly as given. Nothing
   * enforces that the start is at most the end.
   */
  private float dur;

  private float startProgress;

  private float endProgress;

  private String fadeColor;

  /**
   * The repeat counts accept any int, including zero or negative values.
   */
  private int horRepeat;

  private int vertRepeat;

  /**
   * This flag is kept apart from borderWidth. Setting one does not change the other, so callers
   * must set both together.
   */
  private boolean isBorderWidthPercent;

  private float borderWidth;

  private String borderColor;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getSubtype() {
    return subtype;
  }

  public void setSubtype(String subtype) {
    this.subtype = subtype;
  }

  public String getDirection() {
    return direction;
  }

  public void setDirection(String direction) {
    this.direction = direction;
  }

  public float getDur() {
    return dur;
  }

  public void setDur(float dur) {
    this.dur = dur;
  }

  public float getStartProgress() {
    return startProgress;
  }

  public void setStartProgress(float startProgress) {
    this.startProgress = startProgress;
  }

  public float getEndProgress() {
    return endProgress;
  }

  public void setEndProgress(float endProgress) {
    this.endProgress = endProgress;
  }

  public String getFadeColor() {
    return fadeColor;
  }

  public void setFadeColor(String fadeColor) {
    this.fadeColor = fadeColor;
  }

  public int getHorRepeat() {
    return horRepeat;
  }

  public void setHorRepeat(int horRepeat) {
    this.horRepeat = horRepeat;
  }

  public int getVertRepeat() {
    return vertRepeat;
  }

  public void setVertRepeat(int vertRepeat) {
    this.vertRepeat = vertRepeat;
  }

  public boolean isBorderWidthPercent() {
    return isBorderWidthPercent;
  }

  public void setIsBorderWidthPercent(boolean isBorderWidthPercent) {
    this.isBorderWidthPercent = isBorderWidthPercent;
  }

  public float getBorderWidth() {
    return borderWidth;
  }

  public void setBorderWidth(float borderWidth) {
    this.borderWidth = borderWidth;
  }

  public String getBorderColor() {
    return borderColor;
  }

  public void setBorderColor(String borderColor) {
    this.borderColor = borderColor;
  }

}
