/*
 * Holds one task location as a static ParseGeoPoint, shared without creating any instance.
 */
package com.norvevia.jf.chop;

import com.parse.ParseGeoPoint;

public abstract class GeopointHelper {
    public static ParseGeoPoint taskLocation;
}
