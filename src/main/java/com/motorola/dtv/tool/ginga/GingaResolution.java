/*
 * Maps numeric resolution ids to fixed application sizes and turns each size into a pixel width
 * and height for a given device screen. getRes picks the constant for an id, and the two getters
 * fill in any side marked -1 from the device size.
 */
package com.motorola.dtv.tool.ginga;

public enum GingaResolution {
	MULTIPLE_RESOLUTION(-1, -1, "Multi Resolution"),
	RES_1920_1080(1920, 1080, "1920 x 1080"),
	RES_1280_720(1280, 720, "1280 x 720"),
	RES_960_540(960, 540, "960 x 540"),
	RES_720_480(720, 480, "720 x 480"),
	RES_720_480_2(720, 480, "720 x 480"),
	RES_160_120(160, 120, "160 x 120"),
	RES_160_90(160, 90, "160 x 90"),
	RES_320_240(320, 240, "320 x 240"),
	RES_320_180(320, 180, "320 x 180"),
	RES_352_288(352, 288, "352 x 288"),
	RES_240_N(240, -1, "240 x N"),
	RES_N_240(-1, 240, "N x 240"),
	RESERVED(-1, -1, "RESERVED"),
	RESERVED_2(-1, -1, "RESERVED"),
	RESERVED_3(-1, -1, "RESERVED");
	
	public final int width;
	public final int height;
	public final String description;
	
	GingaResolution(int w, int h, String description) {
		this.width = w;
		this.height = h;
		this.description = description;
	}
	

	/**
	 * Ids 0 to 12 map in declaration order; any other id, including negatives, gives RESERVED, so
	 * RESERVED_2 and RESERVED_3 are never returned.
	 */
	static GingaResolution getRes(int id) {
		switch (id) {
		case 0:
			return MULTIPLE_RESOLUTION;
		case 1:
			return RES_1920_1080;
		case 2:
			return RES_1280_720;
		case 3:
			return RES_960_540;
		case 4:
			return RES_720_480;
		case 5:
			return RES_720_480_2;
		case 6:
			return RES_160_120;
		case 7:
			return RES_160_90;
		case 8:
			return RES_320_240;
		case 9:
			return RES_320_180;
		case 10:
			return RES_352_288;
		case 11:
			return RES_240_N;
		case 12:
			return RES_N_240;
		default:
			return RESERVED;
		}
	}

	public int getWidthInPixels(int deviceWidth, int deviceHeight) {
		if (this.width == -1 && this.height == -1) {
			return deviceWidth;
		}
		// Only the width is open (N x 240), so it is scaled by the device aspect with integer
		// division, e.g. 1920x1080 gives 1920*240/1080 = 426.
		if (this.width == -1) {
			return deviceWidth*this.height/deviceHeight;
		}
		return this.width;
	}
	
	public int getHeightInPixels(int deviceWidth, int deviceHeight) {
		if (this.width == -1 && this.height == -1) {
			return deviceHeight;
		}
		// Only the height is open (240 x N), e.g. 1920x1080 gives 1080*240/1920 = 135.
		if (this.height == -1) {
			return deviceHeight*this.width/deviceWidth;
		}
		return this.height;
	}
}
