package com.ai.aif.csf.common.exception;

import java.text.MessageFormat;

/**
 * Stand-in for the CSF framework's checked exception: an error code and a message formatted from its pattern.
 */
public class CsfException extends Exception {
    private final String exceptionCode;

    public CsfException(CsfError error, Object... args) {
        super(MessageFormat.format(error.pattern(), args));
        this.exceptionCode = error.code();
    }

    public CsfException(CsfError error, Object[] args, Throwable cause) {
        super(MessageFormat.format(error.pattern(), args), cause);
        this.exceptionCode = error.code();
    }

    public String getExceptionCode() {
        return exceptionCode;
    }
}
