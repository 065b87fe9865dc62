/*
 * Describes a rectangular region whose edges and sizes are each stored as a number plus a flag
 * saying whether that number is a percentage. Regions nest through parent and the child list. The
 * getComputed methods resolve absolute values by recursing up the parent chain to a root, which is
 * sized by the caller's rootWidth or rootHeight. The hasRight and hasBottom flags choose whether
 * the horizontal and vertical positions are anchored from the right and bottom edges instead of
 * the left and top.
 */
package com.motorola.dtv.ginga.model;

import com.motorola.dtv.ginga.manager.LayoutManager;

import java.util.LinkedList;
import java.util.List;

public class NCLRegion extends NCLNode {
	private String title;
	private float left;
	private float top;
	private float width;
	private float height;
	private float bottom;
	private float right;
	private boolean leftPercent;
	private boolean rightPercent;
	private boolean topPercent;
	private boolean bottomPercent;
	private boolean widthPercent;
	private boolean heightPercent;
	private int zIndex;
	private boolean movable;
	private boolean resizable;
	private boolean decorated;
	private List<NCLRegion> regions;
	private NCLRegion parent;
	private boolean hasBottom;
	private boolean hasRight;
	private LayoutManager layoutManager;
	private boolean positionUpToDate;

	/**
	 * Regions start at z-index 190 with hasRight and hasBottom false, so their positions resolve
	 * from left and top until a caller marks the other edge as set.
	 */
	public NCLRegion(String id) {
		super(id);
		layoutManager = LayoutManager.getInstance();
		setRegions(new LinkedList<NCLRegion>());
		zIndex = 190;
		hasBottom = false;
		hasRight = false;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public float getLeft() {
		return left;
	}
	public void setLeft(float left) {
		this.left = left;
	}

	public boolean isLeftPercent() {
		return leftPercent;
	}
	public void setLeftPercent(boolean leftPercent) {
		this.leftPercent = leftPercent;
	}
	public float getRight() {
		return right;
	}
	public void setRight(float right) {
		this.right = right;
	}
	public boolean isRightPercent() {
		return rightPercent;
	}
	public void setRightPercent(boolean rightPercent) {
		this.rightPercent = rightPercent;
	}
	public float getTop() {
		return top;
	}
	public void setTop(float top) {
		this.top = top;
	}
	public boolean isTopPercent() {
		return topPercent;
	}
	public void setTopPercent(boolean topPercent) {
		this.topPercent = topPercent;
	}
	public float getBottom() {
		return bottom;
	}
	public void setBottom(float bottom) {
		this.bottom = bottom;
	}
	public boolean isBottomPercent() {
		return bottomPercent;
	}
	public void setBottomPercent(boolean bottomPercent) {
		this.bottomPercent = bottomPercent;
	}
	public float getWidth() {
		return width;
	}
	public void setWidth(float width) {
		this.width = width;
	}
	public boolean isWidthPercent() {
		return widthPercent;
	}
	public void setWidthPercent(boolean widthPercent) {
		this.widthPercent = widthPercent;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public boolean isHeightPercent() {
		return heightPercent;
	}
	public void setHeightPercent(boolean heightPercent) {
		this.heightPercent = heightPercent;
	}
	public int getZIndex() {
		return zIndex;
	}
	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}
	public boolean isMovable() {
		return movable;
	}
	public void setMovable(boolean movable) {
		this.movable = movable;
	}
	public boolean isResizable() {
		return resizable;
	}
	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}
	public boolean isDecorated() {
		return decorated;
	}
	public void setDecorated(boolean decorated) {
		this.decorated = decorated;
	}
	public List<NCLRegion> getRegions() {
		return regions;
	}
	public void setRegions(List<NCLRegion> regions) {
		this.regions = regions;
	}
	public NCLRegion getParent(){
		return parent;
	}
	public void setParent(NCLRegion parent){
		this.parent = parent;
	}
	public boolean hasRight(){
		return hasRight;
	}
	public void setHasRight(boolean hasRight){
		this.hasRight = hasRight;
	}
	public boolean hasBottom(){
		return hasBottom;
	}
	public void setHasBottom(boolean hasBottom){
		this.hasBottom = hasBottom;
	}
	/**
	 * Resolves height against a caller-supplied parent height instead of walking the parent chain;
	 * for example, 50 percent of 480 gives 240.
	 */
	public float getProperHeight(int parentHeight){
		if(heightPercent){
			return (float)height * parentHeight / 100;
		}
		return height;
	}
	/**
	 * A percentage applies to the parent's computed height, recursively, and at the root it
	 * applies to rootHeight. For example, a root at 50 percent of 720 gives 360, and a child at 50
	 * percent of that gives 180. An absolute height is returned unchanged whatever the parent.
	 */
	public float getComputedHeight(int rootHeight){
		if(parent != null){
			if(heightPercent){
				return (float)height * parent.getComputedHeight(rootHeight) / 100;
			}
			else{
				return height;
			}
		}
		else{
			if(heightPercent){
				return (float)height * rootHeight / 100;
			}
			else{
				return height;
			}
		}
	}

	/**
	 * Mirrors getComputedHeight for widths, with rootWidth at the root.
	 */
	public float getComputedWidth(int rootWidth){
		if(parent != null){
			if(widthPercent){
				return (float)width * parent.getComputedWidth(rootWidth) / 100;
			}
			else{
				return width;
			}
		}
		else{
			if(widthPercent){
				return (float)width * rootWidth / 100;
			}
			else{
				return width;
			}
		}
	}

	/**
	 * A left-anchored region adds its own offset to the parent's computed left, with percentages
	 * taken of rootWidth rather than of the parent's width; for example, parent left 100 and left
	 * 10 percent of 1280 give 228. A right-anchored root region subtracts the right offset and the
	 * width from rootWidth; for example, 1280 minus 100 minus 200 gives 980.
	 */
	public float getComputedLeft(int rootWidth){
		if(!hasRight()){
			if(parent != null){
				if(leftPercent){
					return (float)left * rootWidth / 100 + parent.getComputedLeft(rootWidth);
				}
				else{
					return left + parent.getComputedLeft(rootWidth);
				}
			}
			else{
				if(leftPercent){
					return (float)left * rootWidth / 100;
				}
				else{
					return left;
				}
			}
		}
		else{
			if(parent != null){
				if(rightPercent){
					float pLeft = parent.getComputedLeft(rootWidth);
					return rootWidth - pLeft - ((float)right * pLeft / 100) - getComputedWidth(rootWidth);
				}
				else{
					return rootWidth - parent.getComputedLeft(rootWidth) + right - getComputedWidth(rootWidth);
				}
			}
			else{
				float x = 0;
				if(rightPercent){
					x = rootWidth - ((float)right * rootWidth / 100) - getComputedWidth(rootWidth);
				}
				else{
					x = rootWidth - right - width;
				}
				return x;
			}
		}
	}

	/**
	 * Bottom offsets accumulate up the parent chain, with percentages again taken of rootHeight.
	 * getComputedTop uses the parent's value here for bottom-anchored children.
	 */
	public float getComputedBottom(int rootHeight){
		if(parent != null){
			if(bottomPercent){
				return (float)bottom * rootHeight / 100 + parent.getComputedBottom(rootHeight);
			}
			else{
				return bottom + parent.getComputedBottom(rootHeight);
			}
		}
		else{
			if(bottomPercent){
				return (float)bottom * rootHeight / 100;
			}
			else{
				return bottom;
			}
		}
	}

	/**
	 * A top-anchored child with a percentage is placed within the height left below its parent's
	 * top. For example, rootHeight 720, parent top 120 and top 50 percent give 50 percent of 600
	 * plus 120, which is 420. A bottom-anchored root region sits at rootHeight minus bottom minus
	 * height; for example, 720 minus 20 minus 100 gives 600.
	 */
	public float getComputedTop(int rootHeight){
		if(!hasBottom()){
			if(parent != null){
				float top1 = parent.getComputedTop(rootHeight);
				if(topPercent){
					return (float)top * (rootHeight - top1) / 100 + top1;
				}
				else{
					return top + parent.getComputedTop(rootHeight);
				}
			}
			else{
				if(topPercent){
					return (float)top * rootHeight / 100;
				}
				else{
					return top;
				}
			}
		}
		else{
			if(parent != null){
				if(bottomPercent){
					float pBottom = parent.getComputedBottom(rootHeight);
					return rootHeight - pBottom - ((float)bottom * pBottom / 100) - getComputedHeight(rootHeight);
				}
				else{
					return rootHeight - parent.getComputedBottom(rootHeight) - bottom - getComputedHeight(rootHeight);
				}
			}
			else{
				float y = 0;
				if(bottomPercent){
					y = rootHeight - ((float)bottom * rootHeight / 100) - getComputedHeight(rootHeight);
				}
				else{
					y = rootHeight - bottom - height;
				}
				return y;
			}
		}
	}

	/**
	 * The flag is only stored and returned here. Nothing in this class sets or clears it on its
	 * own, so callers decide when a position is stale.
	 */
	public void setPositionUpdated(boolean positionUpToDate){
		this.positionUpToDate = positionUpToDate;
	}

	public boolean isPositionUpToDate(){
		return positionUpToDate;
	}
}
