/*
 * Uses the shared TEXT_FIELDS list, with no head image.
 */
package com.evrozo.engine.recognizer;

/** Reads a vehicle licence: every text field the engine gives. */
public class VehicleLicenseRecognizer extends FieldRecognizer {

    public VehicleLicenseRecognizer() {
        super(TEXT_FIELDS, false);
    }
}
