/*
 * Stand-in for the AdWhirl ad library, an ad service that is not rebuilt here. It holds only the
 * callback interface that the photo sheet screens implement; no ads are fetched or shown.
 */
package com.adwhirl;

public class AdWhirlLayout {
	public interface AdWhirlInterface {
		public void adWhirlGeneric();
	}
}
