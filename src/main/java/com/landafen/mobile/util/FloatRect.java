/*
 * Mutable float rectangle stored as a corner plus a size, convertible to Android's edge-based
 * RectF and Rect.
 */
package com.landafen.mobile.util;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A rectangle by its top-left corner and size.
 */
public class FloatRect {
    public float left;
    public float top;
    public float width;
    public float height;

    public FloatRect(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public RectF toRectF() {
        return new RectF(left, top, left + width, top + height);
    }

    public Rect toRect() {
        // Each edge is rounded on its own, so the integer width can differ from round(width). For
        // example, left 0.4 and width 1.2 give edges 0 and 2, a width of 2.
        return new Rect(Math.round(left), Math.round(top), Math.round(left + width), Math.round(top + height));
    }

    public void offset(float dx, float dy) {
        // Only the corner moves; width and height stay as they are.
        left += dx;
        top += dy;
    }
}
