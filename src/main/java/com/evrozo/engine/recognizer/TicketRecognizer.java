/*
 * Uses the shared TEXT_FIELDS list, with no head image.
 */
package com.evrozo.engine.recognizer;

/** Reads a train ticket: every text field the engine gives. */
public class TicketRecognizer extends FieldRecognizer {

    public TicketRecognizer() {
        super(TEXT_FIELDS, false);
    }
}
