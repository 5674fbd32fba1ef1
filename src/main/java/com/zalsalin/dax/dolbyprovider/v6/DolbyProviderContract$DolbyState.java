/*
 * Adds no members; re-exposes the inherited state constants under v6 for v7.
 */
package com.zalsalin.dax.dolbyprovider.v6;

public class DolbyProviderContract$DolbyState extends com.zalsalin.dax.dolbyprovider.v5.DolbyProviderContract$DolbyState {
}
