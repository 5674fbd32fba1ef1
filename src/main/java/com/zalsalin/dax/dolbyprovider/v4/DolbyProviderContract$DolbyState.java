/*
 * Adds no members; re-exposes the inherited v3 state constants under v4.
 */
package com.zalsalin.dax.dolbyprovider.v4;

public class DolbyProviderContract$DolbyState extends com.zalsalin.dax.dolbyprovider.v3.DolbyProviderContract$DolbyState {
}
