package com.peltevan.utils;

import android.graphics.Path;

/**
 * 画笔类
 */
public class DrawPath {
    /**
     * Plain data holder with public fields that callers set directly. No constructor logic.
     */
    public Path path;// 路径  
    public int color;// 颜色  
    public TYPE type;

    public enum TYPE {
        GRID, // 格子  
        COLOR, // 颜色  
        CLEAR// 清空画布  
    }
}
