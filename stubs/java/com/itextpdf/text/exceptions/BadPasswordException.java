// Stand-in for iText's BadPasswordException (iText is not used here): thrown by the PdfReader stand-in when
// OpenPDF cannot open a password-protected file.
package com.itextpdf.text.exceptions;

import java.io.IOException;

public class BadPasswordException extends IOException {

    public BadPasswordException(String message) {
        super(message);
    }
}
