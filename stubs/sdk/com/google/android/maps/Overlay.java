package com.google.android.maps;

/** Stand-in for the Google Maps add-on's overlay, which can't be had here. */
public abstract class Overlay {
}
