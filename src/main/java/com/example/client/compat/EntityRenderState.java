/*
 * Plain mutable carrier for an entity's position, age, packed light and outline colour.
 */
package com.example.client.compat;

/** Minimal entity render-state carrier. */
public class EntityRenderState {

    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public int lightCoords = 15_728_880;
    public int outlineColor;
}
