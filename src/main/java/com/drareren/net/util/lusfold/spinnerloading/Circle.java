/*
 * Holds one circle's radius and its center as a float array.
 */
package com.drareren.net.util.lusfold.spinnerloading;

public class Circle {
    public float radius;
    public float[] center;
}
