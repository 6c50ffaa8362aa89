/*
 * HTTP verbs that RESTCall turns into request objects in its switch.
 */
package ch.fenrezo.sef.rest;

enum HttpMethod {
    POST,
    GET,
    PUT,
    DELETE
}
