/*
 * Declares a public class with no fields or methods.
 */
package com.wellebex.logingmu.JSAPI;

public class LightJSAPI {
}
