package com.selvirex.RayViewer;

// The result of attempting to connect to the streaming device.
public enum ConnectionResult { SUCCESS, FAILURE, TIMEOUT }
