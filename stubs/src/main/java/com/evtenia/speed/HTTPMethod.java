// Stand-in for the EvteNia SDK core (not in this repository): the HTTP methods that it knows.
package com.evtenia.speed;

public enum HTTPMethod {
    REQUEST_METHOD_GET, REQUEST_METHOD_POST, REQUEST_METHOD_PUT, REQUEST_METHOD_HEAD, REQUEST_METHOD_DELETE
}
