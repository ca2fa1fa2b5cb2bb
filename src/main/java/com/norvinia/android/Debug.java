/*
 * Shared flags that implementing classes read for production and verbose-logging behavior.
 */
package com.norvinia.android;

public interface Debug 
{
	public static final boolean production = true, VLOG = false;
}
