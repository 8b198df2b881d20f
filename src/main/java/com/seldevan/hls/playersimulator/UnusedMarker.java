/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.seldevan.hls.playersimulator;

class UnusedMarker {
}
