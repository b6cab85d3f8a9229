package com.miberex.android;

/**
  * A generated class to help keep track of all the variables binding IDs. This
  * class should be referenced by bindings and Android framework ids that need
  * to be wired to code directly.
  */
public class BR {
    /**
     * The data binding ID for data usable in a layout only based on variable
     * names.
     */
    public static final int _all = 0;
}
