/*
 * Mutable holder for one frame's mask placement: an origin point, a scale factor and a rotation.
 */
package com.zentenia.video;

import android.graphics.PointF;

public class MaskInfo {

    public PointF origin;
    public float scale;
    public float rotation;

    public MaskInfo(PointF origin, float scale, float rotation) {

        this.origin = origin;
        this.scale = scale;
        this.rotation = rotation;
    }
}
