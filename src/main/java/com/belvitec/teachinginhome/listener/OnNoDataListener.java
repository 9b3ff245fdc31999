/*
 * Declares a single no-argument callback, onNoData, for implementers.
 */
package com.belvitec.teachinginhome.listener;

public interface  OnNoDataListener {

    void onNoData();

}
