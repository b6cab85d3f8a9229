/*
 * Uses the shared TEXT_FIELDS list and asks for no head image.
 */
package com.evrozo.engine.recognizer;

/** Reads a business licence: every text field the engine gives. */
public class BusinessLicenseRecognizer extends FieldRecognizer {

    public BusinessLicenseRecognizer() {
        super(TEXT_FIELDS, false);
    }
}
