/*
 * The four HTTP methods a request can be built with.
 */
package com.soltera.marshmallow.content;

/**
 * 请求方式。RequestBuilder.setType stores the name, DataLoader compares it.
 */
public enum InfoType {
    GET_REQUEST,
    POST_REQUEST,
    PUT_REQUEST,
    DELETE_REQUEST
}
