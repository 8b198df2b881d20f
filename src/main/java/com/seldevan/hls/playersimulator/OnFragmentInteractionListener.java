/*
 * Empty interface; it declares no methods for implementers to provide.
 */
package com.seldevan.hls.playersimulator;

public interface OnFragmentInteractionListener {

}
