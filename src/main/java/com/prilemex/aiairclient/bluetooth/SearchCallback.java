/*
 * Receives a scan's start, each device seen, and the collected list when it stops.
 */
package com.prilemex.aiairclient.bluetooth;

import java.util.List;

/**
 * Search callbacks from BlueToothManage.
 */
public interface SearchCallback {

    void onStartSearch();

    void onFindDev(SearchResult searchResult);

    void onStopSearch(List<SearchResult> mDevices);
}
