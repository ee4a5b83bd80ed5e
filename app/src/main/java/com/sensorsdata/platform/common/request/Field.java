package com.sensorsdata.platform.common.request;

import lombok.Builder;
import lombok.Getter;

/**
 * A field named in a request: its table type ("event", ...), the subtype (an event name, or
 * "$Anything" for every event) and the property name.
 */
@Getter
@Builder
public class Field {
    private String type;
    private String subType;
    private String name;
}
