// Stand-in for AwesomeValidation's ValidationStyle: BASIC shows each failing field's error on the field itself.
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    /**
     * Only BASIC here; the library also has COLORATION, UNDERLABEL and TEXT_INPUT_LAYOUT.
     */
    BASIC
}
