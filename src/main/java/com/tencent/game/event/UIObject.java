/*
 * Holds shared palette values, byte masks and single-bit flag constants, plus per-object arrays
 * for items, rows, cells, columns, frames, labels, fonts and touch points. No method here reads or
 * writes any of these fields, so all behaviour lives in other classes of the package. The static
 * fields, including sprite and focusIndex, are shared across all instances.
 */
package com.tencent.game.event;

public class UIObject {

	public static int colorDark = 2843638;

	public static int colorMid = 9985857;

	public static int colorLight = 15785938;

	public static int colorAccent = 12844449;

	public static int maskLow = 64;

	public static int maskHigh = 128;

	/**
	 * maskMid and maskTop split a byte into its low 6 bits and top 2 bits (63 + 192 = 255).
	 */
	public static int maskMid = 63;

	public static int maskTop = 192;

	/**
	 * Each flag is a single distinct bit, so flags can be combined with OR and tested with AND.
	 */
	public static int flagFirst = 1;

	public static int flagSecond = 2;

	public static int flagThird = 4;

	public static int flagFourth = 8;

	public static int stateOne = 1;

	public static int stateTwo = 2;

	public static int stateThree = 4;

	public static int stateFour = 8;

	/**
	 * Covers the same two bits as flagSecond and flagThird (2 | 4).
	 */
	public static int alignMask = 6;

	static ASprite sprite = null;

	static int spriteIndex = 0;

	static int frameIndex = 0;

	static boolean dirty = false;

	static boolean enabled = true;

	static int focusIndex = 0;

	boolean selected = false;

	int itemIndex = -1;

	int[] itemX = null;

	int[] itemY = null;

	byte[] itemFlags = null;

	short[] itemWidths = null;

	short[] itemHeights = null;

	short[] itemSpacing = null;

	byte[] itemStates = null;

	short[][] rowData = null;

	short[][][] cellData = null;

	byte[][] rowFlags = null;

	byte[][] rowStates = null;

	int[][] rowIndices = null;

	byte[][] colFlags = null;

	byte[][] colStates = null;

	byte[][] colIndices = null;

	byte[][] colData = null;

	byte mode = 0;

	short[] posX = null;

	short[] posY = null;

	byte[] posFlags = null;

	short[] sizeW = null;

	short[] sizeH = null;

	byte[] sizeFlags = null;

	short[] anchorX = null;

	byte[] anchorY = null;

	short[][][] frameRects = null;

	int[][][] frameOffsets = null;

	byte[][] frameFlags = null;

	short[][][] frameSizes = null;

	String[][] labels = null;

	CFont[][] fonts = null;

	int[] pointX = null;

	int[] pointY = null;

	public int[] pointIds = null;

	short[][] pointRects = null;

	int pointCount = 0;

	int pointIndex = 0;

	short[] pointData = null;

	byte[] pointFlags = null;

	ASprite[] spriteList = null;

	String[] nameList = null;

	int nameCount = 0;

	short[] padding = new short[4];

	int lineHeight = 12;

	short[] widthTable = null;

	short[] heightTable = null;

	int cursorIndex = -1;

	int[] margins = new int[4];

	int scrollX = 0;

	int scrollY = 0;

	int dragX = 0;

	int dragY = 0;

	boolean pressed = false;

	/**
	 * Package-private, so only classes in this package can create instances.
	 */
	UIObject() {
	}
}
