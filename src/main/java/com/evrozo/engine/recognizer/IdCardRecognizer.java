/*
 * Collects only the eight ID card fields and asks for the head image, which becomes the result's
 * field bitmap.
 */
package com.evrozo.engine.recognizer;

import com.idcard.TFieldID;

/** Reads the second-generation ID card: its fields and the face. */
public class IdCardRecognizer extends FieldRecognizer {

    public IdCardRecognizer() {
        super(new TFieldID[]{TFieldID.NAME, TFieldID.SEX, TFieldID.FOLK, TFieldID.BIRTHDAY, TFieldID.ADDRESS,
                TFieldID.NUM, TFieldID.ISSUE, TFieldID.PERIOD}, true);
    }
}
