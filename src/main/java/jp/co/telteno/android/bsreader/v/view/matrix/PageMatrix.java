/*
 * Extends Android's Matrix with getters for single entries and a combined scale-and-translate
 * setter, each synchronized on the instance's private values array.
 */
package jp.co.telteno.android.bsreader.v.view.matrix;

import android.graphics.Matrix;

/**
 * 　Matrixのラッパークラス
 * 　（valuesをロックオブジェクトとして使用する）
 */
public class PageMatrix extends Matrix {

    /** ロック兼setScaleAndTranslate用の作業配列 */
    private float[] values = new float[9];

    public PageMatrix() {
        super();
    }

    public PageMatrix(PageMatrix alternateMat) {
        super(alternateMat);
    }

    public float getScaleX() {
        synchronized (values) {
            // Each getter reads into a fresh local array that shadows the field, so here the field
            // serves only as the lock.
            float[] values = new float[9];
            this.getValues(values);
            return values[Matrix.MSCALE_X];
        }
    }
    public float getScaleY() {
        synchronized (values) {
        	float[] values = new float[9];
        	this.getValues(values);
            return values[Matrix.MSCALE_Y];
        }
    }
    public float getTranslateX() {
        synchronized (values) {
        	float[] values = new float[9];
        	this.getValues(values);
            return values[Matrix.MTRANS_X];
        }
    }
    public float getTranslateY() {
        synchronized (values) {
        	float[] values = new float[9];
        	this.getValues(values);
            return values[Matrix.MTRANS_Y];
        }
    }

    public void setScaleAndTranslate(float scaleX, float scaleY, float translateX, float translateY) {
        synchronized (values) {
            // Resetting first drops any rotation, skew or perspective, so a point maps to
            // (scaleX*x + translateX, scaleY*y + translateY).
            this.reset();
            this.getValues(values);
            values[Matrix.MSCALE_X] = scaleX;
            values[Matrix.MSCALE_Y] = scaleY;
            values[Matrix.MTRANS_X] = translateX;
            values[Matrix.MTRANS_Y] = translateY;
            this.setValues(values);
        }
    }
}
