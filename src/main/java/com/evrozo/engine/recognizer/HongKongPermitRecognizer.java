/*
 * Uses the shared TEXT_FIELDS list and asks for no head image.
 */
package com.evrozo.engine.recognizer;

/** Reads a Hong Kong and Macau travel permit: every text field the engine gives. */
public class HongKongPermitRecognizer extends FieldRecognizer {

    public HongKongPermitRecognizer() {
        super(TEXT_FIELDS, false);
    }
}
