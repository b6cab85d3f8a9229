/*
 * Uses the shared TEXT_FIELDS list, with no head image.
 */
package com.evrozo.engine.recognizer;

/** Reads a licence plate: every text field the engine gives. */
public class PlateRecognizer extends FieldRecognizer {

    public PlateRecognizer() {
        super(TEXT_FIELDS, false);
    }
}
