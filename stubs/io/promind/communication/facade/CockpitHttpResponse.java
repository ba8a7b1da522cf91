// Stand-in for the outside library's CockpitHttpResponse, which no registry serves.
package io.promind.communication.facade;

/**
 * The answer of a server call, carrying a value of type T.
 */
public class CockpitHttpResponse<T> {
}
