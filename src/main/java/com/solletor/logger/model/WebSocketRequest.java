/*
 * A mutable holder for an action name and an optional limit, with Lombok getters and setters.
 */
package com.solletor.logger.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WebSocketRequest {

    private String action;
    private Integer limit;
}
