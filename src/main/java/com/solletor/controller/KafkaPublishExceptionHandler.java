/*
 * Turns a KafkaPublishException thrown by any controller into an RFC 7807 problem response that
 * carries the exception message.
 */
package com.solletor.controller;

import com.solletor.mock.service.KafkaPublishException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class KafkaPublishExceptionHandler {

    @ExceptionHandler(KafkaPublishException.class)
    public ProblemDetail handle(KafkaPublishException exception) {
        // Timeouts map to 504 Gateway Timeout; every other publish failure maps to 502 Bad
        // Gateway.
        return ProblemDetail.forStatusAndDetail(exception.isTimeout()
                ? HttpStatus.GATEWAY_TIMEOUT
                : HttpStatus.BAD_GATEWAY, exception.getMessage());
    }
}
