/*
 * Adds no members; re-exposes the v4 chain's state constants under v5.
 */
package com.zalsalin.dax.dolbyprovider.v5;

public class DolbyProviderContract$DolbyState extends com.zalsalin.dax.dolbyprovider.v4.DolbyProviderContract$DolbyState {
}
