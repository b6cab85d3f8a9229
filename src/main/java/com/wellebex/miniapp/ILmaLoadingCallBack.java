/*
 * beforeStartBlock receives a LmaBaseLoadingView and returns one; beforeFinishBlock takes no
 * arguments.
 */
package com.wellebex.miniapp;

public interface ILmaLoadingCallBack {
    LmaBaseLoadingView beforeStartBlock(LmaBaseLoadingView loadingView);
    void beforeFinishBlock();
}
