/*
 * Uses the shared TEXT_FIELDS list, with no head image.
 */
package com.evrozo.engine.recognizer;

/** Reads a passport: every text field the engine gives. */
public class PassportRecognizer extends FieldRecognizer {

    public PassportRecognizer() {
        super(TEXT_FIELDS, false);
    }
}
