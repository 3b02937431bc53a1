package com.peltevan.utils.actlifelistener;

/**
 * 所有 Activity 监听接口的标记接口
 */
public interface ActListener {
}
