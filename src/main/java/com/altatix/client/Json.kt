package com.altatix.client

import tools.jackson.databind.json.JsonMapper

/** The JSON mapper the client and the library share. */
object Json {
    /**
     * Built once with default settings; a configured mapper can be shared across threads.
     */
    val mapper: JsonMapper = JsonMapper.builder().build()
}
