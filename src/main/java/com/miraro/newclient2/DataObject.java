package com.miraro.newclient2;

/**
 * The Class DataObject.
 */
public class DataObject {

	/** The m text. */
	private String mText1;

	/** The m int. */
	private int mInt1;

	/**
	 * Instantiates a new data object.
	 *
	 * @param aText the a text
	 * @param aInt the a int
	 */
	DataObject(String aText, int aInt) {
		// Package-private, so only classes in this package can create one; both fields can be
		// changed later through the setters.
		mText1 = aText;
		mInt1 = aInt;

	}

	/**
	 * Gets the m text.
	 *
	 * @return the m text
	 */
	public String getmText1() {
		return mText1;
	}

	/**
	 * Sets the m text.
	 *
	 * @param mText1 the new m text
	 */
	public void setmText(String mText1) {
		this.mText1 = mText1;
	}

	/**
	 * Gets the m int.
	 *
	 * @return the m int
	 */
	public int getmInt() {
		return mInt1;
	}

	/**
	 * Sets the m int.
	 *
	 * @param mInt1 the new m int
	 */
	public void setmInt(int mInt1) {
		this.mInt1 = mInt1;
	}

}
