/*
 * Uses the shared TEXT_FIELDS list, with no head image.
 */
package com.evrozo.engine.recognizer;

/** Reads a driving licence: every text field the engine gives. */
public class DrivingLicenseRecognizer extends FieldRecognizer {

    public DrivingLicenseRecognizer() {
        super(TEXT_FIELDS, false);
    }
}
