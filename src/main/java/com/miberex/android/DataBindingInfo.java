package com.miberex.android;

/**
  * A generated class to help keep track of all data bindings.
  */
public class DataBindingInfo {
}
