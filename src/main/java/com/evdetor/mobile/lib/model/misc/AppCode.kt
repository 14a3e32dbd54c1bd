/*
 * Holds a single uri string, set once in the constructor.
 */
package com.evdetor.mobile.lib.model.misc

class AppCode {
    val uri: String

    constructor(uri: String) {
        this.uri = uri
    }
}
