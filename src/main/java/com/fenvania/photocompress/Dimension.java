/*
 * Mutable width/height pair passed between compressPhoto and getNewDimension.
 */
package com.fenvania.photocompress;

class Dimension{
	public int height,width;
}
