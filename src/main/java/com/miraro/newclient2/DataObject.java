package com.miraro.newclient2;

/**
 * The Class DataObject.
 */
public class DataObject {

	/** The m text. */
	private String mText;

	/** The m int. */
	private int mInt;

	/**
	 * Instantiates a new data object.
	 *
	 * @param aText the a text
	 * @param aInt the a int
	 */
	DataObject(String aText, int aInt) {
		// Package-private, so only classes in this package can create one; both fields can be
		// changed later through the setters.
		mText = aText;
		mInt = aInt;

	}

	/**
	 * Gets the m text.
	 *
	 * @return the m text
	 */
	public String getmText() {
		return mText;
	}

	/**
	 * Sets the m text.
	 *
	 * @param mText the new m text
	 */
	public void setmText(String mText) {
		this.mText = mText;
	}

	/**
	 * Gets the m int.
	 *
	 * @return the m int
	 */
	public int getmInt() {
		return mInt;
	}

	/**
	 * Sets the m int.
	 *
	 * @param mInt the new m int
	 */
	public void setmInt(int mInt) {
		this.mInt = mInt;
	}

}
