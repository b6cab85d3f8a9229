/*
 * Uses the shared TEXT_FIELDS list and asks for no head image.
 */
package com.evrozo.engine.recognizer;

/** Reads a social security card: every text field the engine gives. */
public class SocialSecurityRecognizer extends FieldRecognizer {

    public SocialSecurityRecognizer() {
        super(TEXT_FIELDS, false);
    }
}
