package com.wang.customview.gesture;

/**
 * 手势密码状态常量
 */
public interface GestureConstant {

    /**
     * The point states are distinct values 0, 1 and 2, one per node state.
     */
    int POINT_STATE_NORMAL = 0;	//初始状态
    int POINT_STATE_SELECTED= 1;	//按下状态
    int POINT_STATE_WRONG =2;	//错误状态

    String GESTURELOCK="gestureLock";	//手势密码
    String GESTURESTATUS="gestureStatus";	//是否设置有手势

}
