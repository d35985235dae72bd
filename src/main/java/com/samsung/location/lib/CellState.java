/*
 * A plain holder of one cell's values in public, writable fields; the two-value constructor
 * delegates to the four-value one, which fills every field, and the getters and toString only read
 * them back.
 */
package com.samsung.location.lib;

/**
 * The serving cell: network type, operator, location area code and cell id. Every caller of the
 * four-value form passes the area code as the radio type, so both names read the same value.
 */
public class CellState {
	public int cellType;
	public String networkOp;
	public int radioType;
	public int lac;
	public int cellId;

	/**
	 * The area code is not known here and stays -1.
	 */
	public CellState(int cellType, int cellId) {
		this(cellType, null, -1, cellId);
	}

	public CellState(int cellType, String networkOp, int radioType, int cellId) {
		this.cellType = cellType;
		this.networkOp = networkOp;
		this.radioType = radioType;
		// lac is copied from the radioType argument, not given separately, and the two fields are
		// independent afterwards, so writing one public field later leaves the other as it was.
		this.lac = radioType;
		this.cellId = cellId;
	}

	public int getCellId() {
		return cellId;
	}

	public int getLac() {
		return lac;
	}

	public int getAreaCode() {
		return lac;
	}

	/**
	 * The network type; 0 (unknown) means the cell can't be used.
	 */
	public int getStatus() {
		return cellType;
	}

	@Override
	public String toString() {
		return "type : " + cellType + " op : " + networkOp + " lac : " + lac + " cid : " + cellId;
	}
}
