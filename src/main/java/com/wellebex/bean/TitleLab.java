package com.wellebex.bean;

/**
 * 标题栏设置 TitleContentBean 的一项
 */
public class TitleLab {
}
