package com.motorola.dtv.ginga.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the top-level regions of one base; each region can hold its own sub-regions, searched by
 * getRegionById.
 */
public class NCLRegionBase {

  private String id;
  private String device;
  private List<NCLRegion> regions;

  public NCLRegionBase(String id) {
    super();
    this.id = id;
    this.regions = new LinkedList<NCLRegion>();
  }

  public String getId() {
    return this.id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setDevice(String device) {
    this.device = device;
  }

  public String getDevice() {
    return this.device;
  }

  /**
   * Clear all the data entries
   */
  public void clearBase() {
    // The id and device are reset as well, so a cleared base needs a new id before it is used
    // again.
    this.regions.clear();
    this.device = null;
    this.id = null;
  }

  /**
   * Check whether a region is contained in this object
   * 
   * @param region to be searched.
   * @return True if the region is contained in this object
   */
  public boolean containsRegion(NCLRegion region) {
    return this.regions.contains(region);
  }

  /**
   * Get the index of a region in this object
   * 
   * @param region to be searched.
   * @return The index
   */
  public int indexOf(NCLRegion region) {
    return this.regions.indexOf(region);
  }

  /**
   * Get a region in a specific position
   */
  public NCLRegion getRegion(int index) {
    return this.regions.get(index);
  }

  /**
   * Add a region to this object
   */
  public void addRegion(NCLRegion region) {
    this.regions.add(region);
  }

  /**
   * Search the region tree for a region with the given ID.
   */
  public NCLRegion getRegionById(String id) {

    // The probe carries only the id, so a stored region is found only if NCLRegion equality
    // matches on that id.
    NCLRegion region = new NCLRegion(id);
    List<NCLRegion> regionGinga = new ArrayList<NCLRegion>();

    getRegionRecursively(region, regions, regionGinga);

    // Only the first match collected is returned; null means no level of the tree held the id.
    if (regionGinga.size() > 0)
      return regionGinga.get(0);

    return null;

  }

  // Collects matches: checks this level first, otherwise descends into every sub-region.
  private void getRegionRecursively(NCLRegion region, List<NCLRegion> regions, List<NCLRegion> externalRegions) {

    // Once a level holds a match, its sub-regions are not searched; otherwise every branch is
    // walked, so several matches can be collected.
    if (regions.contains(region)) {
      externalRegions.add(regions.get(regions.indexOf(region)));

    } else {
      for (NCLRegion subRegion : regions) {
        getRegionRecursively(region, subRegion.getRegions(), externalRegions);

      }

    }

  }

  public List<NCLRegion> getRegions() {
    return regions;
  }

}
