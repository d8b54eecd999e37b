// Stand-in for the Facebook Android SDK, which no registry serves (no sign-in happens here): the answer to a Graph request.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
