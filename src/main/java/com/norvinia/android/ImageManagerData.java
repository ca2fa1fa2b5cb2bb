/*
 * Holds the pixel sizes, print sizes, folder names, template colour and bitmap operation codes
 * that the image code shares by implementing this interface.
 */
package com.norvinia.android;

public interface ImageManagerData {

	public static final int PICTURE_WIDTH = 1600;
	public static final int PICTURE_HEIGHT = 1200;
	public static final int BORDER = 10;
	public static final double MM_TO_INCH_FACTOR = 25.4;
	public static final double PHOTOSHEET_HEIGHT_INCHES = 4.0;
	public static final double PHOTOSHEET_WIDTH_INCHES = 6.0;
	/**
	 * 1800 x 1200 px on a 6 x 4 inch print is 300 px per inch on both axes. The first 1350 px of
	 * width hold the tiled photos, which leaves 450 px on the right.
	 */
	public static final int SHEET_WIDTH = 1800;
	public static final int SHEET_HEIGHT = 1200;
	public static final int SHEET_PHOTOAREA_WIDTH = 1350;
	public static final int SHEET_PHOTOAREA_HEIGHT = 1200;
	public static final String JPEG_EXTENSION = ".jpg";
	public static final String DEFAULT_DIRECTORY_NAME = "PassportPhoto";
	public static final String DIRECTORY_NAME = DEFAULT_DIRECTORY_NAME;

	public static final String DEFAULT_SINGLEIMAGE_DIRECTORY_NAME = "PassportPhoto/PassportPhotoSingle";
	public static final String SINGLEIMAGE_DIRECTORY_NAME = DEFAULT_SINGLEIMAGE_DIRECTORY_NAME;

	public static final String THUMBNAIL_DIRECTORY_NAME = "PassportPhoto/.thumbs";
	public static final int TEMPLATE_CREATED = 101;
	public static final int TEMPLATE_COLOR = 0xff151f40;
	public static final int TEMPLATE_WIDTH = 640;
	public static final int TEMPLATE_HEIGHT = 480;
	/**
	 * Operation codes for ImageManager.createBitmap; any other value makes it return null.
	 */
	public static final int COPY_BITMAP = 0;
	public static final int SCALED_BITMAP = 1;
	public static final int CROPPED_BITMAP = 2;
}
